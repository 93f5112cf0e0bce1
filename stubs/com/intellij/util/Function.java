// Stand-in for the IDE's function interface (the host is not available here).
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);
}
