// Stand-in for the IDE's embedded browser component (the host is not available here): the panel it shows in.
package com.intellij.ui.jcef;

import java.awt.BorderLayout;
import javax.swing.JPanel;

public class JBCefBrowser {
  private final MyPanel component = new MyPanel();

  public MyPanel getComponent() {
    return component;
  }

  public static class MyPanel extends JPanel {
    public MyPanel() {
      super(new BorderLayout());
    }
  }
}
