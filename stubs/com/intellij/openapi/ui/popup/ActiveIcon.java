// Stand-in for the IDE's pair of icons for an active and an inactive popup title (the host is not available here).
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public final class ActiveIcon {
  private final Icon regular;
  private final Icon inactive;

  public ActiveIcon(Icon regular, Icon inactive) {
    this.regular = regular;
    this.inactive = inactive;
  }

  public Icon getRegular() {
    return regular;
  }

  public Icon getInactive() {
    return inactive;
  }
}
