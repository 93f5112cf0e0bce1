// Stand-in for the IDE toolkit's mouse peer (the host is not available here).
package com.intellij.platform.impl.toolkit;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import javax.swing.SwingUtilities;

public final class IdeMouseInfoPeer {
  /** The deepest component of a showing window under the mouse pointer, or null. */
  public static Component getComponentUnderCursor() {
    PointerInfo pointer = MouseInfo.getPointerInfo();
    if (pointer == null) return null;
    for (Window window : Window.getWindows()) {
      if (!window.isShowing()) continue;
      Point point = new Point(pointer.getLocation());
      SwingUtilities.convertPointFromScreen(point, window);
      if (window.contains(point)) return SwingUtilities.getDeepestComponentAt(window, point.x, point.y);
    }
    return null;
  }
}
