/*
 * Tests tool windows that the backend serves per client. One test drives a factory-made tool
 * window through one client's calls and checks that the client's protocol model follows it. The
 * other checks how the mode for a tool window id is resolved from several sources, each added step
 * by step. The first test installs BackendServerToolWindowManager as the project's manager and
 * binds it to the guest session before any call.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.toolWindowsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import example.ProjectInfoToolWindowFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class ToolWindowTest {
  private val project = Project(Path.of("tw-project"))
  private val session = ClientProjectSession(ClientAppSession(ClientId("tw-guest"), "Guest", isController = false), project)

  @Test
  fun `a client's tool window runs its factory and follows show, activate, hide and remove under the client's id`() {
    // The factory builds the content, a label naming the project.
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Info", ProjectInfoToolWindowFactory()))
    val manager = BackendServerToolWindowManager(project)
    // Installed before binding; the tool window calls below go through this manager.
    ToolWindowManager.setInstance(project, manager)
    manager.bind(session, LifetimeDefinition())
    val models = session.protocolModel.toolWindowsModel.toolWindows
    // The client declares Info in its model first; the tool window looked up below is tied to this
    // entry.
    models["Info"] = BeToolWindow(BeToolWindowPosition.Bottom, canCloseContents = false, sideTool = false)
    ClientId.withClientId(session.clientId) {
      val toolWindow: ToolWindow = manager.getToolWindow("Info")!!
      // The content is not created until the window is first shown.
      assertNull(toolWindow.contentManagerIfCreated)
      toolWindow.show(null)
      // show sets the state in the client's model to Visible.
      assertEquals(BeToolWindowState.Visible, models.getValue("Info").state.valueOrNull)
      assertEquals("Info" to "Project tw-project", toolWindow.title to toolWindow.contentManager.selectedContent.component.let { (it as javax.swing.JLabel).text })
      toolWindow.activate(null, true, true)
      assertTrue(toolWindow.isActive)
      toolWindow.hide(null)
      assertTrue(!toolWindow.isVisible && !toolWindow.isActive)
      toolWindow.remove()
      // remove disposes the window and drops its entry from the client's model.
      assertTrue(toolWindow.isDisposed && "Info" !in models)
    }
    // Under another client's id, no Info window is found.
    assertNull(ClientId.withClientId(ClientId("other")) { manager.getToolWindow("Info") })
  }

  @Test
  fun `the mode comes from the registry override, then the extractor, the extension point, the factory type, the default`() {
    // Each step below adds a source and checks that it outranks all those added before it.
    fun mode() = BackendToolWindowModeProvider.getBackendToolWindowMode("Tree", session)
    // With nothing registered for Tree, the mode is UNSUPPORTED.
    assertEquals(ToolWindowExtractorMode.UNSUPPORTED, mode())
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Tree", object : ViewModelToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) = Unit
    }))
    // An extension whose factory is a ViewModelToolWindowFactory gives PER_CLIENT.
    assertEquals(ToolWindowExtractorMode.PER_CLIENT, mode())
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Tree", ToolWindowExtractorMode.FALLBACK))
    // An extractor extension point entry for Tree outranks the factory type.
    assertEquals(ToolWindowExtractorMode.FALLBACK, mode())
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.MIRROR
      override fun isApplicable(toolWindowId: String, session: ClientProjectSession) = toolWindowId == "Tree"
    })
    // An applicable extractor outranks the extractor extension point entry.
    assertEquals(ToolWindowExtractorMode.MIRROR, mode())
    // Entries are separated by ";" and may have spaces around "="; only Tree's entry applies to
    // this id.
    Registry.setValue(FORCED_MODE_KEY, "Other=DISABLE; Tree = PROJECTOR_INSTANCING")
    assertEquals(ToolWindowExtractorMode.PROJECTOR_INSTANCING, mode())
    // A null id resolves to DISABLE.
    assertEquals(ToolWindowExtractorMode.DISABLE, BackendToolWindowModeProvider.getBackendToolWindowMode(null, session))
  }

  private companion object {
    /** The registry key of the forced modes: its name is hidden, so it goes by its slot number. */
    const val FORCED_MODE_KEY = "018"
  }
}
