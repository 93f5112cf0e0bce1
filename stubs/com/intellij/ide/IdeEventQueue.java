// Stand-in for the IDE's event queue (the host is not available here): an event goes straight to its component.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.Component;

public final class IdeEventQueue {
  private static final IdeEventQueue INSTANCE = new IdeEventQueue();

  public static IdeEventQueue getInstance() {
    return INSTANCE;
  }

  public void dispatchEvent(AWTEvent event) {
    if (event.getSource() instanceof Component component) component.dispatchEvent(event);
  }
}
