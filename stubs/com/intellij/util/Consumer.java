// Stand-in for the IDE's consumer interface (the host is not available here).
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
  void consume(T t);
}
