package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession

/** What a client's UI interaction came from; the UI that the backend opens during it goes to that client. */
interface FeelLuckyUiMarker

/** An interaction with the client's Be controls (a popup, a dialog). */
class BeControlsFeelLuckyUiMarker : FeelLuckyUiMarker

/**
 * Per client: the UI interaction that the current thread runs for the client, so that what opens during it (popups)
 * is sent to the client's Be controls, unless a block allows a plain component popup.
 */
class BackendFeelLuckyUiHelper(val session: ClientAppSession) {
  private val markers = ThreadLocal.withInitial { ArrayDeque<FeelLuckyUiMarker?>() }

  /** The marker of the interaction running now, or null when there is none or a component popup is allowed. */
  val currentMarker: FeelLuckyUiMarker? get() = markers.get().lastOrNull()

  /** Runs [action] as a UI interaction of the client marked by [marker]. */
  fun <R> executeWithUiInteractionMarker(marker: FeelLuckyUiMarker, action: () -> R): R = withMarker(marker, action)

  /** Runs [action] under [marker], or under the interaction that is already running. */
  fun tryExecuteWithUiInteractionMarker(marker: FeelLuckyUiMarker, action: () -> Unit) {
    if (currentMarker != null) action() else withMarker(marker, action)
  }

  /** Runs [action] with no interaction marker, so that it makes the platform's own component popup. */
  fun <R> allowComponentPopup(action: () -> R): R = withMarker(null, action)

  private fun <R> withMarker(marker: FeelLuckyUiMarker?, action: () -> R): R {
    val stack = markers.get()
    stack.addLast(marker)
    try {
      return action()
    }
    finally {
      stack.removeLast()
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.getService(BackendFeelLuckyUiHelper::class.java)
  }
}
