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
}
