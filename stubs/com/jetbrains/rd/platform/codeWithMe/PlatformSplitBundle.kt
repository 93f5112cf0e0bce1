// Stand-in for the remote-dev platform's message bundle (the platform is not available here): a key answers itself.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any): String = if (params.isEmpty()) key else "$key ${params.joinToString()}"
}
