// Stand-in for the IDE's tool window content manager (the host is not available here).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import java.util.List;
import javax.swing.JComponent;

public interface ContentManager extends Disposable {
  JComponent getComponent();

  Content getSelectedContent();

  List<Content> getContents();

  void addContent(Content content);

  void addContentManagerListener(ContentManagerListener listener);
}
