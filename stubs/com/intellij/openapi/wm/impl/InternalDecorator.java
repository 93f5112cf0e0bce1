// Stand-in for the IDE's tool window decorator (the host is not available here).
package com.intellij.openapi.wm.impl;

import javax.swing.JPanel;

public abstract class InternalDecorator extends JPanel {
}
