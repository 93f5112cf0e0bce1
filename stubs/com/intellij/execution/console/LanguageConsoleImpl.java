// Stand-in for the IDE's language console (the host is not available here): a console with an input editor below.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.EditorImpl;
import java.awt.BorderLayout;

public class LanguageConsoleImpl extends ConsoleViewImpl {
  private final EditorImpl consoleEditor = new EditorImpl(EditorKind.CONSOLE);

  public LanguageConsoleImpl() {
    add(consoleEditor.getComponent(), BorderLayout.SOUTH);
  }

  public EditorImpl getConsoleEditor() {
    return consoleEditor;
  }
}
