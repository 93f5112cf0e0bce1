// Stand-in for the IDE's theme constants (the host is not available here): only the status bar widget border names.
package com.intellij.util.ui;

public final class JBUI {
  public static final class CurrentTheme {
    public static final class StatusBar {
      public static final class Widget {
        public static String borderName() {
          return "StatusBar.Widget.border";
        }

        public static String iconBorderName() {
          return "StatusBar.Widget.iconBorder";
        }
      }
    }
  }
}
