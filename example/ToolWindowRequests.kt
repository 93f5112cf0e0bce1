/*
 * Registers a tool window extension for ProjectInfo, installs a backend tool window manager as the
 * project's ToolWindowManager, and binds that manager to the host's project session. The client's
 * side is played by writing BeToolWindow entries into the client model's toolWindows map. Later
 * requests look the id up through the manager and report "no tool window" when it has none. So
 * tw-open should come first for an id, and state shows the client model next to the backend's
 * flags.
 */
package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.rd.ide.model.toolWindowsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import javax.swing.JComponent
import javax.swing.JLabel

/** A plug-in's tool window: one content, a label naming the project. */
class ProjectInfoToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val label = JLabel("Project ${project.name}")
    // toString returns the label's text, so state's content= shows "Project" followed by the
    // project name.
    toolWindow.contentManager.addContent(object : Content {
      override fun getDisplayName() = "Info"
      override fun getComponent(): JComponent = label
      override fun toString() = label.text
    })
  }
}

/** The client's side of tool windows: it opens them in its model; the IDE's code shows, hides and removes them. */
class ToolWindowRequests(private val host: BackendHostExample) {
  private val manager = BackendServerToolWindowManager(host.project)
  private val clientToolWindows = host.projectSession.protocolModel.toolWindowsModel.toolWindows

  init {
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("ProjectInfo", ProjectInfoToolWindowFactory()))
    // The manager is installed as the project's instance before it is bound, so tool window
    // lookups on the project reach it.
    ToolWindowManager.setInstance(host.project, manager)
    manager.bind(host.projectSession, host.lifetime)
  }

  private fun state(id: String): String {
    val toolWindow = manager.getToolWindow(id) ?: return "no tool window $id for this client"
    // contentManagerIfCreated does not force content creation; the title is printed only when a
    // content is selected.
    val content = toolWindow.contentManagerIfCreated?.selectedContent
    return "client model: ${clientToolWindows[id]}; backend: visible=${toolWindow.isVisible}, active=${toolWindow.isActive}, " +
           "available=${toolWindow.isAvailable}, title=${if (content == null) null else toolWindow.title}, content=$content"
  }

  private fun act(id: String, action: ToolWindow.() -> Unit): String {
    (manager.getToolWindow(id) ?: return "no tool window $id for this client").action()
    return state(id)
  }

  val requests: Map<String, Request> = linkedMapOf(
    "tw-open" to Request("tw-open ID   the client opens tool window ID (ProjectInfo has a factory)") { a ->
      clientToolWindows[a[0]] = BeToolWindow(BeToolWindowPosition.Right, canCloseContents = true, sideTool = false).apply { title.text.value = a[0] }
      state(a[0])
    },
    "tw-show" to Request("tw-show ID   show the client's tool window") { a -> act(a[0]) { show(null) } },
    "tw-hide" to Request("tw-hide ID   hide it") { a -> act(a[0]) { hide(null) } },
    "tw-activate" to Request("tw-activate ID   activate it") { a -> act(a[0]) { activate(null, true, true) } },
    "tw-remove" to Request("tw-remove ID   remove it") { a -> act(a[0]) { remove() } },
    "tw-state" to Request("tw-state ID   the tool window's state on both sides") { a -> state(a[0]) },
    "tw-mode" to Request("tw-mode ID   how tool window ID reaches this client") { a ->
      BackendToolWindowModeProvider.getBackendToolWindowMode(a[0], host.projectSession).name
    },
  )
}
