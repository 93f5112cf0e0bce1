/*
 * Sets up the project view and async actions for the host's project session: it gets both backend
 * services, registers the project-view data provider, and registers a sorted action group with two
 * actions. Requests then play the client: they expand and navigate the project view, read an
 * action data context under changed file-write permission, and make the async action model calls
 * against the current selection. call blocks for up to 10 seconds, so every request that uses it
 * runs off the UI thread.
 */
package example

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.ClientPermission
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rdserver.actions.BackendActionDataContext
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendAsyncActionHost
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import java.util.concurrent.TimeUnit

/** A plug-in's project-view action: shows the selected file's name; it needs a selected file. */
class ShowSelectionAction : AnAction("Show selection") {
  override fun update(e: AnActionEvent) {
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    e.presentation.isEnabled = file != null
    // The description is null when nothing is selected, alongside the disabled state.
    e.presentation.description = file?.name
  }
}

/** A plug-in's project-view action: deletes the selection; it needs the delete provider. */
class DeleteSelectionAction : AnAction("Delete selection") {
  override fun update(e: AnActionEvent) {
    // Enabled exactly when the context offers a delete provider, which pv-data shows as offered or
    // withheld.
    e.presentation.isEnabled = e.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER) != null
  }
}

/** The client's project view and its actions: the host binds both for the client's project session. */
class ProjectViewRequests(private val host: BackendHostExample) {
  private val model = host.projectSession.protocolModel.projectViewModel
  private val actionModel = host.projectSession.protocolModel.asyncActionModel

  init {
    // The instances are not kept; the calls are made for their effect of getting both services for
    // this project session before any request.
    BackendProjectViewPaneBinding.getInstance(host.projectSession)
    BackendAsyncActionHost.getInstance(host.projectSession)
    BackendActionDataProvider.EP_NAME.registerExtension(BackendProjectViewDataProvider())
    val group = object : DefaultActionGroup("Project view") {
      // Visible children are sorted by text. Show, then Delete as added comes out as Delete
      // selection, Show selection.
      override fun postProcessVisibleChildren(visibleChildren: List<AnAction>) = visibleChildren.sortedBy { it.templatePresentation.text }
    }
    group.addAll(ShowSelectionAction(), DeleteSelectionAction())
    ActionManager.getInstance().registerAction("ExampleProjectViewGroup", group)
    // Each child is registered under its class's simple name, so ShowSelectionAction and
    // DeleteSelectionAction are the ids action-update takes.
    group.childActions.forEach { ActionManager.getInstance().registerAction(it.javaClass.simpleName, it) }
  }

  /**
   * A task that does not finish within 10 seconds throws TimeoutException into the request.
   */
  private fun <T> call(task: RdTask<T>): T = task.result.get(10, TimeUnit.SECONDS)

  /**
   * Reads the client's node map, keeps the children of id sorted by node id, and marks directories
   * with a trailing slash.
   */
  private fun children(id: Int) = "node $id: " + model.nodes.values.filter { it.parentId == id }.sortedBy { it.id }.joinToString { "${it.id}=${it.name}${if (it.isDirectory) "/" else ""}" }

  /**
   * The file id is the normalized URI of the path under the base: "src/../a.txt" becomes the URI
   * of a.txt.
   */
  private fun fileId(path: String) = RdFileId(host.project.basePath.resolve(path).normalize().toUri().toString())

  private fun dataContext(write: Boolean): String {
    val permissions = host.projectSession.protocolModel.grantedPermissions
    // Adds or removes FileWrite before the context is built, so pv-data read and pv-data write
    // differ only by that permission.
    permissions.value = if (write) permissions.value + ClientPermission.FileWrite else permissions.value - ClientPermission.FileWrite
    // The context is given only the session and the selection; every value printed below is
    // derived from these two.
    val context = BackendActionDataContext(mapOf(BackendDataKeys.PROJECT_SESSION to host.projectSession,
                                                 BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(model.selection.value)))
    val values = listOf<Pair<String, DataKey<*>>>("virtual files" to PlatformDataKeys.VIRTUAL_FILE_ARRAY, "psi element" to LangDataKeys.PSI_ELEMENT,
      "paste target" to LangDataKeys.PASTE_TARGET_PSI_ELEMENT, "module" to PlatformCoreDataKeys.MODULE, "module context" to LangDataKeys.MODULE_CONTEXT)
    val providers = listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
    return "IDE view directories: ${context.getData(LangDataKeys.IDE_VIEW)?.directories?.toList()}\n" +
           values.joinToString("\n") { (name, key) -> "$name: ${context.getData(key).let { if (it is Array<*>) it.toList() else it }}" } +
           "\ncopy, cut, paste, delete: " + providers.joinToString { if (context.getData(it) != null) "offered" else "withheld" }
  }

  /**
   * Every action request uses the "ProjectViewPopup" place and the project view's current
   * selection.
   */
  private fun request(id: String) = AsyncActionUpdateRequest(id, "ProjectViewPopup", model.selection.value)

  /**
   * In pv-expand, each branch yields a node id for children. For id it is the argument itself,
   * kept by also; file and path use the task's result; and path defaults to "." when no argument
   * is given.
   */
  val requests: Map<String, Request> = linkedMapOf(
    "pv-expand" to Request("pv-expand path|id|file ARG   the client expands a project-view node by path, node id or file; prints its children", onUiThread = false) { a ->
      when (a[0]) {
        "id" -> a[1].toInt().also { call(model.expandById.start(host.lifetime, it)) }
        "file" -> call(model.expandByFileId.start(host.lifetime, fileId(a[1])))
        else -> call(model.expandByPath.start(host.lifetime, a.getOrElse(1) { "." }))
      }.let(::children)
    },
    "pv-navigate" to Request("pv-navigate PATH   the client's project view goes to a file; prints the selection", onUiThread = false) { a ->
      call(model.navigate.start(host.lifetime, RdProjectViewNavigation(fileId(a[0]))))
      "selection: " + model.selection.value.joinToString { "$it=${model.nodes[it]?.name}" }
    },
    "pv-data" to Request("pv-data write|read   with or without file write access, prints the data of an action on the project-view selection") { a ->
      dataContext(when (a[0]) { "write" -> true; "read" -> false; else -> throw IndexOutOfBoundsException() })
    },
    "actions-children" to Request("actions-children GROUP   the client asks for a group's children", onUiThread = false) { a ->
      "children: ${call(actionModel.getChildren.start(host.lifetime, request(a[0])))}"
    },
    "action-update" to Request("action-update ID   the client asks for an action's presentation on its selection", onUiThread = false) { a ->
      "presentation: ${call(actionModel.updateAction.start(host.lifetime, request(a[0])))}"
    },
    "actions-expand" to Request("actions-expand GROUP   the client expands a group: its visible children and their presentations", onUiThread = false) { a ->
      "expanded: ${call(actionModel.expandGroup.start(host.lifetime, request(a[0])))}"
    },
    "actions-rearrange" to Request("actions-rearrange GROUP ID,ID   the client asks for the order in which the group shows these actions", onUiThread = false) { a ->
      "rearranged: ${call(actionModel.rearrangeActions.start(host.lifetime, AsyncActionRearrangeRequest(a[0], "ProjectViewPopup", a[1].split(","), model.selection.value)))}"
    },
  )
}
