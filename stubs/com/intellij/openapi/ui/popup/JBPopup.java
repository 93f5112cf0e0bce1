// Stand-in for the IDE's popup interface (the host is not available here): the members the plug-in and its
// start call.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import java.awt.Component;

public interface JBPopup extends Disposable {
  void show(@org.jetbrains.annotations.NotNull Component owner);

  void showInCenterOf(Component component);

  void showUnderneathOf(Component component);

  void showInFocusCenter();

  void cancel();

  boolean isVisible();

  boolean isDisposed();

  void addListener(JBPopupListener listener);
}
