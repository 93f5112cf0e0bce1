// Stand-in for the IDE's shortcuts (the host is not available here): a shortcut set is the key strokes it holds.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

open class ShortcutSet(vararg val keyStrokes: KeyStroke) {
  override fun toString() = keyStrokes.joinToString { it.toString().removePrefix("pressed ") }
}

object CommonShortcuts {
  @JvmField
  val ENTER = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))

  @JvmStatic
  fun getMoveUp() = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))

  @JvmStatic
  fun getMoveDown() = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0))
}
