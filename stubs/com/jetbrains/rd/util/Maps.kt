// Stand-in for the rd framework's map helpers (the real framework is not available here).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/** Puts a new entry while [lifetime] lives; the key must not be there yet. */
fun <K : Any, V : Any> IMutableViewableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(key !in this) { "$key is already in the map" }
  lifetime.bracketIfAlive({ this[key] = value }) { remove(key) }
}
