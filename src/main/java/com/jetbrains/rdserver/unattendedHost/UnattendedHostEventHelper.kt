package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import java.awt.AWTEvent
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

/** Turns a client's input events on a remote window into the window's own AWT events. */
object UnattendedHostEventHelper {
  /**
   * Dispatches [event] to the component of [window] it aims at and returns the AWT event, or null when it aims at none:
   * a mouse event at its point of the content (a drag at the component of [lastPressed]), a key event at the focus owner.
   */
  fun convertAndDispatchLxEvent(@Suppress("UNUSED_PARAMETER") session: ClientAppSession, event: LxEvent, window: Window, lastPressed: MouseEvent?): AWTEvent? {
    val awtEvent = when (event) {
      is LxMouseEvent -> mouseEvent(event, window, lastPressed)
      is LxKeyEvent -> keyEvent(event, window)
    } ?: return null
    IdeEventQueue.getInstance().dispatchEvent(awtEvent)
    return awtEvent
  }

  private fun mouseEvent(event: LxMouseEvent, window: Window, lastPressed: MouseEvent?): MouseEvent? {
    val content = (window as? RootPaneContainer)?.contentPane ?: window
    val target = lastPressed?.component ?: SwingUtilities.getDeepestComponentAt(content, event.x, event.y) ?: return null
    val point = SwingUtilities.convertPoint(content, event.x, event.y, target)
    val id = when (event.type) {
      LxMouseEventType.Pressed -> MouseEvent.MOUSE_PRESSED
      LxMouseEventType.Released -> MouseEvent.MOUSE_RELEASED
      LxMouseEventType.Clicked -> MouseEvent.MOUSE_CLICKED
      LxMouseEventType.Moved -> MouseEvent.MOUSE_MOVED
      LxMouseEventType.Dragged -> MouseEvent.MOUSE_DRAGGED
    }
    val buttonDown = if (event.type == LxMouseEventType.Pressed || event.type == LxMouseEventType.Dragged) InputEvent.getMaskForButton(event.button) else 0
    return MouseEvent(target, id, System.currentTimeMillis(), event.modifiers or buttonDown, point.x, point.y, event.clickCount, false, event.button)
  }

  private fun keyEvent(event: LxKeyEvent, window: Window): KeyEvent? {
    val target: Component = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.takeIf { SwingUtilities.isDescendingFrom(it, window) } ?: return null
    val id = when (event.type) {
      LxKeyEventType.Pressed -> KeyEvent.KEY_PRESSED
      LxKeyEventType.Released -> KeyEvent.KEY_RELEASED
      LxKeyEventType.Typed -> KeyEvent.KEY_TYPED
    }
    val keyCode = if (event.type == LxKeyEventType.Typed) KeyEvent.VK_UNDEFINED else event.keyCode
    return KeyEvent(target, id, System.currentTimeMillis(), event.modifiers, keyCode, event.keyChar)
  }
}
