// Stand-in for the generated popup models (the real models are not available here): a popup the client shows,
// where it shows it, and the client's map of active popups.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeComponentAnchor { CENTER, TOP_LEFT, BOTTOM_LEFT }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

data class BePopupRelativePoint(val component: UIElementId, val componentAnchor: BeComponentAnchor, val popupAnchor: BeComponentAnchor)

sealed class BePopupPositionContext {
  override fun toString(): String = javaClass.simpleName.removePrefix("BePopupPosition")
}

data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()
class BePopupPositionDataContextContext : BePopupPositionContext()
data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId) : BePopupPositionContext()
data class BePopupPositionEditorContext(val textControlId: TextControlId) : BePopupPositionContext()
data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()
class BePopupPositionFocusContext : BePopupPositionContext()
data class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()

/** A popup for the client: its parts, where to show it, and how it ended ([result], set by either side). */
class BeAbstractPopup(
  val title: String?,
  val content: BeControl,
  val footer: BeControl?,
  val adText: String?,
  val position: BePopupPositionContext?,
  val size: BeControlSize,
  val isModal: Boolean,
  val cancelOnClickOutside: Boolean,
) : BeControl() {
  val result = OptProperty<DialogResult>()
  val loaded = Signal<Unit>()
  val resize = Signal<BeControlSize>()
  override val children get() = listOfNotNull(content, footer)
  override fun toString() = "BeAbstractPopup(title=$title, at=$position, content=$content)"
}

class BePopupHostModel {
  val activePopups = ViewableMap<Int, BeAbstractPopup>()
}

val ClientAppModel.popupHostModel: BePopupHostModel get() = getOrCreateExtension(BePopupHostModel::class.java) { BePopupHostModel() }

/** Text with attributes; plain here. */
data class RdRichAttributedText(val text: String)
