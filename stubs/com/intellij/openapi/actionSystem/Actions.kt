// Stand-in for the IDE's actions and action groups (the host is not available here).
package com.intellij.openapi.actionSystem

class Presentation(var text: String? = null) {
  var description: String? = null
  var isEnabled = true
  var isVisible = true

  fun clone() = Presentation(text).also { it.description = description; it.isEnabled = isEnabled; it.isVisible = isVisible }
}

/** An action's update or run: its presentation, where it shows, and the data of that moment. */
class AnActionEvent(val presentation: Presentation, val dataContext: DataContext, val place: String) {
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

abstract class AnAction(text: String? = null) {
  /** The keyboard shortcuts of this action. */
  var shortcutSet: ShortcutSet? = null

  val templatePresentation = Presentation(text)

  /** Sets the event's presentation from the event's data. */
  open fun update(e: AnActionEvent) {}
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  open fun getChildren(e: AnActionEvent?): Array<AnAction> = emptyArray()

  /** The order in which the group's visible children show. */
  open fun postProcessVisibleChildren(visibleChildren: List<AnAction>): List<AnAction> = visibleChildren
}

open class DefaultActionGroup(text: String? = null) : ActionGroup(text) {
  private val actions = ArrayList<AnAction>()

  val childActions: List<AnAction> get() = actions

  override fun getChildren(e: AnActionEvent?) = actions.toTypedArray()

  fun removeAll() = actions.clear()

  fun addAll(vararg added: AnAction?) {
    actions += added.filterNotNull()
  }
}
