package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.codeWithMe.model.RdProjectViewNode
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.coroutineScope
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A client's project view: a tree of the project's folders whose nodes the client expands and navigates to. */
class BackendProjectViewPaneBinding(private val session: ClientProjectSession) {
  private val model = session.protocolModel.projectViewModel
  private val nodes = ConcurrentHashMap<Int, ProjectViewNode<*>>()
  private val ids = ConcurrentHashMap<VirtualFile, Int>()
  private val idCounter = AtomicInteger()
  private val root = VirtualFile(session.project.basePath)

  init {
    model.expandById.setSuspendPreserveClientId { _, id -> coroutineScope { ExpandByIdAction(this@BackendProjectViewPaneBinding, id)(this) } }
    model.expandByPath.setSuspendPreserveClientId { _, path -> coroutineScope { ExpandByPathAction(this@BackendProjectViewPaneBinding, path)(this) } }
    model.expandByFileId.setSuspendPreserveClientId { _, id -> coroutineScope { ExpandByRdFileIdAction(this@BackendProjectViewPaneBinding, id)(this) } }
    model.navigate.setSuspendPreserveClientId { _, request -> coroutineScope { NavigateAction(this@BackendProjectViewPaneBinding, request)(this) } }
    nodeId(root, null)
  }

  private fun nodeId(file: VirtualFile, parentId: Int?): Int = ids.computeIfAbsent(file) {
    val id = idCounter.incrementAndGet()
    nodes[id] = ProjectViewNode(session.project, PsiUtilCore.findFileSystemItem(session.project, file))
    model.nodes[id] = RdProjectViewNode(id, parentId, file.name, file.isDirectory)
    id
  }

  fun getNodes(ids: List<Int>): List<AbstractTreeNode<*>> = ids.mapNotNull(nodes::get)

  /** Sends the client the children of node [id]. */
  suspend fun expandByIdSuspending(id: Int) {
    nodes[id]?.virtualFile?.children?.forEach { nodeId(it, id) }
  }

  /** Expands the folders down to [file] and the file's node itself, and returns its id; -1 when it lies outside the project. */
  private suspend fun expand(file: VirtualFile): Int {
    if (!file.path.startsWith(root.path)) return -1
    val id = if (file == root) ids.getValue(root) else ids[file] ?: run {
      expand(file.parent!!)
      ids[file] ?: return -1
    }
    expandByIdSuspending(id)
    return id
  }

  suspend fun expandByIdSuspending(id: RdFileId): Int = expand(VirtualFile(Path.of(URI(id.url))))

  /** Expands the node of [path], relative to the project's folder. */
  suspend fun expandByPathSuspending(path: String): Int = expand(VirtualFile(root.path.resolve(path).normalize()))

  /** Selects the node of the request's file on the client, expanding the folders above it. */
  suspend fun navigateSuspending(req: RdProjectViewNavigation) {
    val id = expandByIdSuspending(req.fileId)
    if (id >= 0) model.selection.value = listOf(id)
  }

  companion object {
    fun getInstance(session: ClientProjectSession): BackendProjectViewPaneBinding = session.getService(BackendProjectViewPaneBinding::class.java)
  }
}
