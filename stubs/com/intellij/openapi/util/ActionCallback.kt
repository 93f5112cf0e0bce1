// Stand-in for the IDE's action callback (the host is not available here).
package com.intellij.openapi.util

class ActionCallback private constructor(val isDone: Boolean) {
  companion object {
    @JvmField
    val DONE = ActionCallback(true)
  }
}
