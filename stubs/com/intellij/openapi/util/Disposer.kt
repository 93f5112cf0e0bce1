// Stand-in for the IDE's disposal tree (the host is not available here): disposing a parent disposes its children.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.WeakHashMap

object Disposer {
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() = Unit
  }

  /**
   * A parent that is already disposed is accepted here and its child is never disposed, while the
   * IDE's Disposer throws instead.
   */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) = synchronized(this) { children.getOrPut(parent) { ArrayList() } += child }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) { if (!disposed.add(disposable)) return; children.remove(disposable).orEmpty() }
    toDispose.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
