// Stand-in for the IDE's actions and action groups (the host is not available here).
package com.intellij.openapi.actionSystem

abstract class AnAction {
  /** The keyboard shortcuts of this action. */
  var shortcutSet: ShortcutSet? = null
}

abstract class ActionGroup : AnAction()

open class DefaultActionGroup : ActionGroup() {
  private val actions = ArrayList<AnAction>()

  val childActions: List<AnAction> get() = actions

  fun removeAll() = actions.clear()

  fun addAll(vararg added: AnAction?) {
    actions += added.filterNotNull()
  }
}
