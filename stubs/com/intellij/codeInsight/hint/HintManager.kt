// Stand-in for the IDE's hint manager (the host is not available here): it shows no hints, so none are left to hide.
package com.intellij.codeInsight.hint

class HintManager private constructor() {
  fun hideAllHints() = Unit

  companion object {
    private val instance = HintManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
