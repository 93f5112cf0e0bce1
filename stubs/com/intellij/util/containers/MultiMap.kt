// Stand-in for the IDE platform's multi-valued map (the host's is not available here). Its value collections
// may be changed while they are iterated.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K, V> {
  private val map = LinkedHashMap<K, MutableCollection<V>>()

  fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { CopyOnWriteArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    return map[key]?.remove(value) ?: false
  }

  fun entrySet(): Set<Map.Entry<K, Collection<V>>> = map.entries
}
