// Stand-in for the IDE's tree nodes (the host is not available here): a node holds a value to show and open.
package com.intellij.ide.util.treeView

import com.intellij.pom.Navigatable

abstract class AbstractTreeNode<T>(val value: T?) : Navigatable {
  /** The value opens where it can: this host has nothing to open it in. */
  override fun navigate(requestFocus: Boolean) {}

  override fun toString() = value.toString()
}
