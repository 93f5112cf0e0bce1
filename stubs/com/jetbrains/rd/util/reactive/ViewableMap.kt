// Stand-in for the rd framework's observable map (the real framework is not available here): advisers hear of
// every entry put or removed until their lifetime ends; an entity in the map is bound to the protocol.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

interface IMutableViewableMap<K : Any, V : Any> : Map<K, V>, ISource<IMutableViewableMap.Event<K, V>> {
  class Event<K, V>(val key: K, val oldValue: V?, val newValue: V?)

  operator fun set(key: K, value: V)

  fun remove(key: K): V?
}

class ViewableMap<K : Any, V : Any> private constructor(private val storage: ConcurrentHashMap<K, V>) :
  IMutableViewableMap<K, V>, Map<K, V> by storage {
  constructor() : this(ConcurrentHashMap())

  private val changes = Signal<IMutableViewableMap.Event<K, V>>()

  override fun set(key: K, value: V) {
    val old = storage.put(key, value)
    RdBindableBase.setBound(old, false)
    RdBindableBase.setBound(value, true)
    if (old != value) changes.fire(IMutableViewableMap.Event(key, old, value))
  }

  override fun remove(key: K): V? = storage.remove(key)?.also {
    RdBindableBase.setBound(it, false)
    changes.fire(IMutableViewableMap.Event(key, it, null))
  }

  override fun advise(lifetime: Lifetime, handler: (IMutableViewableMap.Event<K, V>) -> Unit) = changes.advise(lifetime, handler)

  override fun toString() = storage.toString()
}
