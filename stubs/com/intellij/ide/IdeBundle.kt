// Stand-in for the IDE's message bundle (the host is not available here): a key answers itself, with its parameters.
package com.intellij.ide

object IdeBundle {
  fun message(key: String, vararg params: Any): String = if (params.isEmpty()) key else "$key ${params.joinToString()}"
}
