// Stand-in for the IDE platform's operating-system facts (the host's class is not available here).
package com.intellij.openapi.util;

public final class SystemInfo {
  private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

  public static final boolean isLinux = OS_NAME.startsWith("linux");
  public static final boolean isWindows = OS_NAME.startsWith("windows");

  private SystemInfo() {
  }
}
