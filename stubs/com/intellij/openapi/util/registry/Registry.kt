// Stand-in for the IDE's registry (the host is not available here): each key answers what the host set, else its
// system property, else its default (false, "").
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun `is`(key: String): Boolean = stringValue(key).toBoolean()

  @JvmStatic
  fun stringValue(key: String): String = values[key] ?: System.getProperty(key) ?: ""

  /** The host's side: sets a key. */
  fun setValue(key: String, value: String) {
    values[key] = value
  }
}
