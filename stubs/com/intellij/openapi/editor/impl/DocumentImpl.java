// Stand-in for the IDE's document implementation (the host is not available here).
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;

public class DocumentImpl implements Document {
  private String text;
  private boolean readOnly;

  public DocumentImpl(CharSequence text, boolean acceptSlashR) {
    // Carriage returns are silently dropped here, while the IDE's DocumentImpl rejects them.
    this.text = acceptSlashR ? text.toString() : text.toString().replace("\r", "");
  }

  @Override
  public String getText() {
    return text;
  }

  public void setText(CharSequence newText) {
    if (readOnly) throw new IllegalStateException("read-only document");
    text = newText.toString();
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }
}
