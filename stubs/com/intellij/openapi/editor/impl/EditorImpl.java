// Stand-in for the IDE's editor (the host is not available here): a text component in a scroll pane inside the
// editor's panel; painting may be suppressed while the client draws the editor itself.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.util.UserDataHolderBase;
import java.awt.BorderLayout;
import java.awt.Graphics;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditorImpl extends UserDataHolderBase implements Editor {
  private final EditorKind kind;
  private final Document document;
  private int caretOffset;
  private final MarkupModel markupModel = new MarkupModel();
  private final EditorComponentImpl contentComponent = new EditorComponentImpl(this) {
    @Override
    protected void paintComponent(Graphics g) {
      if (!paintingSuppressed) super.paintComponent(g);
    }
  };
  private final JScrollPane scrollPane = new JScrollPane(contentComponent);
  private final JPanel component = new JPanel(new BorderLayout());
  private volatile boolean paintingSuppressed;

  public EditorImpl(EditorKind kind) {
    this(new DocumentImpl("", false), kind);
  }

  public EditorImpl(Document document, EditorKind kind) {
    this.document = document;
    this.kind = kind;
    component.add(scrollPane, BorderLayout.CENTER);
  }

  @Override
  public Document getDocument() {
    return document;
  }

  public int getCaretOffset() {
    return caretOffset;
  }

  public void setCaretOffset(int offset) {
    caretOffset = offset;
  }

  @Override
  public CaretModel getCaretModel() {
    return this::getCaretOffset;
  }

  @Override
  public MarkupModel getMarkupModel() {
    return markupModel;
  }

  public EditorKind getEditorKind() {
    return kind;
  }

  @Override
  public JComponent getContentComponent() {
    return contentComponent;
  }

  public JScrollPane getScrollPane() {
    return scrollPane;
  }

  public JComponent getComponent() {
    return component;
  }

  public void suppressPainting(boolean suppress) {
    paintingSuppressed = suppress;
  }

  public boolean isPaintingSuppressed() {
    return paintingSuppressed;
  }

  @Override
  public LogicalPosition visualToLogicalPosition(VisualPosition position) {
    // Line and column are copied unchanged, unlike the IDE's editor, which maps visual to logical
    // positions through folded regions, soft wraps and tab widths.
    return new LogicalPosition(position.line, position.column, position.leansRight);
  }
}
