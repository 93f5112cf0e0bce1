/*
 * Wraps a Graphics2D so each drawing call both paints through to the wrapped graphics and appends
 * a text line, naming the call and its key arguments, to a shared list that LuxGraphicsAdapter
 * drains in flush. State changes such as colour, font, clip and transform pass straight through
 * unrecorded. Copies from create share the same list, so nested painting is captured too.
 */
package com.jetbrains.rdserver.lux.adapter

import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Paint
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator

/** Graphics that draw through [g] and add each draw operation, with its arguments, to [operations]. */
internal class RecordingGraphics(private val g: Graphics2D, private val operations: MutableList<String>) : Graphics2D() {
  /**
   * Records before drawing and returns the drawing's own result, such as drawImage's Boolean; the
   * entry stays even if the draw then throws.
   */
  private fun <T> record(name: String, vararg args: Any?, draw: () -> T): T {
    // Arguments are joined with ", ", so drawLine(0, 0, 10, 5) adds "drawLine(0, 0, 10, 5)"; int
    // arrays are written by content, e.g. "[1, 2, 3]", since their toString shows no values. Each
    // += is one add, and the list LuxGraphicsAdapter passes is synchronized.
    operations += args.joinToString(prefix = "$name(", postfix = ")") { if (it is IntArray) it.contentToString() else it.toString() }
    return draw()
  }

  /**
   * The copy wraps the wrapped graphics' own copy and the same list, so painting done on child
   * graphics is recorded as well; returning g.create() alone would bypass recording.
   */
  override fun create(): Graphics = RecordingGraphics(g.create() as Graphics2D, operations)
  /**
   * Only the wrapped graphics is released; recorded entries stay in the list.
   */
  override fun dispose() = g.dispose()

  /**
   * Shapes are recorded only by their bounding Rectangle, whose text gives x, y, width and height.
   */
  override fun draw(s: Shape) = record("draw", s.bounds) { g.draw(s) }
  override fun fill(s: Shape) = record("fill", s.bounds) { g.fill(s) }
  /**
   * Image transforms are recorded by the AffineTransform; image pixels are never part of an entry.
   */
  override fun drawImage(img: Image, xform: AffineTransform, obs: ImageObserver?) = record("drawImage", xform) { g.drawImage(img, xform, obs) }
  /**
   * The filter op is not recorded, only the position.
   */
  override fun drawImage(img: BufferedImage, op: BufferedImageOp?, x: Int, y: Int) = record("drawImage", x, y) { g.drawImage(img, op, x, y) }
  override fun drawRenderedImage(img: RenderedImage, xform: AffineTransform) = record("drawRenderedImage", xform) { g.drawRenderedImage(img, xform) }
  override fun drawRenderableImage(img: RenderableImage, xform: AffineTransform) = record("drawRenderableImage", xform) { g.drawRenderableImage(img, xform) }
  /**
   * Plain strings are recorded with their text; the attributed and glyph forms below record only
   * the position.
   */
  override fun drawString(str: String, x: Int, y: Int) = record("drawString", str, x, y) { g.drawString(str, x, y) }
  override fun drawString(str: String, x: Float, y: Float) = record("drawString", str, x, y) { g.drawString(str, x, y) }
  override fun drawString(iterator: AttributedCharacterIterator, x: Int, y: Int) = record("drawString", x, y) { g.drawString(iterator, x, y) }
  override fun drawString(iterator: AttributedCharacterIterator, x: Float, y: Float) = record("drawString", x, y) { g.drawString(iterator, x, y) }
  override fun drawGlyphVector(glyphs: GlyphVector, x: Float, y: Float) = record("drawGlyphVector", x, y) { g.drawGlyphVector(glyphs, x, y) }
  /**
   * All six arguments, including the shift dx, dy, are recorded.
   */
  override fun copyArea(x: Int, y: Int, width: Int, height: Int, dx: Int, dy: Int) = record("copyArea", x, y, width, height, dx, dy) { g.copyArea(x, y, width, height, dx, dy) }
  override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) = record("drawLine", x1, y1, x2, y2) { g.drawLine(x1, y1, x2, y2) }
  override fun fillRect(x: Int, y: Int, width: Int, height: Int) = record("fillRect", x, y, width, height) { g.fillRect(x, y, width, height) }
  override fun clearRect(x: Int, y: Int, width: Int, height: Int) = record("clearRect", x, y, width, height) { g.clearRect(x, y, width, height) }
  override fun drawRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    record("drawRoundRect", x, y, width, height, arcWidth, arcHeight) { g.drawRoundRect(x, y, width, height, arcWidth, arcHeight) }
  override fun fillRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    record("fillRoundRect", x, y, width, height, arcWidth, arcHeight) { g.fillRoundRect(x, y, width, height, arcWidth, arcHeight) }
  override fun drawOval(x: Int, y: Int, width: Int, height: Int) = record("drawOval", x, y, width, height) { g.drawOval(x, y, width, height) }
  override fun fillOval(x: Int, y: Int, width: Int, height: Int) = record("fillOval", x, y, width, height) { g.fillOval(x, y, width, height) }
  override fun drawArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
    record("drawArc", x, y, width, height, startAngle, arcAngle) { g.drawArc(x, y, width, height, startAngle, arcAngle) }
  override fun fillArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
    record("fillArc", x, y, width, height, startAngle, arcAngle) { g.fillArc(x, y, width, height, startAngle, arcAngle) }
  /**
   * nPoints is not recorded; the whole arrays are, even when nPoints uses fewer of their points.
   */
  override fun drawPolyline(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = record("drawPolyline", xPoints, yPoints) { g.drawPolyline(xPoints, yPoints, nPoints) }
  override fun drawPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = record("drawPolygon", xPoints, yPoints) { g.drawPolygon(xPoints, yPoints, nPoints) }
  override fun fillPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = record("fillPolygon", xPoints, yPoints) { g.fillPolygon(xPoints, yPoints, nPoints) }
  /**
   * Background colours and observers are never recorded; the sized variants add width and height.
   */
  override fun drawImage(img: Image, x: Int, y: Int, observer: ImageObserver?) = record("drawImage", x, y) { g.drawImage(img, x, y, observer) }
  override fun drawImage(img: Image, x: Int, y: Int, width: Int, height: Int, observer: ImageObserver?) =
    record("drawImage", x, y, width, height) { g.drawImage(img, x, y, width, height, observer) }
  override fun drawImage(img: Image, x: Int, y: Int, bgcolor: Color?, observer: ImageObserver?) = record("drawImage", x, y) { g.drawImage(img, x, y, bgcolor, observer) }
  override fun drawImage(img: Image, x: Int, y: Int, width: Int, height: Int, bgcolor: Color?, observer: ImageObserver?) =
    record("drawImage", x, y, width, height) { g.drawImage(img, x, y, width, height, bgcolor, observer) }
  /**
   * Only the destination corners are recorded; the source rectangle sx1 to sy2 is left out.
   */
  override fun drawImage(img: Image, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, observer: ImageObserver?) =
    record("drawImage", dx1, dy1, dx2, dy2) { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer) }
  override fun drawImage(img: Image, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, bgcolor: Color?, observer: ImageObserver?) =
    record("drawImage", dx1, dy1, dx2, dy2) { g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer) }

  /**
   * From here on calls change or read state on the wrapped graphics and add no entry, so the list
   * shows draws but not, say, a colour change between two fills.
   */
  override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean) = g.hit(rect, s, onStroke)
  override fun getDeviceConfiguration() = g.deviceConfiguration
  override fun setComposite(comp: Composite) { g.composite = comp }
  override fun setPaint(paint: Paint?) { g.paint = paint }
  override fun setStroke(s: Stroke) { g.stroke = s }
  /**
   * Rendering hints shape how the wrapped graphics paints, but hint changes do not appear in the
   * list.
   */
  override fun setRenderingHint(hintKey: RenderingHints.Key, hintValue: Any?) = g.setRenderingHint(hintKey, hintValue)
  override fun getRenderingHint(hintKey: RenderingHints.Key): Any? = g.getRenderingHint(hintKey)
  override fun setRenderingHints(hints: Map<*, *>) = g.setRenderingHints(hints)
  override fun addRenderingHints(hints: Map<*, *>) = g.addRenderingHints(hints)
  override fun getRenderingHints(): RenderingHints = g.renderingHints
  /**
   * Transforms apply to the wrapped graphics only; recorded coordinates are the ones the caller
   * passed, not device coordinates.
   */
  override fun translate(x: Int, y: Int) = g.translate(x, y)
  override fun translate(tx: Double, ty: Double) = g.translate(tx, ty)
  override fun rotate(theta: Double) = g.rotate(theta)
  override fun rotate(theta: Double, x: Double, y: Double) = g.rotate(theta, x, y)
  override fun scale(sx: Double, sy: Double) = g.scale(sx, sy)
  override fun shear(shx: Double, shy: Double) = g.shear(shx, shy)
  override fun transform(tx: AffineTransform) = g.transform(tx)
  override fun setTransform(tx: AffineTransform) { g.transform = tx }
  override fun getTransform(): AffineTransform = g.transform
  override fun getPaint(): Paint = g.paint
  override fun getComposite(): Composite = g.composite
  override fun setBackground(color: Color?) { g.background = color }
  override fun getBackground(): Color = g.background
  override fun getStroke(): Stroke = g.stroke
  /**
   * Clipping is likewise not recorded; a draw lying wholly outside the clip still adds its entry.
   */
  override fun clip(s: Shape?) = g.clip(s)
  override fun getFontRenderContext() = g.fontRenderContext
  override fun getColor(): Color = g.color
  override fun setColor(c: Color?) { g.color = c }
  override fun setPaintMode() = g.setPaintMode()
  override fun setXORMode(c1: Color) = g.setXORMode(c1)
  override fun getFont(): Font = g.font
  override fun setFont(font: Font?) { g.font = font }
  /**
   * Metrics for f are measured by the wrapped graphics and its rendering context.
   */
  override fun getFontMetrics(f: Font) = g.getFontMetrics(f)
  override fun getClipBounds(): Rectangle? = g.clipBounds
  override fun clipRect(x: Int, y: Int, width: Int, height: Int) = g.clipRect(x, y, width, height)
  override fun setClip(x: Int, y: Int, width: Int, height: Int) = g.setClip(x, y, width, height)
  override fun getClip(): Shape? = g.clip
  override fun setClip(clip: Shape?) { g.clip = clip }
}
