/*
 * Publishes project-view selection data to the backend action system. It reads the client session
 * and the selection record from a data snapshot, then fills the sink with an IDE view and with
 * copy, cut, paste and delete providers that are gated on file write access. It also adds lazily
 * computed navigatables, files, PSI elements, modules and module groups. Every value resolves the
 * selection through the companion helpers, which keep only ProjectViewNode entries and map them to
 * file system items via findPsiFileSystemItem. Both helpers return null rather than an empty list,
 * so lazy keys resolve to nothing when no usable item is selected.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.CopyPasteDelegator
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

internal class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    // Both keys must be present in the snapshot; if either is missing, nothing is written to the
    // sink.
    val projectSession = snapshot[BackendDataKeys.PROJECT_SESSION] ?: return
    val selectionTimestamp = snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] ?: return

    val project = projectSession.project
    // The JPanel exists only because CopyPasteDelegator needs a component; the selected elements
    // come from the overridden getSelectedElements, not from the panel.
    val component = JPanel()
    val copyPasteProvider = object : CopyPasteDelegator(project, component) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
        return selectionTimestamp.dataSnapshotPsiItems(projectSession, this@BackendProjectViewDataProvider)?.toTypedArray() ?: arrayOf()
      }
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView {
      selectionTimestamp.dataSnapshotPsiItems(projectSession, this)
    }
    // The permission check runs once, while the snapshot is built, not when a provider is later
    // used; without write access all four edit keys are set to null.
    sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(projectSession) { copyPasteProvider.copyProvider }
    sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(projectSession) { copyPasteProvider.cutProvider }
    sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(projectSession) { copyPasteProvider.pasteProvider }
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(projectSession) { BackendProjectViewDeleteElementProvider }
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      selectionTimestamp.dataSnapshotNodes(projectSession)?.toTypedArray()
    }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      selectionTimestamp.dataSnapshotPsiItems(projectSession, this)?.map { it.virtualFile }?.toTypedArray()
    }
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
      selectionTimestamp.dataSnapshotPsiItems(projectSession, this)?.firstOrNull()?.virtualFile
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      selectionTimestamp.dataSnapshotNodes(projectSession)?.mapNotNull { it.value as? PsiElement }?.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      selectionTimestamp.dataSnapshotNodes(projectSession)?.firstNotNullOfOrNull { it.value as? PsiElement }
    }
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // Prefers the first selected directory; if there is none, it falls back to the directory
      // containing the first selected file, so selecting only Foo.kt inside src yields src.
      selectionTimestamp.dataSnapshotPsiItems(projectSession, this)?.filterIsInstance<PsiDirectory>()?.firstOrNull()
      ?: selectionTimestamp.dataSnapshotPsiItems(projectSession, this)?.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      val psiElements = selectionTimestamp.dataSnapshotPsiItems(projectSession, this) ?: return@lazy null
      // A module is reported only when every resolvable item maps to the same single module; items
      // in two distinct modules, or no module found, give null.
      psiElements.mapNotNull { psiElement -> ModuleUtilCore.findModuleForPsiElement(psiElement) }.distinct().singleOrNull()
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      // A module context is reported only when exactly one node is selected.
      selectionTimestamp.dataSnapshotNodes(projectSession)?.singleOrNull()?.let { node ->
        moduleContext(projectSession.project, node.value)
      }
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      // Node values that are null are skipped, and an empty selection passes an empty array rather
      // than null.
      moduleContexts(projectSession.project, selectionTimestamp.dataSnapshotNodes(projectSession)?.mapNotNull { it.value }?.toTypedArray() ?: emptyArray<Any>()).toTypedArray()
    }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      selectionTimestamp.dataSnapshotNodes(projectSession)?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  /**
   * Calls the getter only when the session has file write access; otherwise it returns null so the
   * key carries no provider.
   */
  private fun <T> withCheckingPermissions(projectSession: ClientProjectSession, getter: () -> T?): T? {
    val permissionManager = ClientPermissionManager.getInstance(projectSession)
    if (!permissionManager.hasFileWriteAccess()) return null
    return getter()
  }

  /**
   * Tries three sources in order: a value that is itself a file system item, then the containing
   * file of any other PSI element, then the node's virtual file looked up in the PSI. Any other
   * case gives null.
   */
  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    val nodeValue = node.value
    when {
      nodeValue is PsiFileSystemItem -> return nodeValue
      nodeValue is PsiElement -> return nodeValue.containingFile
      node is ProjectViewNode<*> -> {
        val file = node.virtualFile ?: return null
        return PsiUtilCore.findFileSystemItem(node.project, file)
      }
    }
    return null
  }

  companion object {
    /**
     * Entries that are not ProjectViewNode are dropped, and takeIf turns an empty result into
     * null.
     */
    private fun BackendProjectViewSelection.dataSnapshotNodes(projectSession: ClientProjectSession): List<ProjectViewNode<*>>? =
      getNodes(projectSession)
        .mapNotNull { it as? ProjectViewNode<*> }.takeIf { it.any() }


    /**
     * Nodes that resolve to no file system item are dropped, and an empty list becomes null.
     */
    private fun BackendProjectViewSelection.dataSnapshotPsiItems(projectSession: ClientProjectSession, thisRef: BackendProjectViewDataProvider): List<PsiFileSystemItem>? {
      return dataSnapshotNodes(projectSession)
        ?.mapNotNull { thisRef.findPsiFileSystemItem(it) }?.takeIf { it.isNotEmpty() }
    }
  }
}
