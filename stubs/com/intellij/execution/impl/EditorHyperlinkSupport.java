// Stand-in for the IDE's console hyperlink support (the host is not available here): only its line text.
package com.intellij.execution.impl;

import com.intellij.openapi.editor.Document;

public final class EditorHyperlinkSupport {
  public static String getLineText(Document document, int line, boolean includeEol) {
    int end = document.getLineEndOffset(line);
    if (includeEol && end < document.getTextLength()) end++;
    return document.getText().substring(document.getLineStartOffset(line), end);
  }
}
