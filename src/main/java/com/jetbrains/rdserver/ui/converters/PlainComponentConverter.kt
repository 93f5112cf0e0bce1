/*
 * Builds a client control for a Swing component that has no registered converter, choosing by the
 * component's type in the order of the when. Text components and lists get controls that are kept
 * in step with the component both ways when tracking is on, while labels and buttons copy their
 * text once. Any other container converts each child through toBeModel, which may pick a
 * registered converter again. For a JComponent, its default properties are tracked and a border
 * and size constraints are added after the choice.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionListener
import javax.swing.text.JTextComponent

/** For a component class with no converter: a text box, a list, a label, or a grid of the children. */
internal object PlainComponentConverter : RdConverter<Component> {
  override fun convert(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Order matters: JLabel, JList and buttons are also Containers, so they must be tested before
    // the Container branch.
    val control = when (component) {
      is JTextComponent -> textBox(component, trackOptions, lifetime)
      is JList<*> -> treeGrid(component, trackOptions, lifetime)
      is JLabel -> BeLabel(false).apply { setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex) }
      is AbstractButton -> BeLabel(false).apply { setTextFrom(component.text, component.foreground) }
      is Container -> BeGrid(component.components.map { it.toBeModel(trackOptions, lifetime) })
      else -> BeLabel(false)
    }
    // Plain AWT components skip property tracking, borders and sizes.
    if (component !is JComponent) return control
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
    return with(ComponentConverterUtil) {
      control.withBorder(component, trackOptions.context).withSizeConstraints(component, trackOptions.context)
    }
  }

  private fun textBox(component: JTextComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeTextBox {
    val textBox = BeTextBox()
    textBox.text.set(component.text)
    // This flag keeps the two directions from echoing: setting component.text fires the document
    // listener, and setting textBox.text fires the change handler, so without it each change would
    // be sent back to where it came from.
    var applying = false
    if (trackOptions.modelChangeTrack) textBox.text.change.advise(lifetime) {
      if (applying) return@advise
      applying = true
      trackOptions.beforeModelChange?.invoke()
      component.text = it
      trackOptions.afterModelChange?.invoke()
      applying = false
    }
    if (trackOptions.componentChangeTrack) {
      val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = changedUpdate(e)
        override fun removeUpdate(e: DocumentEvent) = changedUpdate(e)
        override fun changedUpdate(e: DocumentEvent) {
          if (applying) return
          applying = true
          textBox.text.set(component.text)
          applying = false
        }
      }
      // The listener is added only if the lifetime is still alive, and it is removed when the
      // lifetime ends.
      lifetime.bracketIfAlive({ component.document.addDocumentListener(listener) }) { component.document.removeDocumentListener(listener) }
    }
    return textBox
  }

  private fun treeGrid(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeTreeGrid {
    val grid = BeTreeGrid()
    @Suppress("UNCHECKED_CAST") val list = component as JList<Any?>
    for (i in 0..<list.model.size) {
      // Each row is rendered by the list's cell renderer as not selected and without focus, and
      // that component is converted with both trackings off, so the rows are snapshots.
      val rendered = list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(i), i, false, false)
      val line = BeTreeGridLine(rendered.toBeModel(TrackOptions(trackOptions.session, false), lifetime))
      line.isSelected.set(list.isSelectedIndex(i))
      // Selecting a line on the client selects index i in the list; deselecting a line changes
      // nothing.
      if (trackOptions.modelChangeTrack) line.isSelected.change.advise(lifetime) { if (it) list.selectedIndex = i }
      grid.fakeRoot.children.add(line)
    }
    if (trackOptions.componentChangeTrack) {
      // On any selection change, every line's flag is set again from the list: for three rows with
      // index 1 selected, the lines get false, true, false.
      val listener = ListSelectionListener { grid.fakeRoot.children.forEachIndexed { i, line -> line.isSelected.set(list.isSelectedIndex(i)) } }
      lifetime.bracketIfAlive({ list.addListSelectionListener(listener) }) { list.removeListSelectionListener(listener) }
    }
    return grid
  }
}
