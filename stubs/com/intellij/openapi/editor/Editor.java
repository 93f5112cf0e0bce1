// Stand-in for the IDE's editor (the host is not available here): the members the plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.util.UserDataHolder;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  JComponent getContentComponent();

  Document getDocument();

  CaretModel getCaretModel();

  /** The editor's own highlighters, beside its document's. */
  MarkupModel getMarkupModel();

  /** This host's editors stay open while they are used. */
  default boolean isDisposed() {
    return false;
  }

  LogicalPosition visualToLogicalPosition(VisualPosition position);
}
