// Stand-in for the IDE's icon provider (the host is not available here).
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface Iconable {
  Icon getIcon(int flags);
}
