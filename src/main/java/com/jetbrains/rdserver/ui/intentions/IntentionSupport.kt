package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewInfo
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.application
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker
import java.util.concurrent.atomic.AtomicInteger

internal val LOG = logger<AltEnterMenu>()

/** Ids of the Alt+Enter items, unique among all menus. */
internal val idCounter = AtomicInteger()

/** A client's run of an intention action from its Alt+Enter menu. */
class IntentionActionFeelLuckyUiMarker private constructor(val timestamp: ActionTimestamp) : FeelLuckyUiMarker {
  companion object {
    fun createToken(action: IntentionAction) = IntentionActionFeelLuckyUiMarker(ActionTimestamp(action.text, System.currentTimeMillis()))
  }
}

/** The timestamps of the intention actions that the current thread runs for its client, or null when it runs none. */
fun AltEnterMenu.Companion.getActionTimestamps(): Array<ActionTimestamp>? =
  (BackendFeelLuckyUiHelper.getInstance(application.currentSession).currentMarker as? IntentionActionFeelLuckyUiMarker)?.let { arrayOf(it.timestamp) }

/** The client's form of a preview, or null when there is nothing to show. */
fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  is IntentionPreviewInfo.CustomDiff -> RdIntentionPreviewDiff(fileName, originalText, modifiedText)
  IntentionPreviewInfo.EMPTY -> null
}

/** Decides which intention actions a client's session gets; the host asks each registered filter. */
interface BackendIntentionActionFilter {
  fun acceptNotificationAction(action: IntentionAction, session: ClientProjectSession): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<BackendIntentionActionFilter>("com.jetbrains.rdserver.intentionActionFilter")
  }
}
