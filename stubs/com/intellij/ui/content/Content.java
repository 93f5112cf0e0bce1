// Stand-in for the IDE's tool window content (the host is not available here).
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
  String getDisplayName();

  JComponent getComponent();
}
