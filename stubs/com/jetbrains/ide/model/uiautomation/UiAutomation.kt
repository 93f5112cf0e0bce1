// Stand-in for the generated UI-automation protocol models (the real models are not available here): plain data
// with rd properties and signals that the thin client sets and fires.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

enum class ControlVisibility { Visible, Hidden, Collapsed }

open class BeControl : RdBindableBase() {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(false)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Int>()

  /** The controls this one holds, for walking the model. */
  open val children: List<BeControl> get() = emptyList()

  override fun toString(): String = javaClass.simpleName + if (children.isEmpty()) "" else children.toString()
}

open class BeBorder

class BeEmptyBorder : BeBorder()

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class BeTitledBorder(val title: String, val indent: Int, val margin: BeMargin) : BeBorder()

/** A control shown with a border, margin, size limit or behaviour around it. */
class BeDecorated(val content: BeControl, val decoration: Any) : BeControl() {
  /** Fired by the client when the decoration's key or click happens. */
  val triggered = Signal<Unit>()
  override val children get() = listOf(content)
  override fun toString() = "$content+$decoration"
}

enum class ValidationStates { validationError, validationWarning, validationPassed }

data class ValidationResult(val state: ValidationStates)

enum class ValidationStyle { Border, InnerBorder }

open class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property(ValidationResult(ValidationStates.validationPassed))
  val validationStyle = Property(ValidationStyle.Border)
}

open class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val isRich: Boolean) : BeAbstractText() {
  val text = Property("")
  override fun toString() = "BeLabel(${text.value})"
}

data class RichTextPart(val text: String, val foreground: Int?)

class BeRichText : BeAbstractText() {
  val text = Property(listOf<RichTextPart>())
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
  override fun toString() = "BeTextBox(${text.value})"
}

class BeComboBox : BeControlWithValidationOnProperty() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
  override val children get() = values.toList()
  override fun toString() = "BeComboBox(selected=${selectedIndex.value}, values=$values)"
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)
  override val children get() = listOf(editor) + values
  override fun toString() = "BeEditorComboBox(editor=$editor, values=$values)"
}

class BeGrid(val rows: List<BeControl>) : BeControl() {
  override val children get() = rows
}

enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }

class BeTreeGridConfiguration {
  val autoScroll = Property(BeScrollSettings.NONE)
}

class BeTreeGridLine(val content: BeControl) : BeControl() {
  val isSelected = Property(false)
  override val children get() = listOf(content)
  override fun toString() = (if (isSelected.value) "*" else "") + content
}

class BeTreeGridRoot {
  val children = ViewableList<BeTreeGridLine>()
}

class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridRoot()
  val configuration = BeTreeGridConfiguration()
  override val children get() = fakeRoot.children.toList()
}

/** A control's size: the client's default, or [BeControlSizeCustom]. */
open class BeControlSize {
  override fun toString() = "default"
}

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

enum class DialogResult { OK, CANCEL, CLOSE }

data class UIElementId(val id: String)
