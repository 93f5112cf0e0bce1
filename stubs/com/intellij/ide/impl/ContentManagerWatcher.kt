// Stand-in for the IDE's content watcher (the host is not available here): a tool window is available while it has content.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener

object ContentManagerWatcher {
  @JvmStatic
  fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {
    toolWindow.isAvailable = contentManager.contents.isNotEmpty()
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun contentAdded(content: Content) {
        toolWindow.isAvailable = true
      }
    })
  }
}
