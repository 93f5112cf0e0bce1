// Stand-in for the IDE's editor kinds (the host is not available here).
package com.intellij.openapi.editor;

public enum EditorKind { MAIN_EDITOR, CONSOLE, DIFF, PREVIEW, UNTYPED }
