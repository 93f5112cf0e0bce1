// Stand-in for the IDE's stack-trace filter extension (the host is not available here).
package com.intellij.unscramble;

import com.intellij.execution.filters.Filter;
import com.intellij.openapi.extensions.ExtensionPointName;

public final class AnalyzeStacktraceUtil {
  public static final ExtensionPointName<Filter> EP_NAME = new ExtensionPointName<>("analyzeStacktraceFilter");
}
