/*
 * Checks that toBeModel turns Swing components into client-side control models that stay bound to
 * them. Each test builds real Swing components and converts them with the guest session's
 * TrackOptions and a lifetime. It then finds the resulting controls with descendantsOfType, drives
 * one side and reads the other. The bindings are expected to follow changes in both directions
 * only until that lifetime is terminated.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeDecorated
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class ConvertersTest {
  private val options = TrackOptions(ClientAppSession(ClientId("guest"), "Guest", isController = false))
  /**
   * JUnit 5 makes a new instance for each test by default, so terminating this lifetime in one
   * test leaves the other tests' bindings alive.
   */
  private val lifetime = LifetimeDefinition()

  @Test
  fun `a plain panel becomes its children's controls, tracked both ways while the lifetime lives`() {
    val field = JTextField("one")
    val panel = JPanel().apply { add(JLabel("&Name")); add(field) }
    val model = panel.toBeModel(options, lifetime)
    val textBox = model.descendantsOfType(BeTextBox::class.java).single()
    val label = model.descendantsOfType(BeLabel::class.java).single()
    // The ampersand in "&Name" is expected to be dropped from the text and to become a mnemonic at
    // index 0, the position of N.
    assertEquals("Name" to 0, label.text.value to label.shortcutIndex.value)
    textBox.text.set("two")
    assertEquals("two", field.text)
    field.text = "three"
    field.isEnabled = false
    assertEquals("three", textBox.text.value)
    assertEquals(false, textBox.enabled.value)
    // From here on neither side follows the other: the client keeps "three" and the field keeps
    // "four".
    lifetime.terminate()
    field.text = "four"
    assertEquals("three", textBox.text.value)
    textBox.text.set("five")
    assertEquals("four", field.text)
  }

  @Test
  fun `the client's pick selects the current item after the backend changed the list`() {
    val combo = JComboBox(arrayOf("a", "b", "c"))
    val model = combo.toBeModel(options, lifetime) as BeComboBox
    model.selectedIndex.set(2)
    assertEquals("c", combo.selectedItem)
    (combo.model as DefaultComboBoxModel<String>).apply { removeAllElements(); addElement("x"); addElement("y") }
    assertEquals(2, model.values.size)
    // Index 1 is resolved against the new list, so it picks "y", not "b" from the old one.
    model.selectedIndex.set(1)
    assertEquals("y", combo.selectedItem)
  }

  @Test
  fun `an editable combo takes the client's index, an empty one shows a rendered empty item`() {
    val editable = JComboBox(arrayOf("p", "q")).apply { isEditable = true }
    // Being editable makes the combo convert to BeEditorComboBox rather than BeComboBox.
    val editableModel = editable.toBeModel(options, lifetime) as BeEditorComboBox
    assertEquals(2, editableModel.values.size)
    editableModel.selectedIndex.set(1)
    assertEquals("q", editable.selectedItem)

    val empty = JComboBox<String>().toBeModel(options, lifetime) as BeComboBox
    assertTrue(empty.values.isEmpty())
    // -1 is the no-selection index, as in JComboBox, when there are no items.
    assertEquals(-1, empty.selectedIndex.value)
  }

  @Test
  fun `the new-item panel applies on Enter and double-click, and Up and Down move the client's selection`() {
    val panel = NewItemSimplePopupPanel(listOf("Class", "Interface", "Enum"))
    panel.itemsList.selectedIndex = 0
    val applied = ArrayList<String>()
    panel.applyAction = Consumer { applied += panel.textField.text }
    val model = panel.toBeModel(options, lifetime)
    // Keyed by each decoration's text, such as "ENTER" or "double-click"; associateBy keeps the
    // last control when two decorations print the same.
    val triggers = model.descendantsOfType(BeDecorated::class.java).associateBy { it.decoration.toString() }
    val lines = model.descendantsOfType(BeTreeGridLine::class.java).toList()

    model.descendantsOfType(BeTextBox::class.java).single().text.set("Foo")
    triggers.getValue("ENTER").triggered.fire(Unit)
    triggers.getValue("double-click").triggered.fire(Unit)
    // Each trigger runs applyAction once, and each run records the text field's current text.
    assertEquals(listOf("Foo", "Foo"), applied)

    // With the first item selected, Up is expected to wrap to the last item (index 2), and Down
    // from there wraps back to the first.
    triggers.getValue("UP").triggered.fire(Unit)
    assertTrue(lines[2].isSelected.value && !lines[0].isSelected.value)
    triggers.getValue("DOWN").triggered.fire(Unit)
    assertTrue(lines[0].isSelected.value && !lines[2].isSelected.value)
  }
}
