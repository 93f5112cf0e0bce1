/*
 * Tests the backend side of the project view as a client reaches it through the protocol model. It
 * covers expanding nodes by path, id or file, navigating to a file, the action data a selection
 * yields, and the asynchronous action host. Each test gets a new temporary project holding
 * src/Main.kt, a src/sub folder and README, plus a non-controller session whose protocol model
 * carries both the project-view and the action models. Requests are RdTask calls awaited with a
 * ten-second limit. Nodes are read back from model.nodes, which fills as the backend expands.
 * selectionData sets the client's permissions and selects Main.kt before building the context that
 * the data-key tests query.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.ClientPermission
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.BackendActionDataContext
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendAsyncActionHost
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.TimeUnit

class ProjectViewTest {
  /**
   * JUnit 5 makes a new instance for each test by default, so each test gets a new temporary
   * directory.
   */
  private val project = Project(Files.createTempDirectory("projectView"))
  private val session = ClientProjectSession(ClientAppSession(ClientId("project-view-client"), "Client", isController = false), project)
  private val model = session.protocolModel.projectViewModel
  private val lifetime = LifetimeDefinition()

  init {
    Files.createDirectories(project.basePath.resolve("src/sub"))
    Files.writeString(project.basePath.resolve("src/Main.kt"), "fun main() {}")
    Files.writeString(project.basePath.resolve("README"), "")
    // Obtains the session's pane binding before any request goes to the model; the returned value
    // is unused.
    BackendProjectViewPaneBinding.getInstance(session)
    // init runs once per test instance, so the guard keeps the extension point from getting a
    // second provider.
    if (BackendActionDataProvider.EP_NAME.extensionList.none { it is BackendProjectViewDataProvider }) BackendActionDataProvider.EP_NAME.registerExtension(BackendProjectViewDataProvider())
  }

  /**
   * Blocks for the task's result and fails with a timeout after ten seconds instead of hanging the
   * test.
   */
  private fun <T> RdTask<T>.await(): T = result.get(10, TimeUnit.SECONDS)

  /**
   * Returns the names of the loaded children of node id, sorted so the check does not depend on
   * load order.
   */
  private fun children(id: Int) = model.nodes.values.filter { it.parentId == id }.map { it.name }.sorted()

  /**
   * Files are identified to the client by their file URI.
   */
  private fun fileId(path: String) = RdFileId(project.basePath.resolve(path).toUri().toString())

  @Test
  fun `the client expands project-view nodes by path, id and file, and navigates to a file`() {
    // "." is the project root; the returned id is the root node's, and expanding it loads only its
    // direct children.
    val root = model.expandByPath.start(lifetime, ".").await()
    assertEquals(listOf("README", "src"), children(root))
    val src = model.nodes.values.single { it.name == "src" }.id
    // src was loaded above as a child, but its own children appear only after it is expanded by
    // id.
    model.expandById.start(lifetime, src).await()
    assertEquals(listOf("Main.kt", "sub"), children(src))
    // Expanding by file returns the id of that file's node, here the sub folder that is already
    // loaded.
    assertEquals(model.nodes.values.single { it.name == "sub" }.id, model.expandByFileId.start(lifetime, fileId("src/sub")).await())
    // A path outside the project base yields -1 instead of a node id.
    assertEquals(-1, model.expandByPath.start(lifetime, "..").await())
    // Navigation selects the file's node; selection holds node ids, which are mapped back to names
    // here.
    model.navigate.start(lifetime, RdProjectViewNavigation(fileId("src/Main.kt"))).await()
    assertEquals(listOf("Main.kt"), model.selection.value.map { model.nodes[it]!!.name })
  }

  private fun selectionData(write: Boolean): BackendActionDataContext {
    // With write, FileWrite is the only granted permission; without it, the set is empty.
    session.protocolModel.grantedPermissions.value = if (write) setOf(ClientPermission.FileWrite) else emptySet()
    model.navigate.start(lifetime, RdProjectViewNavigation(fileId("src/Main.kt"))).await()
    // The context carries only the session and the selected node ids, and every data key read
    // below is derived from these two.
    return BackendActionDataContext(mapOf(BackendDataKeys.PROJECT_SESSION to session, BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(model.selection.value)))
  }

  @Test
  fun `an action on the project-view selection gets its files, elements, folder, module and no module group of a file`() {
    val data = selectionData(write = true)
    assertEquals(listOf(VirtualFile(project.basePath.resolve("src/Main.kt"))), data.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)?.toList())
    assertEquals("Main.kt", data.getData(CommonDataKeys.VIRTUAL_FILE)?.name)
    // The IDE view offers src, the selected file's parent folder, which is also the paste target.
    assertEquals(listOf("src"), data.getData(LangDataKeys.IDE_VIEW)?.directories?.map { it.name })
    assertEquals("PsiDirectory:src", data.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT).toString())
    assertEquals(project, data.getData(PlatformCoreDataKeys.MODULE)?.project)
    assertEquals(project, data.getData(LangDataKeys.MODULE_CONTEXT)?.project)
    // A file selection yields an empty module-group array rather than null.
    assertEquals(emptyList<ModuleGroup>(), data.getData(ModuleGroup.ARRAY_DATA_KEY)?.toList())
    // With FileWrite granted, a delete provider is offered.
    assertNotNull(data.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
  }

  @Test
  fun `without file write access copy, cut, paste and delete are withheld`() {
    val data = selectionData(write = false)
    // The copy, cut, paste and delete providers are all null, yet other data such as the selected
    // file is still given.
    assertEquals(listOf(null, null, null, null), listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER).map { data.getData(it) })
    assertEquals("Main.kt", data.getData(CommonDataKeys.VIRTUAL_FILE)?.name)
  }

  /**
   * A test action that hides itself when it needs a file and the event's context has none.
   */
  private class Named(text: String, private val needsFile: Boolean) : AnAction(text) {
    override fun update(e: AnActionEvent) {
      e.presentation.isVisible = !needsFile || e.getData(CommonDataKeys.VIRTUAL_FILE) != null
    }
  }

  @Test
  fun `the action host answers a group's children, presentations, expansion and rearrangement`() {
    val actions = session.protocolModel.asyncActionModel
    BackendAsyncActionHost.getInstance(session)
    val group = object : DefaultActionGroup("Group") {
      // Reverses the visible children, so when both are visible they come back last to first.
      override fun postProcessVisibleChildren(visibleChildren: List<AnAction>) = visibleChildren.reversed()
    }
    val always = Named("Always", needsFile = false)
    val onFile = Named("On a file", needsFile = true)
    group.addAll(always, onFile)
    listOf("test.group" to group, "test.always" to always, "test.onFile" to onFile).forEach { (id, action) -> ActionManager.getInstance().registerAction(id, action) }

    // getChildren lists every registered child in the order it was added, not reversed, even
    // onFile, which has no file here.
    assertEquals(listOf(ActionRegistrationModel("test.always", false), ActionRegistrationModel("test.onFile", false)),
                 actions.getChildren.start(lifetime, AsyncActionUpdateRequest("test.group", "popup", null)).await())
    assertEquals(PresentationModel("On a file", null, true, false), actions.updateAction.start(lifetime, AsyncActionUpdateRequest("test.onFile", "popup", null)).await())
    // An unknown action id gives null instead of a presentation.
    assertNull(actions.updateAction.start(lifetime, AsyncActionUpdateRequest("no.such.action", "popup", null)).await())
    // With no selection in the request, expanding keeps only the always-visible action because
    // onFile finds no file.
    assertEquals(listOf("test.always"), actions.expandGroup.start(lifetime, AsyncActionUpdateRequest("test.group", "popup", null)).await()!!.children.map { it.action.actionId })
    // Main.kt's node id, used as the selection for the rearrangement.
    val selection = model.expandByFileId.start(lifetime, fileId("src/Main.kt")).await()
    val rearranged = actions.rearrangeActions.start(lifetime, AsyncActionRearrangeRequest("test.group", "popup", listOf("test.always", "test.onFile"), listOf(selection))).await()
    // With a file selected both children are visible, and the group's reversal puts onFile first.
    assertEquals(listOf("test.onFile", "test.always"), rearranged!!.children.map { it.action.actionId })
  }
}
