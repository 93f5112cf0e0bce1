package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.toolWindowsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import java.util.concurrent.ConcurrentHashMap

/** The project's tool window manager on the backend: each client's tool windows, made from its model's entries. */
class BackendServerToolWindowManager(private val project: Project) : ToolWindowManager() {
  private val toolWindows = ConcurrentHashMap<Pair<ClientId, String>, Pair<BackendToolWindow, LifetimeDefinition>>()

  /** Keeps a tool window for each entry that the client of [session] puts into its model. */
  fun bind(session: ClientProjectSession, lifetime: Lifetime) {
    session.protocolModel.toolWindowsModel.toolWindows.advise(lifetime) { event ->
      val key = session.clientId to event.key
      toolWindows.remove(key)?.let { (toolWindow, toolWindowLifetime) ->
        toolWindowLifetime.terminate()
        Disposer.dispose(toolWindow.disposable)
      }
      val model = event.newValue ?: return@advise
      val toolWindowLifetime = LifetimeDefinition(lifetime)
      val toolWindow = BackendToolWindow(event.key, session, model, findToolWindowFactory(event.key), toolWindowLifetime)
      toolWindows[key] = toolWindow to toolWindowLifetime
      toolWindow.init()
    }
  }

  private fun current(id: String) = toolWindows[ClientId.current to id]?.first

  override fun getToolWindow(id: String): ToolWindow? = current(id)

  fun isActiveToolWindow(id: String) = current(id)?.let { stateOf(it) == BeToolWindowState.Active } ?: false

  private fun stateOf(toolWindow: BackendToolWindow) =
    toolWindow.session.protocolModel.toolWindowsModel.toolWindows[toolWindow.id]?.state?.valueOrNull

  private fun setState(id: String, state: BeToolWindowState) {
    val toolWindow = current(id) ?: return
    if (state != BeToolWindowState.Hidden) toolWindow.createContentIfNeeded()
    toolWindow.session.protocolModel.toolWindowsModel.toolWindows[id]?.state?.set(state)
  }

  fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    setState(id, BeToolWindowState.Active)
    runnable?.run()
  }

  fun showToolWindow(id: String) = setState(id, BeToolWindowState.Visible)

  fun hideToolWindow(id: String, hideSide: Boolean) = setState(id, BeToolWindowState.Hidden)

  fun unregisterToolWindow(id: String) {
    val session = current(id)?.session ?: return
    session.protocolModel.toolWindowsModel.toolWindows.remove(id)
  }

  /** The host user's own tool window of this id: the host here shows none. */
  fun getHostToolWindow(id: String): ToolWindow? = null
}

/** The factory that a plug-in registered for the tool window [id]. */
fun findToolWindowFactory(id: String): ToolWindowFactory? = ToolWindowEP.EP_NAME.extensionList.firstOrNull { it.id == id }?.factory

/** The view-model extractor that takes the tool window [id] for this client. */
fun findViewModelExtractor(id: String, session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.extensionList.firstOrNull { it.isApplicable(id, session) }
