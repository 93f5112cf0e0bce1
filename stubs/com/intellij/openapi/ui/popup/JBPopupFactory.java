// Stand-in for the IDE's popup factory (the host is not available here): the host may put its own in place.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.Vector;
import javax.swing.JList;

public class JBPopupFactory {
  private static volatile JBPopupFactory instance = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return instance;
  }

  public static void setInstance(JBPopupFactory factory) {
    instance = factory;
  }

  /** The centre of the data context's component. */
  public RelativePoint guessBestPopupLocation(DataContext dataContext) {
    Component component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT);
    if (component == null) throw new IllegalArgumentException("no component in the data context");
    return new RelativePoint(component, new Point(component.getWidth() / 2, component.getHeight() / 2));
  }

  /** A chooser of these items. */
  public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
    return new PopupChooserBuilder<>(new JList<T>(new Vector<T>(items)));
  }
}
