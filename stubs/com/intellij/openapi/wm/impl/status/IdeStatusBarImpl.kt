// Stand-in for the IDE frame's status bar (the host is not available here): widgets by id, each shown in a
// component (a label for the text and icon kinds), and listeners told of every change.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarListener
import com.intellij.openapi.wm.StatusBarWidget
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JLabel

class IdeStatusBarImpl : StatusBar {
  private val widgets = LinkedHashMap<String, Pair<StatusBarWidget, String>>()
  private val components = HashMap<String, JComponent>()
  private val listeners = CopyOnWriteArrayList<StatusBarListener>()
  private var editorProvider: (() -> FileEditor?)? = null

  override val allWidgets get() = widgets.values.map { it.first }

  override fun getWidget(id: String) = widgets[id]?.first

  override fun getWidgetAnchor(id: String) = widgets[id]?.second

  override fun addListener(listener: StatusBarListener, parentDisposable: Disposable) {
    listeners += listener
  }

  fun getWidgetComponent(id: String): JComponent? = components[id]

  fun addWidget(widget: StatusBarWidget, anchor: String) {
    widgets[widget.ID()] = widget to anchor
    components[widget.ID()] = (widget as? CustomStatusBarWidget)?.component ?: JLabel()
    listeners.forEach { it.widgetAdded(widget, anchor) }
  }

  fun updateWidget(id: String) = listeners.forEach { it.widgetUpdated(id) }

  fun removeWidget(id: String) {
    widgets.remove(id) ?: return
    components.remove(id)
    listeners.forEach { it.widgetRemoved(id) }
  }

  /** Where the widgets read the selected editor from. */
  fun setEditorProvider(provider: () -> FileEditor?) {
    editorProvider = provider
  }

  fun resetEditorProvider() {
    editorProvider = null
  }
}
