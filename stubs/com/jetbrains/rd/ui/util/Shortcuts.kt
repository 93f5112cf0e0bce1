// Stand-in for the rd UI library's shortcut texts (the real library is not available here).
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/** Each key stroke of the set as the user reads it, for instance `Ctrl+Shift+A`. */
fun ShortcutSet.getStringPresentation(): List<String> = keyStrokes.map { stroke ->
  listOfNotNull(InputEvent.getModifiersExText(stroke.modifiers).ifEmpty { null }, KeyEvent.getKeyText(stroke.keyCode)).joinToString("+")
}
