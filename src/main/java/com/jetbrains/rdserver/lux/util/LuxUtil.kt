package com.jetbrains.rdserver.lux.util

import com.jetbrains.rd.ide.model.LxGraphicsConfigurationModel
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import java.awt.Component
import java.awt.GraphicsConfiguration
import java.awt.Rectangle
import java.awt.Window
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.SwingUtilities

/** The backend windows whose pixels go to a client (Lux), while they are bound to it. */
internal val directTransferWindows: MutableSet<Window> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

/** True when [component] reaches the client through its window's pixels (Lux) rather than as Be controls. */
fun isUnderDirectTransfer(component: Component): Boolean =
  (component as? Window ?: SwingUtilities.getWindowAncestor(component)) in directTransferWindows

/** The backend's configuration for the client's screen [model]. */
fun fromModel(model: LxGraphicsConfigurationModel): GraphicsConfiguration? =
  model.bounds.run { LuxGraphicsConfiguration(Rectangle(x, y, width, height), model.scale) }
