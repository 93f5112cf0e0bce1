// Stand-in for the IDE's registry (the host is not available here): each key answers its default (false, "")
// unless the host set it.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun `is`(key: String): Boolean = values[key].toBoolean()

  @JvmStatic
  fun stringValue(key: String): String = values[key] ?: ""

  /** The host's side: sets a key. */
  fun setValue(key: String, value: String) {
    values[key] = value
  }
}
