// Stand-in for the rd UI library's per-client store of the Swing components behind the client's controls (the
// real library is not available here): a stored component gets a data id that its control carries.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage(@Suppress("unused") val session: ClientAppSession) {
  private val nextId = AtomicInteger()
  private val components = ConcurrentHashMap<Int, Component>()

  /** Keeps [component] behind [control] while [lifetime] lives. */
  fun storeComponent(component: Component, control: BeControl, lifetime: Lifetime) {
    val id = nextId.incrementAndGet()
    lifetime.bracketIfAlive({
      components[id] = component
      control.dataId.set(id)
    }) { components.remove(id) }
  }

  fun tryGetComponentByDataId(id: Int): Component? = components[id]

  companion object {
    fun getInstance(session: ClientAppSession): ConverterStorage = session.getService(ConverterStorage::class.java)

    /** The data id under which the client knows [component], or null. */
    fun getComponentId(component: Component, session: ClientAppSession): Any? =
      getInstance(session).components.entries.lastOrNull { it.value == component }?.key
  }
}
