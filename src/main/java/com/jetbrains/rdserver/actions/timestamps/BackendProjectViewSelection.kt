package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding

/** The nodes that the client had selected in its project view when it fired an action. */
class BackendProjectViewSelection(val nodeIds: List<Int>) {
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> = BackendProjectViewPaneBinding.getInstance(session).getNodes(nodeIds)
}
