// Stand-in for the IDE's updater of a popup list's items in the background (the host is not available here).
package com.intellij.openapi.ui;

import java.util.List;

public interface GenericListComponentUpdater<T> {
  void replaceModel(List<? extends T> data);
}
