// Stand-in for the IDE's rules of how a component reaches a remote client (the host is not available here):
// marks on the components, set by the code that makes them.
package com.intellij.ui;

import com.intellij.openapi.editor.Editor;
import javax.swing.JComponent;

public final class RemoteTransferUIManager {
  private static final String WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable";
  private static final String FORBIDDEN_IN_LUX = "RemoteTransferUIManager.forbidBeControlizationInLux";

  /** The client can draw this component as its own control. */
  public static void setWellBeControlizable(JComponent component) {
    component.putClientProperty(WELL_BE_CONTROLIZABLE, Boolean.TRUE);
  }

  public static boolean isWellBeControlizable(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(WELL_BE_CONTROLIZABLE));
  }

  /** In a remote window this component is sent as pixels, never as a control. */
  public static void forbidBeControlizationInLux(JComponent component) {
    component.putClientProperty(FORBIDDEN_IN_LUX, Boolean.TRUE);
  }

  public static boolean isBeControlizationForbiddenInLux(JComponent component) {
    return Boolean.TRUE.equals(component.getClientProperty(FORBIDDEN_IN_LUX));
  }

  public static boolean isBeControlizationForbiddenInLux(Editor editor) {
    return isBeControlizationForbiddenInLux(editor.getContentComponent());
  }
}
