// Stand-in for the generated remote-window (Lux) models (the real models are not available here): one panel per
// backend window, its state on both sides, the client's input events and the draw operations sent on flush.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class LxPoint(val x: Int, val y: Int)

data class LxSize(val width: Int, val height: Int)

data class LxRect(val x: Int, val y: Int, val width: Int, val height: Int)

data class LxCursor(val type: Int)

/** A client screen: its bounds and scale. */
data class LxGraphicsConfigurationModel(val bounds: LxRect, val scale: Double)

sealed class LxEvent

enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged }

/** A mouse event at a point of the panel's content. */
data class LxMouseEvent(val type: LxMouseEventType, val x: Int, val y: Int, val button: Int = 1, val clickCount: Int = 1, val modifiers: Int = 0) : LxEvent()

enum class LxKeyEventType { Pressed, Released, Typed }

data class LxKeyEvent(val type: LxKeyEventType, val keyCode: Int, val keyChar: Char, val modifiers: Int = 0) : LxEvent()

data class LxLocalComponentId(val id: Int)

/** A part of the panel that the client draws itself, at [bounds] in the panel's content. */
open class LxLocalComponent {
  val bounds = OptProperty<LxRect>()
}

class LxLocalBeControl(val control: BeControl) : LxLocalComponent() {
  override fun toString() = "LxLocalBeControl($control at ${bounds.valueOrNull})"
}

class LxPanel(val location: String) {
  val position = OptProperty<LxPoint>()
  val size = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val visible = OptProperty<Boolean>()
  val events = Signal<LxEvent>()
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
  val graphicsConfiguration = OptProperty<LxGraphicsConfigurationModel>()
  val forceRepaint = RdCall<Unit, Unit>()
  val cursor = OptProperty<LxCursor>()
  val localComponents = ViewableMap<LxLocalComponentId, LxLocalComponent>()
  /** The draw operations of one flush, in order. */
  val drawOperations = Signal<List<String>>()
}
