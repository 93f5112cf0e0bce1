package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.application
import com.jetbrains.rd.ide.model.BePopupHostModel
import com.jetbrains.rd.ide.model.popupHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker
import com.intellij.openapi.client.currentSession

/** Per client: the protocol model whose `activePopups` the client shows. */
class BackendPopupModelHost(val session: ClientAppSession) {
  val uiModel: BePopupHostModel get() = session.getProtocol().popupHostModel

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.getService(BackendPopupModelHost::class.java)
  }
}

/** Runs [handler] once, on the UI thread in [modality], when [key] leaves the map while [lifetime] lives. */
internal fun <K : Any, V : Any> IMutableViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, key: K, modality: ModalityState, handler: () -> Unit) {
  val once = lifetime.createNested()
  advise(once) { event ->
    if (event.key == key && event.newValue == null) {
      once.terminate()
      application.invokeLater({ handler() }, modality)
    }
  }
}

/** Non-null while backend popups are in effect: the current client's UI interaction runs on this thread. */
val BackendBeAbstractPopup.Companion.marker: FeelLuckyUiMarker?
  get() = BackendFeelLuckyUiHelper.getInstance(application.currentSession).currentMarker
