// Stand-in for the IDE's content listener (the host is not available here).
package com.intellij.ui.content;

public interface ContentManagerListener {
  default void contentAdded(Content content) {
  }
}
