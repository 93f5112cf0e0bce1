// Stand-in for the IDE's popup event (the host is not available here).
package com.intellij.openapi.ui.popup;

public final class LightweightWindowEvent {
  private final JBPopup popup;
  private final boolean ok;

  public LightweightWindowEvent(JBPopup popup) {
    this(popup, false);
  }

  public LightweightWindowEvent(JBPopup popup, boolean ok) {
    this.popup = popup;
    this.ok = ok;
  }

  public JBPopup asPopup() {
    return popup;
  }

  public boolean isOk() {
    return ok;
  }
}
