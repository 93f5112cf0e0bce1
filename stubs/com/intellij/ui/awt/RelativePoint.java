// Stand-in for the IDE's point relative to a component (the host is not available here).
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import javax.swing.SwingUtilities;

public final class RelativePoint {
  private final Component component;
  private final Point point;

  public RelativePoint(Component component, Point point) {
    this.component = component;
    this.point = point;
  }

  public Component getComponent() {
    return component;
  }

  public Point getPoint() {
    return point;
  }

  /** The point on the screen; the component's own coordinates while it is not showing. */
  public Point getScreenPoint() {
    Point result = new Point(point);
    if (component.isShowing()) SwingUtilities.convertPointToScreen(result, component);
    return result;
  }
}
