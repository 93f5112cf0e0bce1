// Stand-in for the generated tool window models (the real models are not available here): the client's tool
// windows by id, each with its place, title and state.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeToolWindowPosition { Left, Right, Bottom, Top }

enum class BeToolWindowState { Hidden, Visible, Active }

class BeToolWindowTitle {
  val text = Property("")
}

class BeToolWindow(val position: BeToolWindowPosition, val canCloseContents: Boolean, val sideTool: Boolean) {
  val title = BeToolWindowTitle()
  val state = OptProperty<BeToolWindowState>()
  override fun toString() = "BeToolWindow(${title.text.value}, $position, ${state.valueOrNull})"
}

class BeToolWindowsModel {
  val toolWindows = ViewableMap<String, BeToolWindow>()
}
