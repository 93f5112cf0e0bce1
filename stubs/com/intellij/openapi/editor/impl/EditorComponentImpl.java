// Stand-in for the IDE's editor component (the host is not available here).
package com.intellij.openapi.editor.impl;

import javax.swing.JComponent;

public class EditorComponentImpl extends JComponent {
}
