// Stand-in for the IDE's splitter panel (the host is not available here).
package com.intellij.ui;

import javax.swing.JSplitPane;

public class JBSplitter extends JSplitPane {
}
