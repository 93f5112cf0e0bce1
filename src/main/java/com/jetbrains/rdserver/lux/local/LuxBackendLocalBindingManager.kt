/*
 * Walks a window's components depth-first; each JComponent a registered binder accepts is bound,
 * its model added to the adapter, and the model's bounds kept in step with the host component for
 * the lifetime.
 */
package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Container
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities

/** Walks a bound window and hands the parts that a binder accepts to the client, each kept at its place. */
object LuxBackendLocalBindingManager {
  fun bindLocalComponentsIfNeeded(lifetime: LifetimeDefinition, adapter: LuxComponentAdapter) {
    val root = (adapter.window as? RootPaneContainer)?.contentPane ?: adapter.window
    bindTree(lifetime, root, root, adapter)
  }

  private fun bindTree(lifetime: LifetimeDefinition, container: Container, root: Container, adapter: LuxComponentAdapter) {
    for (child in container.components) {
      if (child !is JComponent) continue
      // Binders are asked in extension-list order; the first to accept wins and its subtree is not
      // walked.
      val binder = LuxBackendLocalBinder.EP_NAME.extensionList
        .firstOrNull { it.accept(child, adapter) == LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE }
      if (binder == null) {
        bindTree(lifetime, child, root, adapter)
        continue
      }
      // A null binding skips the component and, unlike a declined one, its children too.
      val info = binder.bind(lifetime, child, adapter) ?: continue
      adapter.addLocalComponent(lifetime, info.model)
      val host = info.hostComponent
      // Converts the host's bounds from its parent's coordinates to the root's: a host at (5, 5)
      // in a panel at (10, 20) in the root sends x 15, y 25.
      val sendBounds = {
        val bounds = SwingUtilities.convertRectangle(host.parent, host.bounds, root)
        info.model.bounds.set(LxRect(bounds.x, bounds.y, bounds.width, bounds.height))
      }
      // Sent once now, since the listener only reports later moves and resizes.
      sendBounds()
      val listener = object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) = sendBounds()
        override fun componentMoved(e: ComponentEvent) = sendBounds()
      }
      // The listener is added only while the lifetime is alive and removed when it ends.
      lifetime.bracketIfAlive({ host.addComponentListener(listener) }) { host.removeComponentListener(listener) }
    }
  }
}
