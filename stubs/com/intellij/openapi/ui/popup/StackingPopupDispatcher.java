// Stand-in for the IDE's stack of shown popups (the host is not available here).
package com.intellij.openapi.ui.popup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StackingPopupDispatcher {
  private static final StackingPopupDispatcher INSTANCE = new StackingPopupDispatcher();
  private final List<JBPopup> popups = new CopyOnWriteArrayList<>();

  public static StackingPopupDispatcher getInstance() {
    return INSTANCE;
  }

  public void onPopupShown(JBPopup popup) {
    popups.add(popup);
  }

  public void onPopupHidden(JBPopup popup) {
    popups.remove(popup);
  }

  /** The popup shown last and not yet hidden. */
  public JBPopup getFocusedPopup() {
    return popups.isEmpty() ? null : popups.get(popups.size() - 1);
  }
}
