package com.jetbrains.rdserver.lux.util

import java.awt.Component
import java.awt.Window
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.SwingUtilities

/** The backend windows whose pixels go to a client (Lux), while they are bound to it. */
internal val directTransferWindows: MutableSet<Window> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

/** True when [component] reaches the client through its window's pixels (Lux) rather than as Be controls. */
fun isUnderDirectTransfer(component: Component): Boolean =
  (component as? Window ?: SwingUtilities.getWindowAncestor(component)) in directTransferWindows
