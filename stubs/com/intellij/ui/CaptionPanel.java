// Stand-in for the IDE's popup caption (the host is not available here).
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.JPanel;

public class CaptionPanel extends JPanel {
  public CaptionPanel() {
    super(new BorderLayout());
  }
}
