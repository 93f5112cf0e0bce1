// Stand-in for the IDE's "new item" popup panel (the host is not available here): a name field above a list of
// kinds; the host sets the apply action.
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.BorderLayout
import java.awt.event.InputEvent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField

open class NewItemSimplePopupPanel(kinds: List<String>) : JPanel(BorderLayout()) {
  val textField = JTextField()
  val itemsList = JList(kinds.toTypedArray())
  var applyAction: Consumer<InputEvent?> = Consumer { }

  init {
    add(textField, BorderLayout.NORTH)
    add(JScrollPane(itemsList), BorderLayout.CENTER)
  }
}
