// Stand-in for the IDE's Alt+Enter list at a caret (the host is not available here): the entries, by kind.
package com.intellij.codeInsight.intention.impl

import com.intellij.openapi.util.Iconable
import javax.swing.Icon

class CachedIntentions(
  val errorFixes: Set<IntentionActionWithTextCaching> = emptySet(),
  val inspectionFixes: Set<IntentionActionWithTextCaching> = emptySet(),
  val intentions: Set<IntentionActionWithTextCaching> = emptySet(),
  val gutters: Set<IntentionActionWithTextCaching> = emptySet(),
  val notifications: Set<IntentionActionWithTextCaching> = emptySet(),
) {
  val allActions: List<IntentionActionWithTextCaching> get() = (errorFixes + inspectionFixes + intentions + gutters + notifications).toList()

  fun getIcon(item: IntentionActionWithTextCaching): Icon? = (item.action as? Iconable)?.getIcon(0)
}
