/*
 * Acts as the thin client for Swing components converted to client-side models. The combo and
 * new-item requests build a component on the backend and convert it with toBeModel. The other
 * requests set values or fire triggers on the resulting model and report what the Swing side now
 * holds. Only one conversion is live at a time, because convert ends the previous one's lifetime.
 * The follow-up requests use the stored model, combo or panel with !!, so before any conversion
 * they end in an error line.
 */
package example

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDecorated
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

/** The client's side of converted components: the host converts, the client sets and fires the models. */
class ConverterRequests(private val host: BackendHostExample) {
  private var combo: JComboBox<String>? = null
  private var panel: NewItemSimplePopupPanel? = null
  private var model: BeControl? = null
  private var conversion: LifetimeDefinition? = null

  private fun convert(component: Component): BeControl {
    // Ends the previous conversion before starting a new one.
    conversion?.terminate()
    // Nested in the host lifetime, so it also ends when the host stops.
    val lifetime = LifetimeDefinition(host.lifetime).also { conversion = it }
    return component.toBeModel(TrackOptions(host.appSession), lifetime).also { model = it }
  }

  private fun convertCombo(items: String, editable: Boolean): String {
    // "A,B,C" gives three items.
    val comboBox = JComboBox(items.split(',').toTypedArray()).also { it.isEditable = editable; combo = it }
    return "client sees ${convert(comboBox)}"
  }

  private fun pick(index: Int): String {
    // Takes the first combo model of either kind, since the variant the conversion produces is not
    // fixed here.
    val beCombo = model!!.descendants().first { it is BeComboBox || it is BeEditorComboBox }
    (beCombo as? BeComboBox)?.selectedIndex?.set(index) ?: (beCombo as BeEditorComboBox).selectedIndex.set(index)
    // Reads the Swing combo back to show that the client's choice reached it.
    return "backend combo selects ${combo!!.selectedItem}"
  }

  private fun changeItems(items: String): String {
    // Changes the Swing model in place; the reply shows whether the converted model followed.
    val swingModel = combo!!.model as DefaultComboBoxModel<String>
    swingModel.removeAllElements()
    items.split(',').forEach(swingModel::addElement)
    return "client sees $model"
  }

  private fun fire(trigger: String): String {
    // Matches a decoration's text in any case, e.g. "enter" matches ENTER; with no match, first
    // throws and handle prints an error.
    val wrapper = model!!.descendantsOfType(BeDecorated::class.java).first { it.decoration.toString().equals(trigger, ignoreCase = true) }
    wrapper.triggered.fire(Unit)
    return "client sees $model"
  }

  val requests: Map<String, Request> = linkedMapOf(
    "combo" to Request("combo A,B,C   convert a combo box of these items") { a -> convertCombo(a[0], editable = false) },
    "combo-editable" to Request("combo-editable A,B,C   convert an editable combo box") { a -> convertCombo(a[0], editable = true) },
    "combo-pick" to Request("combo-pick N   pick item N in the client's combo") { a -> pick(a[0].toInt()) },
    "combo-items" to Request("combo-items A,B,C   change the backend combo's items") { a -> changeItems(a[0]) },
    "new-item" to Request("new-item KIND,KIND   convert a new-item panel listing these kinds") { a ->
      val newItemPanel = NewItemSimplePopupPanel(a[0].split(',')).also { panel = it }
      // Selects the first kind, so the apply action always has a selected value.
      newItemPanel.itemsList.selectedIndex = 0
      // Prints with println straight to System.out rather than through the host's out.
      newItemPanel.applyAction = Consumer { println("applied: create '${newItemPanel.textField.text}' as ${newItemPanel.itemsList.selectedValue}") }
      "client sees ${convert(newItemPanel)}"
    },
    "new-item-type" to Request("new-item-type NAME   type a name into the client's text box") { a ->
      model!!.descendantsOfType(BeTextBox::class.java).first().text.set(a[0])
      "backend text field holds '${panel!!.textField.text}'"
    },
    "new-item-key" to Request("new-item-key ENTER|UP|DOWN   press a key in the client's text box") { a -> fire(a[0]) },
    "new-item-click" to Request("new-item-click   double-click the client's list") { fire("double-click") },
  )
}
