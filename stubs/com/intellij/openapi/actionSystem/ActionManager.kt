// Stand-in for the IDE's action registry (the host is not available here): actions by id, as the host registers them.
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

class ActionManager private constructor() {
  private val ids = ConcurrentHashMap<AnAction, String>()
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    ids[action] = id
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = ids[action]

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
