/*
 * Mirrors a Swing window onto a remote client panel model in both directions. The initializer
 * subscribes to the panel's position, size, visibility, event and graphics-configuration
 * properties and applies them to the window, while the send methods and setVisible push the
 * window's own state back to the model. The shared reenterLock flag stops a change in one
 * direction from being echoed back in the other. Painting goes through a graphics adapter that
 * bindTo obtains from a host connection and that is released when the binding lifetime ends; while
 * unbound, graphics calls fall back to a one-pixel buffer. A companion-wide intercept guard turns
 * off session lookup, adapter graphics and lifetime termination for every instance, and log and
 * display texts are looked up through decryptString.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeInputMethod
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.fromModel
import com.jetbrains.rdserver.unattendedHost.UnattendedHostEventHelper
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.awt.GraphicsConfiguration
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Consumer
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import sun.awt.AWTAccessor

/**
 * [LuxComponentAdapter] is a special adapter for [Component] that handles all operation,
 * which are performed on this component and transfers them to the corresponding [LuxGraphicsAdapter],
 * if [LuxGraphicsAdapter] is bound.
 *
 * Each [LuxComponentAdapter] is bound to exactly one [LxPanel].
 */
abstract class LuxComponentAdapter(
  outerLifetime: Lifetime,
  protected val model: LxPanel,
  val window: Window,
) {
  protected val logger = Logger.getInstance(LuxComponentAdapter::class.java)

  /**
   * Second logger whose name is a computed prefix joined to the class name; each trace site that
   * checks it logs a bare Throwable so that the calling stack is recorded when this logger's trace
   * level is enabled.
   */
  protected val paranoidLogger = Logger.getInstance(
    decryptString(512090490 - (-5210 and 0xFFFF), 512090490 - (-732 and 0xFFFF), 122965425687152L.toInt()) +
    LuxComponentAdapter::class.java.name)

  /**
   * Falls back to the window itself when it is not a RootPaneContainer, so size comparisons and
   * point conversions then use the window's own bounds.
   */
  protected val contentPane: Container
    get() = (window as? RootPaneContainer)?.contentPane ?: window

  /**
   * Nested under outerLifetime, so ending the outer lifetime also ends this adapter; the
   * initializer hooks dispose onto its termination.
   */
  private val lifetime = outerLifetime.createNested()
  fun getLifetime(): LifetimeDefinition = lifetime

  val disposable: Disposable = lifetime.createNestedDisposable()

  /**
   * Non-null only from bindTo until the binding lifetime terminates; the termination action set up
   * in bindTo clears it again.
   */
  private var bindingLifetime: LifetimeDefinition? = null

  // True while layout is executed; repaints are postponed until it finishes
  private var isInLayout = false
  /**
   * Filled by runOrQueueAfterLayout while isInLayout is true; notifyLayoutFinish runs the entries
   * in insertion order and then empties the list.
   */
  private val afterLayoutActions = ArrayList<() -> Unit>()

  /**
   * Runs as a property initializer, so registration happens before the init block at the end of
   * the class, and it is scoped to this adapter's lifetime; the id also appears in toString.
   */
  val luxId: Int = LuxHostService.getInstance().register(lifetime, this)

  /**
   * Set only inside the binding bracket in bindTo and reset to null when that binding ends; its
   * presence is the whole definition of isBound.
   */
  private var graphicsAdapter: LuxGraphicsAdapter? = null

  fun isBound(): Boolean = graphicsAdapter != null

  /**
   * Returns null in two cases: when the intercept guard is on, even if bound, and when no adapter
   * is bound.
   */
  fun getSession(): ClientAppSession? {
    if (isNotIntercepted()) {
      return graphicsAdapter?.connection?.session
    }
    return null
  }

  /**
   * Applies a visibility value coming from the model; setVisible skips writing model.visible while
   * the lock is held, so this change is not sent back. A nested call made during the lock returns
   * without doing anything.
   */
  private fun receiveVisibilityChange(v: Boolean) {
    if (reenterLock) {
      return
    }
    else {
      reenterLock = true
    }
    try {
      window.isVisible = v
      // An unbound adapter has nothing to paint into, so only a bound window that becomes visible
      // is repainted.
      if (v && isBound()) {
        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Hook for subclasses: the return value tells receiveEvent whether a key event went unprocessed.
   * The default runs the action and reports false, so nothing is ever reported back.
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    action()
    return false
  }

  private fun receiveEvent(event: LxEvent) {
    val session = getSession()

    // A missing session means the adapter is unbound or the guard is on; the event is logged as an
    // error and dropped without dispatch.
    if (session == null) {
      val seed = 114332839292869L.toInt()
      logger.error(decryptString(809881530 + 179, 809881530 + 942, seed) + event +
                   decryptString(809881530 + 178, -809881530 - -13634, seed) + this)
      return
    }

    // Drag events are converted together with the last recorded press, so the dispatched drag can
    // be tied to the press that started it.
    val isDragSession = event is LxMouseEvent && event.type == LxMouseEventType.Dragged

    val drop = runWithKeyEventCatching {
      // Conversion and dispatch run under the session's client id, so code reached from the
      // dispatched AWT event sees that client as current.
      val dispatchedEvent = ClientId.withClientId(session.clientId) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, window, if (isDragSession) lastMousePressedEvent else null)
      }

      // Only presses are remembered; every later drag reuses that press until the next
      // MOUSE_PRESSED replaces it.
      when(dispatchedEvent?.id) {
        MouseEvent.MOUSE_PRESSED -> {
          lastMousePressedEvent = dispatchedEvent as MouseEvent
        }
      }
    }

    // Only key events are returned to the client through unprocessedKeyEvents; a dropped mouse
    // event is not reported back.
    if (drop && event is LxKeyEvent) {
      model.unprocessedKeyEvents.fire(event)
    }
  }

  private fun receivePosition(x: Int, y: Int) {
    // The client position is in content-pane coordinates and is converted into the window's frame:
    // for example, (100, 100) with the content pane at (8, 30) inside the window gives (108, 130).
    // That result is used as the new window location.
    val northWest = SwingUtilities.convertPoint(contentPane, x, y, window)
    // This check comes before the lock, so a showing window already at the target location returns
    // at once. A hidden window is always moved again.
    if (window.isShowing && window.location == northWest) return
    if (reenterLock) {
      return
    }
    else {
      reenterLock = true
    }
    try {
      window.setLocation(northWest)

      // For a showing window, COMPONENT_MOVED is dispatched through the IDE event queue so that
      // listeners hear about the move, and the window is then repainted at its new place.
      if (window.isShowing) {
        val event = ComponentEvent(window, ComponentEvent.COMPONENT_MOVED)
        IdeEventQueue.getInstance().dispatchEvent(event)
        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  protected open fun receiveSize(width: Int, height: Int) {
    val size = Dimension(width, height)

    // Zero or negative sizes and a size equal to the content pane's current size are ignored,
    // which also ends a size echo arriving back from the client.
    if (width <= 0 || height <= 0 || contentPane.size == size) return
    if (reenterLock) {
      return
    }
    else {
      reenterLock = true
    }
    try {
      // The preferred size is set on both the content pane and the window before pack, so pack
      // sizes the window from that requested size rather than from the children's own preferences.
      contentPane.preferredSize = size
      window.preferredSize = size
      contentPane.revalidate()
      window.pack()
      if (window.isVisible) {
        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * [sendPositionToClientIfNeeded] sends the on-screen position to the client via [LxPanel.position].
   * See [reenterLock].
   */
  fun sendPositionToClientIfNeeded() {
    if (reenterLock) return
    reenterLock = true
    try {
      // With the guard off, an unshown window sends nothing, because AWT cannot report the screen
      // location of a component that is not showing. With the guard on, the window itself is
      // measured. The early return inside try still passes through finally, so the lock is
      // released.
      val container: Container = if (isNotIntercepted()) {
        if (!window.isShowing) return
        contentPane
      }
      else {
        window
      }
      val positionXY = container.locationOnScreen.toLx()

      if (logger.isTraceEnabled) {
        val seed = 105955560132265L.toInt()
        logger.trace(decryptString(-1283044230 - -9352, 1283044230 + 19507, seed) + model.position.valueOrNull +
                     decryptString(-1283044230 - -9355, 1283044230 - 7279, seed) + positionXY +
                     decryptString(-1283044230 - -9354, -1283044230 - 6860, seed) + model.location)
      }
      if (paranoidLogger.isTraceEnabled)
        paranoidLogger.trace(Throwable())

      model.position.set(positionXY)
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * [sendSizeToClientIfNeeded] sends the size to the client via [LxPanel.preferredSize].
   * See [reenterLock].
   *
   * @param initialSize If non-null, this has to be assumed as current actual size
   *        (we can pass here size as invalidated or similar way based on some event, before actual update)
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    if (reenterLock) return
    reenterLock = true
    try {
      // Compares against the size last reported by the client (model.size), not the last
      // preferredSize sent. If no client size is known yet, the size always counts as changed. For
      // example, a client size of 800x600 against 800x600 sends nothing, while against 800x601 it
      // is sent.
      val dimensionFromClient = model.size.valueOrNull
      // A non-null initialSize takes precedence over the content pane's current size, so callers
      // can report a size before the component has been resized.
      val currentDimension = initialSize ?: contentPane.size
      val isDimensionChanged = dimensionFromClient?.run { width != currentDimension.width || height != currentDimension.height } ?: true
      if (!isDimensionChanged) return
      if (window.isShowing) {
        window.revalidate()
      }

      if (logger.isTraceEnabled) {
        val seed = 127570986264834L.toInt()
        logger.trace(decryptString(1867616430 + 1534, 1867616430 + 8737, seed) + model.preferredSize.valueOrNull +
                     decryptString(1867616430 + 1535, 1867616430 - 53, seed) + currentDimension.toLx() +
                     decryptString(1867616430 + 1540, -1867616430 - 10531, seed) + model.location)
      }
      if (paranoidLogger.isTraceEnabled) {
        paranoidLogger.trace(Throwable())
      }

      model.preferredSize.set(currentDimension.toLx())
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Extension point with an empty default.
   */
  open fun adjustWindowSizeIfNeeded() {}

  fun bindTo(connection: LuxHostConnection) {
    val seed = 16198457298350L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(2135654580 - 3736, 2135654580 - 10089, seed) + this +
                   decryptString(2135654580 - 3735, 2135654580 - 993, seed) + connection)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // A second bind is only logged as a warning; the existing adapter and connection stay in
    // place.
    if (isBound()) {
      logger.warn(decryptString(2135654580 - 3738, 2135654580 - 12552, seed))
      return
    }

    // Position and size are pushed to the model before the graphics adapter exists, so the client
    // receives the geometry before the first paint.
    if (window.isShowing) {
      sendPositionToClientIfNeeded()
      sendSizeToClientIfNeeded(window.size)
    }
    // The binding ends when either this adapter's lifetime or the connection's lifetime ends,
    // whichever comes first.
    val bindingLifetime = LifetimeDefinition(lifetime.intersect(connection.lifetime))
    // The first action runs only if the binding lifetime is still alive. The second runs on its
    // termination: it disposes the adapter and clears both fields, which makes isBound false
    // again.
    bindingLifetime.bracketIfAlive(
      {
        graphicsAdapter = connection.bindAdapter(bindingLifetime, this, model)
        LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(bindingLifetime, this)
      },
      {
        graphicsAdapter?.dispose()
        graphicsAdapter = null
        this.bindingLifetime = null
      })
    this.bindingLifetime = bindingLifetime
    // Called after the adapter is set, because setGraphicsConfiguration does nothing while
    // unbound; the repaint then sends a first frame.
    guessInitialGraphicsConfiguration()
    repaint()
  }

  fun unbind() {
    val seed = 71236815112614L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(487580400 - (-21283 and 0xFFFF), 487580400 - (-12421 and 0xFFFF), seed) + this)
    }
    // Unbinding an unbound adapter is only logged as a warning.
    if (!isBound()) {
      logger.warn(decryptString(487580400 - (-21280 and 0xFFFF), -487580400 - -(-16426 and 0xFFFF), seed))
      return
    }

    // Terminating the binding lifetime runs the termination action set up in bindTo, which
    // releases the adapter.
    bindingLifetime?.terminate()
  }

  /**
   * One-pixel RGB image in the window's current graphics configuration, used as the target
   * whenever no real back buffer or graphics is available.
   */
  private fun createMockBuffer(): BufferedImage =
    ImageUtil.createImage(getGraphicsConfiguration(), 1, 1, BufferedImage.TYPE_INT_RGB)

  fun getImageProxy(): Image = graphicsAdapter?.getBackBuffer() ?: createMockBuffer()

  fun getGraphicsConfiguration() = window.graphicsConfiguration

  fun getColorModel(): ColorModel = window.graphicsConfiguration.colorModel

  /**
   * With the guard on, or when unbound, callers get graphics on a fresh one-pixel image, so
   * whatever they draw is discarded.
   */
  fun getGraphics(): Graphics2D {
    val graphics = if (isNotIntercepted()) graphicsAdapter?.createGraphics() else null

    return graphics ?: createMockBuffer().createGraphics()
  }

  /**
   * Returns null both when the guard is on and when no adapter is bound.
   */
  fun getFontMetrics(font: Font): FontMetrics? {
    if (!isNotIntercepted()) return null
    return graphicsAdapter?.getFontMetrics(font)
  }

  fun setForeground(c: Color) {
    graphicsAdapter?.setColor(c)
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.setBackground(c)
  }

  fun setFont(f: Font) {
    graphicsAdapter?.setFont(f)
  }

  /**
   * With the guard on, the lifetime is left alive and only focus is restored. This method is also
   * the termination callback of that same lifetime.
   */
  fun dispose() {
    if (isNotIntercepted()) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-983287140 - 7632, 983287140 - 4415, 35552755999606L.toInt()) + this)
      }
      lifetime.terminate()
    }
    // if our window is a focused window we should request focus and locate it in another place
    restoreFocus()
  }

  /**
   * Moves focus away only if this window is the focus owner or the current focus owner lies inside
   * it; otherwise the focus state is left alone.
   */
  private fun restoreFocus() {
    val focusManager = IdeFocusManager.getGlobalInstance()

    if (!window.isFocusOwner) {
      val focusOwner = focusManager.focusOwner

      if (focusOwner == null || focusOwner.pathToRoot().none { it == window }) {
        return
      }
    }

    focusManager.requestDefaultFocus(false)
  }

  // To create correct graphics configuration we should have proper bounds,
  // so the window bounds are moved to its location on screen first.
  private fun guessInitialGraphicsConfiguration() {
    // getLocationOnScreen here returns window.location without converting it, so the bounds keep
    // the window's size and its location as stored.
    val bounds = window.bounds.apply { location = getLocationOnScreen() }
    val initialGc = IdeGraphicsEnvironment.getInstance().findGraphicsConfigurationFor(bounds)
    setGraphicsConfiguration(initialGc)
  }

  /**
   * Returns true only when bound, gc is non-null, gc is a LuxGraphicsConfiguration and gc differs
   * from the window's current one. Every other case changes nothing.
   */
  fun setGraphicsConfiguration(gc: GraphicsConfiguration?): Boolean {
    val adapter = graphicsAdapter ?: return false

    if (gc == null) return false

    // Only a changed remote graphics configuration is applied
    if (gc !is LuxGraphicsConfiguration || gc == window.graphicsConfiguration) return false

    if (logger.isTraceEnabled) {
      val seed = 105746035115228L.toInt()
      logger.trace(decryptString(-354675420 - -26172, 354675420 - 11479, seed) + this +
                   decryptString(-354675420 - -26173, -354675420 - -13498, seed) + gc)
    }
    if (paranoidLogger.isTraceEnabled)
      paranoidLogger.trace(Throwable())

    // The configuration is written into the window through AWTAccessor, and then the adapter
    // receives the same configuration, so both use one configuration for later drawing.
    AWTAccessor.getComponentAccessor().setGraphicsConfiguration(window, gc)

    adapter.setGraphicsConfiguration(gc)

    // window.repaint schedules an ordinary Swing repaint if the window is visible, while the
    // adapter's repaint paints into the adapter at once.
    if (window.isVisible) {
      window.repaint()
    }

    repaint()

    return true
  }

  fun setVisible(v: Boolean) {
    // Binding is tried before showing, so that a window being shown can already have an adapter to
    // paint into.
    if (v && !isBound()) {
      LuxHostService.getInstance().bindIfPossible(this)
    }

    // Returns only when both the window and the model already have the requested value; a model
    // that was never set counts as false.
    if (window.isVisible == v && model.visible.valueOrDefault(false) == v) {
      return
    }

    if (logger.isTraceEnabled) {
      val seed = 108182912121630L.toInt()
      logger.trace(decryptString(1275835380 + (-28500 and 0xFFFF), -1275835380 - 28518, seed) + model.visible.valueOrNull +
                   decryptString(1275835380 + (-28483 and 0xFFFF), 1275835380 + (-29071 and 0xFFFF), seed) + v +
                   decryptString(1275835380 + (-28486 and 0xFFFF), -1275835380 + -(-18471 and 0xFFFF), seed) + model.location)
    }
    if (paranoidLogger.isTraceEnabled)
      paranoidLogger.trace(Throwable())

    window.isVisible = v
    // While the lock is held, for example during receiveVisibilityChange, only the window changes
    // and the model is not written back.
    if (!reenterLock) {
      reenterLock = true
      try {
        model.visible.set(v)
      }
      finally {
        reenterLock = false
      }
    }
    if (v) {
      repaint()
    }
  }

  /**
   * Focus on the lightweightChild is reported as successful without delivering anything if it
   * already owns focus; otherwise delivery is handed to the IDE focus peer together with this
   * window.
   */
  fun requestFocus(
    lightweightChild: Component,
    temporary: Boolean,
    focusedWindowChangeAllowed: Boolean,
    time: Long,
    cause: FocusEvent.Cause,
  ): Boolean {
    val current = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
    if (current == lightweightChild) return true
    return IdeKeyboardFocusManagerPeer.deliverFocus(current, lightweightChild, window, temporary, focusedWindowChangeAllowed, time, cause)
  }

  fun flush() {
    graphicsAdapter?.flush()
  }

  /**
   * [repaint] collects the draw operations of the window into graphicsAdapter by calling [paint]
   * and then calls [flush] to send them to the client.
   */
  fun repaint() {
    // Skipped during layout, since notifyLayoutFinish repaints afterwards, and also skipped while
    // unbound.
    if (isInLayout) return
    if (!isBound()) return
    // Paints the whole window synchronously into fresh adapter graphics, then flushes the
    // collected operations to the client.
    paint(graphicsAdapter?.createGraphics())
    graphicsAdapter?.flush()
  }

  fun updateCursor() {
    // Uses the cursor of the component under the mouse, or the default cursor when there is none,
    // and sends it to the client.
    val cursor: Cursor = IdeMouseInfoPeer.getComponentUnderCursor()?.cursor ?: Cursor.getDefaultCursor()
    model.cursor.set(cursor.toLx())
  }

  fun paint(g: Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  fun getLocationOnScreen() = window.location

  /**
   * Reports the window's current size as its minimum size.
   */
  fun getMinimumSize() = window.size

  fun notifyLayoutStarts() {
    isInLayout = true
  }

  fun notifyLayoutFinish() {
    isInLayout = false
    // Queued actions run before the window is repainted, so the repaint reflects their effects.
    afterLayoutActions.forEach { it() }
    afterLayoutActions.clear()
    if (window.isVisible) {
      // Repainting is postponed by [isInLayout], but after layout we need
      // to repaint anyway (at least in some cases).
      window.repaint()
    }
  }

  /**
   * Runs the action immediately outside layout; during layout it is deferred until
   * notifyLayoutFinish.
   */
  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    if (isInLayout) {
      afterLayoutActions.add(runnable)
    }
    else {
      runnable()
    }
  }

  fun addLocalComponent(lifetime: Lifetime, localComponentModel : LxLocalComponent) : LxLocalComponentId {
    // The counter belongs to the companion and is shared by all adapters, so ids handed out by
    // different adapters do not repeat.
    val id = LxLocalComponentId(localComponentCounter++)
    model.localComponents.addUnique(lifetime, id, localComponentModel)

    if (logger.isTraceEnabled) {
      val seed = 75746814524693L.toInt()
      logger.trace(decryptString(771215880 + (-20343 and 0xFFFF), 771215880 + (-17615 and 0xFFFF), seed) + localComponentModel::class.java.name +
                   decryptString(771215880 + (-20344 and 0xFFFF), -771346950 - -(-3897 and 0xFFFF), seed) + id +
                   decryptString(771215880 + (-20320 and 0xFFFF), 771215880 + (-8689 and 0xFFFF), seed) + this)
    }

    return id
  }

  // Prevents bouncing of position, size and visibility changes between client and server
  var reenterLock = false

  /**
   * The last dispatched press, reused when later drags are converted.
   */
  private var lastMousePressedEvent: MouseEvent? = null

  init {
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(512090490 - (-5212 and 0xFFFF), -511959420 + -(-9426 and 0xFFFF), 122965425687152L.toInt()) + this)
    }
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // Ending the lifetime for any reason runs dispose, which also restores focus.
    lifetime.onTermination { dispose() }

    // Every subscription below is tied to this adapter's lifetime, so all of them stop together
    // when it ends.
    model.position.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val seed = 118075133793053L.toInt()
        logger.trace(decryptString(-2107081320 - 4359, -2107081320 - 15716, seed) + it +
                     decryptString(-2107081320 - 4331, 2107081320 + 14792, seed) + model.location)
      }
      receivePosition(it.x.toInt(), it.y.toInt())
    }
    model.size.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val seed = 63821934066L.toInt()
        logger.trace(decryptString(-602659860 - -(-4464 and 0xFFFF), 602528790 + (-2879 and 0xFFFF), seed) + it +
                     decryptString(-602659860 - -(-4522 and 0xFFFF), 602528790 + (-6455 and 0xFFFF), seed) + model.location)
      }
      receiveSize(it.width, it.height)
    }
    model.events.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val seed = 136704466312702L.toInt()
        logger.trace(decryptString(-47709480 + -(-8089 and 0xFFFF), -47709480 + -(-4560 and 0xFFFF), seed) + it +
                     decryptString(-47709480 + -(-8054 and 0xFFFF), 47709480 + (-2645 and 0xFFFF), seed) + model.location)
      }
      receiveEvent(it)
    }
    model.visible.advise(lifetime) {
      if (logger.isTraceEnabled) {
        val seed = 40400632550731L.toInt()
        logger.trace(decryptString(-2124775770 - 5067, -2124775770 - 12196, seed) + it +
                     decryptString(-2124775770 - 5035, 2124775770 + 14604, seed) + model.location)
      }
      receiveVisibilityChange(it)
    }
    // Client configurations are converted by fromModel and go through the same checks as local
    // calls, so an unchanged configuration is ignored.
    model.graphicsConfiguration.advise(lifetime) { setGraphicsConfiguration(fromModel(it)) }

    // Lets the client request a repaint; that repaint is still skipped during layout or while
    // unbound.
    model.forceRepaint.set { _ ->
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1872203880 + -(-26001 and 0xFFFF), -1872203880 + -(-30586 and 0xFFFF), 111396694502075L.toInt()))
      }
      repaint()
    }

    trackInputLocation()
  }

  /**
   * Passes each component that gains focus in this window to a new IdeInputMethod, and null when
   * focus leaves or the lifetime ends.
   */
  private fun trackInputLocation() {
    trackFocusedComponentInWindow(window = window, lifetime = lifetime) { component: Component? ->
      IdeInputMethod().updateInput(component = component)
    }
  }

  /**
   * Reports each new focus owner in [window], or `null` for none, to [listener] while [lifetime] is alive, and `null` on termination.
   */
  private fun trackFocusedComponentInWindow(
    window: Window,
    lifetime: Lifetime,
    listener: Consumer<Component?>,
  ) {
    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()

    val kfmListener: PropertyChangeListener = object : PropertyChangeListener {
      override fun propertyChange(evt: PropertyChangeEvent) {
        // A null new owner, meaning focus left everything, is passed through as well; a non-null
        // owner is reported only if it lies inside the given window.
        val component = evt.newValue as? Component
        if (component == null || SwingUtilities.isDescendingFrom(component, window)) listener.accept(component)
      }
    }

    // The listener is added only if the lifetime is alive. On termination it is removed and a
    // final null is reported, so the consumer never keeps a stale component.
    lifetime.bracketIfAlive({ focusManager.addPropertyChangeListener("focusOwner", kfmListener) }, {
      focusManager.removePropertyChangeListener("focusOwner", kfmListener)
      listener.accept(null)
    })
  }

  override fun toString(): String {
    val seed = 130752693470435L.toInt()
    // Output is the class name, a bound or unbound marker, the luxId and the window's class name.
    val bindingState = if (isBound()) decryptString(1004127270 - 18626, 1004127270 - (-21965 and 0xFFFF), seed)
                       else decryptString(1004127270 - 18619, 1004127270 - 31122, seed)
    return javaClass.simpleName + bindingState + decryptString(1004127270 - 18620, 1004127270 - (-29255 and 0xFFFF), seed) + luxId +
           decryptString(1004127270 - 18621, -1004127270 - -32257, seed) + window.javaClass.simpleName
  }

  /**
   * Returns zero while unbound.
   */
  fun drawOperationsCollected() : Int {
    return graphicsAdapter?.drawOperationsCollected() ?: 0
  }

  /**
   * Returns null while unbound; otherwise it returns whatever the adapter's clear returns.
   */
  fun clearDrawOperations(): Unit? {
    return graphicsAdapter?.clear()
  }

  companion object {
    private var localComponentCounter = 0

    /**
     * Companion state shared by every adapter: while true, getSession, getGraphics, getFontMetrics
     * and dispose all take their guarded paths.
     */
    private var interceptGuard: Boolean = false

    /**
     * Two parallel tables of 52 slots: the first holds the unpacked entries, and the second caches
     * each result of decryptString by the same index.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      setInterceptGuard(false)
      val strings = arrayOfNulls<String>(52)
      // The second call starts at the count returned by the first, so its entries are appended
      // after the earlier ones.
      val count = unpackStrings("", 55, strings, 0)
      unpackStrings("", 23, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(52)
    }

    @JvmStatic
    fun setInterceptGuard(flag : Boolean) {
      interceptGuard = flag
    }

    @JvmStatic
    fun isInterceptGuard() : Boolean {
      return interceptGuard
    }

    @JvmStatic
    fun isNotIntercepted(): Boolean {
      return !isInterceptGuard()
    }

    // Splits the packed data into chunks (the first one is 13 chars, each next one is prefixed by its length) and unmasks them
    private fun unpackStrings(data: String, key: Int, target: Array<String?>, start: Int): Int {
      // Returns the next free index after the last chunk it stored, so a caller can continue
      // filling target from there.
      var count = start
      var chunkLength = 13
      var position = -1
      while (true) {
        if (data.isEmpty()) return count
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with key XOR a mask that cycles by its position within the
          // chunk modulo 7, so the mask sequence starts again for every chunk.
          val mask = when (j % 7) {
            0 -> 15
            1 -> 7
            2 -> 99
            3 -> 82
            4 -> 105
            5 -> 72
            else -> 15
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        position += chunkLength
        if (position >= data.length) return count
        // After a chunk, the character at the current position gives the length of the next chunk,
        // and the loop's increment steps past that length character.
        chunkLength = data[position].code
      }
    }

    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // The table index is the low 16 bits of id XOR seed XOR 0x7fa0, so the same id with the same
      // seed always reaches the same slot and its cached result.
      val index = (id xor seed xor 0x7fa0) and 0xffff
      decryptedStrings[index]?.let { return it }
      // An index with no table entry yields the index itself as text, padded to at least three
      // digits, for example 7 becomes "007"; that text is not cached.
      val chars = (encryptedStrings.getOrNull(index) ?: return index.toString().padStart(3, '0')).toCharArray()
      // The starting shift is chosen by the low byte of the entry's first character, and every
      // value not listed maps to the else branch.
      val shift = when (chars[0].code and 0xff) {
        0 -> 202; 1 -> 44; 2 -> 91; 3 -> 47; 4 -> 67; 5 -> 222; 6 -> 75; 7 -> 230
        8 -> 10; 9 -> 176; 10 -> 31; 11 -> 155; 12 -> 48; 13 -> 247; 14 -> 195; 15 -> 236
        16 -> 58; 17 -> 84; 18 -> 150; 19 -> 83; 20 -> 153; 21 -> 46; 22 -> 206; 23 -> 104
        24 -> 189; 25 -> 59; 26 -> 166; 27 -> 123; 28 -> 18; 29 -> 28; 30 -> 233; 31 -> 185
        32 -> 179; 33 -> 117; 34 -> 77; 35 -> 45; 36 -> 113; 37 -> 152; 38 -> 78; 39 -> 98
        40 -> 16; 41 -> 255; 42 -> 24; 43 -> 97; 44 -> 33; 45 -> 141; 46 -> 250; 47 -> 20
        48 -> 199; 49 -> 120; 50 -> 51; 51 -> 56; 52 -> 219; 53 -> 226; 54 -> 131; 55 -> 164
        56 -> 34; 57 -> 73; 58 -> 64; 59 -> 168; 60 -> 52; 61 -> 241; 62 -> 165; 63 -> 118
        64 -> 103; 65 -> 161; 66 -> 191; 67 -> 96; 68 -> 90; 69 -> 187; 70 -> 128; 71 -> 5
        72 -> 182; 73 -> 220; 74 -> 17; 75 -> 239; 76 -> 215; 77 -> 154; 78 -> 214; 79 -> 158
        80 -> 121; 81 -> 63; 82 -> 192; 83 -> 23; 84 -> 209; 85 -> 140; 86 -> 167; 87 -> 15
        88 -> 181; 89 -> 137; 90 -> 107; 91 -> 224; 92 -> 136; 93 -> 212; 94 -> 146; 95 -> 200
        96 -> 205; 97 -> 145; 98 -> 13; 99 -> 41; 100 -> 102; 101 -> 133; 102 -> 26; 103 -> 203
        104 -> 112; 105 -> 80; 106 -> 160; 107 -> 49; 108 -> 227; 109 -> 244; 110 -> 237; 111 -> 208
        112 -> 79; 113 -> 124; 114 -> 172; 115 -> 119; 116 -> 14; 117 -> 242; 118 -> 125; 119 -> 38
        120 -> 106; 121 -> 254; 122 -> 139; 123 -> 71; 124 -> 229; 125 -> 110; 126 -> 109; 127 -> 132
        128 -> 253; 129 -> 183; 130 -> 81; 131 -> 30; 132 -> 105; 133 -> 0; 134 -> 234; 135 -> 170
        136 -> 144; 137 -> 162; 138 -> 99; 139 -> 216; 140 -> 148; 141 -> 194; 142 -> 36; 143 -> 218
        144 -> 89; 145 -> 193; 146 -> 251; 147 -> 12; 148 -> 40; 149 -> 3; 150 -> 188; 151 -> 39
        152 -> 180; 153 -> 173; 154 -> 169; 155 -> 163; 156 -> 134; 157 -> 65; 158 -> 50; 159 -> 127
        160 -> 138; 161 -> 142; 162 -> 87; 163 -> 240; 164 -> 115; 165 -> 147; 166 -> 198; 167 -> 94
        168 -> 235; 169 -> 88; 170 -> 114; 171 -> 74; 172 -> 143; 173 -> 55; 174 -> 69; 175 -> 85
        176 -> 178; 177 -> 86; 178 -> 196; 179 -> 61; 180 -> 100; 181 -> 68; 182 -> 19; 183 -> 217
        184 -> 151; 185 -> 93; 186 -> 43; 187 -> 11; 188 -> 82; 189 -> 175; 190 -> 245; 191 -> 249
        192 -> 32; 193 -> 6; 194 -> 223; 195 -> 2; 196 -> 156; 197 -> 157; 198 -> 126; 199 -> 7
        200 -> 25; 201 -> 197; 202 -> 70; 203 -> 54; 204 -> 21; 205 -> 210; 206 -> 252; 207 -> 221
        208 -> 95; 209 -> 171; 210 -> 101; 211 -> 108; 212 -> 76; 213 -> 1; 214 -> 129; 215 -> 232
        216 -> 228; 217 -> 204; 218 -> 22; 219 -> 246; 220 -> 174; 221 -> 135; 222 -> 72; 223 -> 122
        224 -> 60; 225 -> 213; 226 -> 231; 227 -> 9; 228 -> 42; 229 -> 35; 230 -> 184; 231 -> 111
        232 -> 62; 233 -> 248; 234 -> 53; 235 -> 66; 236 -> 177; 237 -> 201; 238 -> 243; 239 -> 8
        240 -> 4; 241 -> 186; 242 -> 149; 243 -> 130; 244 -> 159; 245 -> 211; 246 -> 27; 247 -> 29
        248 -> 190; 249 -> 116; 250 -> 225; 251 -> 57; 252 -> 37; 253 -> 238; 254 -> 207
        else -> 92
      }
      val mixed = key xor seed
      // Two running keys come from the low byte and the second byte of key XOR seed, each reduced
      // by the shift with wraparound. For example, 10 - 202 = -192, plus 256 gives 64.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Even and odd positions use separate keys. After each character, its key is rotated
          // right by 3 within eight bits and XORed with the decoded character; for example, 9
          // rotated becomes 33 before that XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls for the same index skip decoding and
      // return the stored string.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
