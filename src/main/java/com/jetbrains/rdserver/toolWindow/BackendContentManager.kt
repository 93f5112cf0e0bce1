/*
 * Keeps a tool window's contents in a list and shows only the first of them, in a border-layout
 * panel; listeners registered before a content is added are told of it.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

/** A client tool window's contents; the first one is shown. */
class BackendContentManager(private val toolWindow: BackendToolWindow) : ContentManager {
  private val panel = JPanel(BorderLayout())
  private val contents = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  override fun getComponent(): JComponent = panel

  override fun getSelectedContent(): Content? = contents.firstOrNull()

  override fun getContents(): List<Content> = contents

  override fun addContent(content: Content) {
    contents += content
    // Only the first content added goes into the panel; later ones are listed but not shown.
    if (contents.size == 1) panel.add(content.component, BorderLayout.CENTER)
    listeners.forEach { it.contentAdded(content) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners += listener
  }

  override fun dispose() {
    // Disposal empties the list and the panel but keeps the registered listeners.
    contents.clear()
    panel.removeAll()
  }
}
