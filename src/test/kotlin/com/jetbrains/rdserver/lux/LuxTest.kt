/*
 * Tests that bind a Swing window to a remote client through LuxComponentAdapter and check the
 * round trip: client input events reach the window's components, the client's position and size
 * move it, and its painting reaches the panel model as draw operations. All tests share one
 * lifetime, session and LxPanel. The init block connects the host service to them, and end
 * terminates the lifetime on the event thread after each test. Two tests run wholly on the event
 * thread. The watchdog test runs off it, so it can sleep while the event thread keeps working, and
 * it sees warnings through a logging handler.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.EventQueue
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JTextField

class LuxTest {
  /**
   * Scopes the host connection, the adapters and every advise below; terminating it in end
   * releases them all.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * A controller session; show makes windows visible under its ClientId, and the first test checks
   * getSession against it.
   */
  private val session = ClientAppSession(ClientId("lux-client"), "Lux client", isController = true)
  private val model = LxPanel("test window")

  init {
    LuxHostService.getInstance().connect(session, lifetime)
  }

  @AfterEach
  fun end() = EventQueue.invokeAndWait { lifetime.terminate() }

  /**
   * Wraps the window in an adapter for model, packs it so it has a size, then shows it under the
   * session's ClientId; the adapter exists before setVisible, and the first test finds it bound to
   * session once show returns.
   */
  private fun show(window: java.awt.Window): LuxComponentAdapter = object : LuxComponentAdapter(lifetime, model, window) {}.also {
    window.pack()
    ClientId.withClientId(session.clientId) { it.setVisible(true) }
  }

  @Test
  fun `a remote window binds to its client, takes the client's input and sends its painting until unbound`() = EventQueue.invokeAndWait {
    var pressed = 0
    val button = JButton("Press").apply { addActionListener { pressed++ } }
    val frame = JFrame().apply { contentPane.add(button) }
    val operations = ArrayList<String>()
    // Collects, as strings, every draw operation the adapter sends to the client.
    model.drawOperations.advise(lifetime) { operations += it }
    val adapter = show(frame)
    assertTrue(adapter.isBound())
    assertEquals(session, adapter.getSession())
    assertTrue(isUnderDirectTransfer(button))

    // A press and a release at (5, 5) land on the button, the only child of the packed frame, so
    // together they make one click and one action event.
    for (type in listOf(LxMouseEventType.Pressed, LxMouseEventType.Released)) model.events.fire(LxMouseEvent(type, 5, 5))
    assertEquals(1, pressed)
    model.position.set(LxPoint(40, 50))
    model.size.set(LxSize(200, 100))
    // The client's position moves the frame itself, while the client's size is checked against the
    // content pane.
    assertEquals(java.awt.Point(40, 50), frame.location)
    assertEquals(java.awt.Dimension(200, 100), frame.contentPane.size)
    // Drops the operations from showing the frame, so the check below sees only the forced
    // repaint.
    operations.clear()
    model.forceRepaint.start(lifetime, Unit)
    assertTrue(operations.any { it.startsWith("drawString(Press") }, operations.toString())
    // Nothing remains buffered after the repaint; every operation was sent.
    assertEquals(0, adapter.drawOperationsCollected())

    // Unbinding also ends direct transfer for the window's components.
    adapter.unbind()
    assertFalse(adapter.isBound())
    assertFalse(isUnderDirectTransfer(button))
    frame.dispose()
  }

  @Test
  fun `the client draws accepted parts itself, but not an editor in a modal window or a forbidden component`() = EventQueue.invokeAndWait {
    // Registers the binder that decides which components the client draws itself.
    LuxBackendLocalBinder.EP_NAME.registerExtension(LuxBackendLocalBeControlBinder())
    val editor = EditorImpl(EditorKind.MAIN_EDITOR)
    // Marks the text field as a component the client can draw itself.
    val field = JTextField("text").also(RemoteTransferUIManager::setWellBeControlizable)
    val frame = JFrame().apply {
      contentPane.add(editor.component, BorderLayout.CENTER)
      contentPane.add(field, BorderLayout.SOUTH)
    }
    val adapter = show(frame)
    // Each local component is a client-side control carrying its bounds; the bounds are already
    // set when show returns, hence valueOrNull!!.
    val local = model.localComponents.values.map { (it as LxLocalBeControl).bounds.valueOrNull!! }
    // The editor is handed over through its scroll pane, so its bounds come first, then the
    // field's, in the order they were added.
    assertEquals(listOf(editor.scrollPane.bounds.size, field.bounds.size), local.map { java.awt.Dimension(it.width, it.height) })
    // While the client draws the editor, the backend editor's painting is suppressed; unbinding
    // restores it and drops every local component.
    assertTrue(editor.isPaintingSuppressed)
    adapter.unbind()
    assertFalse(editor.isPaintingSuppressed)
    assertTrue(model.localComponents.isEmpty())
    frame.dispose()

    val binder = LuxBackendLocalBeControlBinder()
    // A modal dialog with no owner; the binder refuses the editor's content here even though the
    // frame accepted it.
    val dialog = JDialog(null as Dialog?, true)
    val inDialog = object : LuxComponentAdapter(lifetime, LxPanel("dialog"), dialog) {}
    assertEquals(LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT, binder.accept(editor.contentComponent as javax.swing.JComponent, inDialog))
    // Once forbidden, the editor content is refused for the frame's adapter too.
    RemoteTransferUIManager.forbidBeControlizationInLux(editor.contentComponent)
    assertEquals(LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT, binder.accept(editor.contentComponent as javax.swing.JComponent, adapter))
    dialog.dispose()
  }

  @Test
  fun `the watchdog reports draw operations that stay unflushed`() {
    val warnings = ArrayList<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        // Only warnings are kept; publish may run on another thread, so every read and write of
        // the list holds its monitor.
        if (record.level == Level.WARNING) synchronized(warnings) { warnings += record.message }
      }
      override fun flush() = Unit
      override fun close() = Unit
    }
    // Loggers from java.util.logging are global, so the handler is removed in finally to keep
    // other tests clear of it.
    val logger = Logger.getLogger("com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm").apply { addHandler(handler) }
    try {
      val frame = JFrame().apply { contentPane.add(JButton("Press")) }
      lateinit var adapter: LuxComponentAdapter
      EventQueue.invokeAndWait { adapter = show(frame) }
      // A second with no warning shows that the painting done while showing was flushed in time.
      Thread.sleep(1000)
      assertTrue(synchronized(warnings) { warnings.isEmpty() })
      // Drawing straight into the adapter's graphics leaves an operation that nothing flushes.
      adapter.getGraphics().fillRect(0, 0, 5, 5)
      val deadline = System.currentTimeMillis() + 10_000
      // Polls every 100 ms for up to 10 seconds; the assertion below fails if no warning came by
      // the deadline.
      while (synchronized(warnings) { warnings.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(100)
      assertTrue(synchronized(warnings) { warnings.isNotEmpty() })
      EventQueue.invokeAndWait { frame.dispose() }
    }
    finally {
      logger.removeHandler(handler)
    }
  }
}
