// Stand-in for the IDE platform's operating-system facts (the host's class is not available here).
package com.intellij.openapi.util;

public final class SystemInfoRt {
  public static final boolean isWindows = SystemInfo.isWindows;
  public static final boolean isUnix = !isWindows;

  private SystemInfoRt() {
  }
}
