// Stand-in for the IDE's UI utilities (the host is not available here): mnemonics are marked with '&'.
package com.intellij.util.ui;

public final class UIUtil {
  public static int getDisplayMnemonicIndex(String text) {
    int index = text.indexOf('&');
    return index >= 0 && index < text.length() - 1 ? index : -1;
  }

  public static String removeMnemonic(String text) {
    int index = getDisplayMnemonicIndex(text);
    return index < 0 ? text : text.substring(0, index) + text.substring(index + 1);
  }

  /** Marks a component that is not in a window as showing, or no longer. */
  public static void markAsShowing(javax.swing.JComponent component, boolean value) {
    component.putClientProperty("UIUtil.markAsShowing", value ? Boolean.TRUE : null);
  }

  /** The component that stands as parent of one that has none. */
  public static void setFosterParent(javax.swing.JComponent component, java.awt.Component parent) {
    component.putClientProperty("UIUtil.fosterParent", parent);
  }
}
