// Stand-in for the IDE's tool window factory and manager (the host is not available here): the project's manager
// is the one the host sets for it.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) = Unit
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) = Unit
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A factory registered for a tool window id, as a plug-in declares it. */
class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowEP>("toolWindow")
  }
}

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String): ToolWindow?

  companion object {
    private val managers = ConcurrentHashMap<Project, ToolWindowManager>()

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = managers.getValue(project)

    /** The host's side: the project's manager. */
    fun setInstance(project: Project, manager: ToolWindowManager) {
      managers[project] = manager
    }
  }
}
