// Stand-in for the IDE's processor interface (the host is not available here): false stops the processing.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
