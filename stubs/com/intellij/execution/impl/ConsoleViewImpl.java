// Stand-in for the IDE's console view (the host is not available here): a panel around a console editor.
package com.intellij.execution.impl;

import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.EditorImpl;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public class ConsoleViewImpl extends JPanel {
  private final EditorImpl editor = new EditorImpl(EditorKind.CONSOLE);

  public ConsoleViewImpl() {
    super(new BorderLayout());
    add(editor.getComponent(), BorderLayout.CENTER);
  }

  public EditorImpl getEditor() {
    return editor;
  }
}
