// Stand-in for the rd framework's lifetimes (the real framework is not available here): a lifetime runs its
// termination actions in reverse order once, when it or its parent ends.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime protected constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  internal var alive = true

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (alive) {
        actions += action
        return
      }
    }
    action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  protected fun terminateActions(): Boolean {
    val toRun = synchronized(actions) {
      if (!alive) return false
      alive = false
      actions.toList().also { actions.clear() }
    }
    toRun.asReversed().forEach { it() }
    return true
  }

  companion object {
    val Eternal: Lifetime = object : Lifetime() {}
  }
}

class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    parent.onTermination { terminate() }
  }

  val lifetime: Lifetime get() = this

  fun terminate(): Boolean = terminateActions()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive

/** A lifetime that ends when this one or [other] ends. */
fun Lifetime.intersect(other: Lifetime): LifetimeDefinition = LifetimeDefinition(this).also { other.onTermination { it.terminate() } }
