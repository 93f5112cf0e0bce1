// Stand-in for the IDE's status bar API (the host is not available here).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JComponent

interface StatusBarWidget {
  fun ID(): String

  val presentation: WidgetPresentation? get() = null

  interface WidgetPresentation {
    val tooltipText: String?
    val shortcutText: String? get() = null
    val clickConsumer: Consumer<MouseEvent>? get() = null
  }

  interface TextPresentation : WidgetPresentation {
    val text: String
    val alignment: Float
  }

  interface IconPresentation : WidgetPresentation {
    val icon: Icon?
  }

  interface MultipleTextValuesPresentation : WidgetPresentation {
    val selectedValue: String?
    val icon: Icon? get() = null
  }
}

interface CustomStatusBarWidget : StatusBarWidget {
  val component: JComponent
}

interface StatusBarListener {
  fun widgetAdded(widget: StatusBarWidget, anchor: String?)
  fun widgetUpdated(id: String)
  fun widgetRemoved(id: String)
}

interface StatusBar {
  val allWidgets: Collection<StatusBarWidget>?

  fun getWidget(id: String): StatusBarWidget?

  fun getWidgetAnchor(id: String): String?

  fun addListener(listener: StatusBarListener, parentDisposable: Disposable)
}

open class WindowManager {
  /**
   * Each project gets a status bar made on first request, so getStatusBar never gives null here,
   * unlike the IDE, where a project without a frame has none.
   */
  private val statusBars = ConcurrentHashMap<Project, StatusBar>()

  /** The project frame's status bar. */
  fun getStatusBar(project: Project): StatusBar? = statusBars.computeIfAbsent(project) { IdeStatusBarImpl() }

  /** The component that has the keyboard focus. */
  fun getFocusedComponent(project: Project?): java.awt.Component? =
    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    private val instance = WindowManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
