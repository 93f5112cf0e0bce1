// Stand-in for the IDE's value supplier (the host is not available here).
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
