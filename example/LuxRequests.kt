/*
 * Builds a Swing frame on the host and joins it to an LxPanel model through an ExampleWindowPeer.
 * Requests then change or fire on that model as the client would. init registers a local binder
 * extension and connects the lux host service to the app session for the host's lifetime. open
 * sets frame, peer and model; close clears frame and peer. Most requests go through withWindow,
 * which answers "no window" when there is no peer and otherwise runs its action and prints both
 * sides' state.
 */
package example

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.RemoteTransferUIManager
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.BorderLayout
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextField

/** The toolkit's peer of a remote window, as the host's toolkit makes one: it reports the window's position and size. */
class ExampleWindowPeer(lifetime: Lifetime, model: LxPanel, window: Window) : LuxComponentAdapter(lifetime, model, window) {
  init {
    // Showing and moving the window send its position, and resizing sends its size. This keeps the
    // client's copy in step with changes made on the host.
    window.addComponentListener(object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) = sendPositionToClientIfNeeded()
      override fun componentMoved(e: ComponentEvent) = sendPositionToClientIfNeeded()
      override fun componentResized(e: ComponentEvent) = sendSizeToClientIfNeeded(null)
    })
  }
}

/** The client's side of remote windows: the host opens a window, the client draws it, clicks, moves and resizes it. */
class LuxRequests(private val host: BackendHostExample, private val print: (String) -> Unit) {
  private var frame: JFrame? = null
  private var peer: LuxComponentAdapter? = null
  private var model: LxPanel? = null
  /**
   * Adds up the size of each batch of draw operations. It is never reset, so the count carries
   * over to windows opened later.
   */
  private var received = 0

  init {
    (LuxBackendLocalBinder.EP_NAME as ExtensionPointName<LuxBackendLocalBinder>).registerExtension(LuxBackendLocalBeControlBinder())
    // The connection lasts for host.lifetime.
    LuxHostService.getInstance().connect(host.appSession, host.lifetime)
  }

  private fun state(): String {
    val window = frame ?: return "no window"
    // The !! holds because open sets model along with frame, and close leaves model in place.
    val panel = model!!
    // Lists the client-drawn parts with their bounds; a bound that has no value yet prints as
    // null.
    val local = panel.localComponents.values.joinToString { it.bounds.valueOrNull.let { b -> "${it.javaClass.simpleName} at ${b?.x},${b?.y} ${b?.width}x${b?.height}" } }
    // Puts the backend's window location and content size next to what the client's model holds,
    // so any gap between the two sides shows.
    return "window ${peer!!.luxId}: bound=${peer!!.isBound()} to ${peer!!.getSession()?.clientId?.value}, backend at ${window.location.x},${window.location.y} " +
           "content ${window.contentPane.width}x${window.contentPane.height}; client sees visible=${panel.visible.valueOrNull}, " +
           "position=${panel.position.valueOrNull}, preferredSize=${panel.preferredSize.valueOrNull}, draw operations received=$received, local parts: ${local.ifEmpty { "none" }}"
  }

  /** Runs [action] on the open window's peer and client model, or answers that there is none. */
  private fun withWindow(action: (LuxComponentAdapter, LxPanel) -> Unit): String {
    // With no peer, the function returns before running the action.
    action(peer ?: return "no window", model!!)
    return state()
  }

  private fun open(): String {
    val button = JButton("Press me").apply { addActionListener { print("button pressed") } }
    // Only the text field is flagged this way; the label and button go through the peer's drawing.
    val field = JTextField("typed on the client").also(RemoteTransferUIManager::setWellBeControlizable)
    val window = JFrame("Remote window").apply {
      contentPane.add(JLabel("A window for the client"), BorderLayout.NORTH)
      contentPane.add(button, BorderLayout.CENTER)
      contentPane.add(field, BorderLayout.SOUTH)
      // pack lays out the frame, so the button bounds in the reply are real rather than zero.
      pack()
    }
    val panel = LxPanel("example window").also { model = it }
    // The subscription is made before the peer exists, so the first draw operations are counted
    // too.
    panel.drawOperations.advise(host.lifetime) { received += it.size }
    frame = window
    // Visibility is set through the peer rather than the frame.
    peer = ExampleWindowPeer(host.lifetime, panel, window).apply { setVisible(true) }
    return state() + "; the button is at ${button.bounds.let { "${it.x},${it.y} ${it.width}x${it.height}" }}"
  }

  private fun click(x: Int, y: Int) = withWindow { _, panel ->
    for (type in listOf(LxMouseEventType.Pressed, LxMouseEventType.Released, LxMouseEventType.Clicked)) panel.events.fire(LxMouseEvent(type, x, y))
  }

  /** Closes the window as a toolkit does: hidden first, then disposed of. */
  private fun close(): String {
    val window = peer ?: return "no window"
    // The window is hidden before it is disposed, so the client can see visible change first.
    window.setVisible(false)
    // Read between hiding and disposing, this shows what the client held after the hide.
    val visible = model!!.visible.valueOrNull
    window.dispose()
    // The peer is disposed first, then the Swing frame.
    frame!!.dispose()
    frame = null
    // model is kept, but state and withWindow now answer "no window" because frame and peer are
    // null.
    peer = null
    return "closed; the client saw visible=$visible"
  }

  val requests: Map<String, Request> = linkedMapOf(
    "lux-open" to Request("lux-open   the host opens a window (a label, a button, a text field the client draws itself) that goes to the client") { open() },
    "lux-click" to Request("lux-click X Y   the client clicks at X,Y of the window's content") { a -> click(a[0].toInt(), a[1].toInt()) },
    "lux-move" to Request("lux-move X Y   the client moves the window") { a -> withWindow { _, panel -> panel.position.set(LxPoint(a[0].toInt(), a[1].toInt())) } },
    "lux-resize" to Request("lux-resize W H   the client resizes the window's content") { a -> withWindow { _, panel -> panel.size.set(LxSize(a[0].toInt(), a[1].toInt())) } },
    "lux-paint" to Request("lux-paint   the window paints through its peer's graphics, as Swing does, and leaves the flush for later") {
      // Paints the window through the peer's graphics without flushing. The waiting count is null
      // when there is no window.
      withWindow { window, _ -> window.paint(window.getGraphics()) } + ", draw operations waiting=${peer?.drawOperationsCollected()}"
    },
    "lux-flush" to Request("lux-flush   the client asks for a repaint: the window paints and flushes its draw operations") {
      // The repaint task is started, not awaited, so the draw count in the reply may not include
      // its operations yet.
      withWindow { _, panel -> panel.forceRepaint.start(host.lifetime, Unit) }
    },
    "lux-unbind" to Request("lux-unbind   the window stops going to the client") { withWindow { window, _ -> window.unbind() } },
    "lux-close" to Request("lux-close   the host hides the window and closes it") { close() },
  )
}
