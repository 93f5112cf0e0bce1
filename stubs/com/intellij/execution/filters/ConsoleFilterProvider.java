// Stand-in for the IDE's console filter extension (the host is not available here).
package com.intellij.execution.filters;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface ConsoleFilterProvider {
  ExtensionPointName<ConsoleFilterProvider> FILTER_PROVIDERS = new ExtensionPointName<>("consoleFilterProvider");

  Filter[] getDefaultFilters(Project project);
}
