// Stand-in for the IDE's project-view nodes (the host is not available here): a node over a PSI item of the project.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import com.intellij.openapi.vfs.VirtualFile

open class ProjectViewNode<T>(val project: Project, value: T) : AbstractTreeNode<T>(value) {
  open val virtualFile: VirtualFile? get() = (value as? PsiFileSystemItem)?.virtualFile
}
