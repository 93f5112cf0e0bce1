// Stand-in for the generated status bar models (the real models are not available here).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class IconModel(val description: String)

data class RectangleModel(val x: Int, val y: Int, val width: Int, val height: Int)

data class MouseEventModel(val id: Int, val modifiers: Int, val x: Int, val y: Int, val clickCount: Int, val button: Int)

sealed class WidgetModel(val anchor: String)

sealed class WidgetPresentationModel {
  val click = Signal<MouseEventModel>()
  val shortcutText = Property<String?>(null)
  val tooltipText = Property<String?>(null)
}

class TextWidgetPresentationModel : WidgetPresentationModel() {
  val text = Property<String?>(null)
  val alignment = Property(0f)
  override fun toString() = "text '${text.value}' (tooltip '${tooltipText.value}')"
}

class IconWidgetPresentationModel : WidgetPresentationModel() {
  val icon = Property<IconModel?>(null)
  override fun toString() = "icon ${icon.value} (tooltip '${tooltipText.value}')"
}

class MultipleTextValuesWidgetPresentationModel : WidgetPresentationModel() {
  val selectedValue = Property<String?>(null)
  val icon = Property<IconModel?>(null)
  val showPopup = Signal<RectangleModel?>()
  override fun toString() = "value '${selectedValue.value}' (tooltip '${tooltipText.value}')"
}

class PredefinedWidgetModel(val presentation: WidgetPresentationModel, anchor: String) : WidgetModel(anchor) {
  val updated = Signal<Unit>()
  override fun toString() = "$presentation at '$anchor'"
}

class CustomWidgetModel(val control: BeControl, anchor: String) : WidgetModel(anchor) {
  val click = Signal<RectangleModel?>()
  override fun toString() = "$control at '$anchor'"
}

class StatusBarModel {
  val id2Widgets = ViewableMap<String, WidgetModel>()
}

val ClientProjectModel.statusBarModel: StatusBarModel get() = getOrCreateExtension(StatusBarModel::class.java) { StatusBarModel() }
