// Stand-in for the IDE platform's Disposable (the host's interface is not available here).
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
