// Stand-in for the IDE's caret model (the host is not available here): one caret's offset.
package com.intellij.openapi.editor;

public interface CaretModel {
  int getOffset();
}
