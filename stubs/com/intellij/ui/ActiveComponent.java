// Stand-in for the IDE's popup title button (the host is not available here).
package com.intellij.ui;

import javax.swing.JComponent;

public interface ActiveComponent {
  JComponent getComponent();
}
