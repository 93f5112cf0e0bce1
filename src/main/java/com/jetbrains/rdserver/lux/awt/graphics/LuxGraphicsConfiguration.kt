package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel

/** A client's screen, as the backend's windows on it see it: its bounds and scale, in the local colour model. */
data class LuxGraphicsConfiguration(private val screenBounds: Rectangle, val scale: Double) : GraphicsConfiguration() {
  private val local get() = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration

  override fun getDevice(): GraphicsDevice = local.device

  override fun getColorModel(): ColorModel = local.colorModel

  override fun getColorModel(transparency: Int): ColorModel = local.getColorModel(transparency)

  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)

  override fun getNormalizingTransform(): AffineTransform = AffineTransform()

  override fun getBounds() = Rectangle(screenBounds)
}
