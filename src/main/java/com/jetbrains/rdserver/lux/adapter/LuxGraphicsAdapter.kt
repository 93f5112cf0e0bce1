package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.image.BufferedImage
import java.util.Collections

/**
 * One bound window's painting for its client: graphics that draw into a back buffer and record each draw operation;
 * [flush] sends the recorded operations to the client's [model] in one batch.
 */
class LuxGraphicsAdapter(val connection: LuxHostConnection?, private val adapter: LuxComponentAdapter, private val model: LxPanel) {
  private val operations: MutableList<String> = Collections.synchronizedList(ArrayList())
  private var backBuffer: BufferedImage? = null
  private var color: Color? = null
  private var background: Color? = null
  private var font: Font? = null
  private var graphicsConfiguration: GraphicsConfiguration? = null
  private val alarm = LuxFlushAwareAlarm(adapter)

  /** The window's picture, as large as the window. */
  fun getBackBuffer(): Image? {
    val size = adapter.window.size
    val buffer = backBuffer
    if (buffer != null && buffer.width == size.width && buffer.height == size.height) return buffer
    if (size.width <= 0 || size.height <= 0) return null
    return BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB).also { backBuffer = it }
  }

  fun createGraphics(): Graphics2D? {
    val graphics = (getBackBuffer() as? BufferedImage)?.createGraphics() ?: return null
    color?.let { graphics.color = it }
    background?.let { graphics.background = it }
    font?.let { graphics.font = it }
    return RecordingGraphics(graphics, operations)
  }

  fun getFontMetrics(font: Font): FontMetrics? = createGraphics()?.run { getFontMetrics(font).also { dispose() } }

  fun setColor(color: Color) {
    this.color = color
  }

  fun setBackground(color: Color) {
    background = color
  }

  fun setFont(font: Font) {
    this.font = font
  }

  fun setGraphicsConfiguration(configuration: GraphicsConfiguration) {
    graphicsConfiguration = configuration
  }

  /** Sends the operations recorded since the last flush to the client. */
  fun flush() {
    val batch = synchronized(operations) { operations.toList().also { operations.clear() } }
    alarm.notifyFlush()
    if (batch.isNotEmpty()) model.drawOperations.fire(batch)
  }

  fun drawOperationsCollected(): Int = operations.size

  fun clear() = operations.clear()

  fun dispose() {
    Disposer.dispose(alarm)
    operations.clear()
  }
}
