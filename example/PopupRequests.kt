/*
 * Installs the backend popup factory, so JBPopupFactory calls build popups that appear in the
 * client's activePopups map. choose builds a chooser inside a UI-interaction marker and keeps it.
 * pick plays the client: it selects a line of the newest client popup and confirms it. cancel
 * plays the IDE and cancels the kept popup. state drains the UI queue before it reads either side.
 */
package example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.BackendPopupFactory
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost

/** The client's side of popups: IDE code shows a chooser while the client's interaction runs; the client picks or the IDE cancels. */
class PopupRequests(private val host: BackendHostExample, private val print: (String) -> Unit) {
  /**
   * A live map from the app session's UI model, read by state and pick.
   */
  private val activePopups = BackendPopupModelHost.getInstance(host.appSession).uiModel.activePopups
  private var popup: JBPopup? = null

  init {
    JBPopupFactory.setInstance(BackendPopupFactory())
  }

  private fun state(): String {
    // The empty invokeAndWait lets pending UI work finish, so the map and the disposed flag are
    // current.
    ApplicationManager.getApplication().invokeAndWait {}
    return "client activePopups: $activePopups; backend popup disposed=${popup?.isDisposed}"
  }

  private fun choose(items: List<String>): String {
    // The chooser is created and shown inside the marker's block.
    BackendFeelLuckyUiHelper.getInstance(host.appSession).executeWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
      popup = JBPopupFactory.getInstance().createPopupChooserBuilder(items)
        .setTitle("Choose an item")
        .setItemChosenCallback { print("chosen: $it") }
        .createPopup().also { it.showInFocusCenter() }
    }
    return state()
  }

  private fun pick(index: Int): String {
    // The entry with the highest key is taken as the last popup; when the map is empty, the method
    // answers instead.
    val (id, model) = activePopups.entries.maxByOrNull { it.key } ?: return "no popup on the client"
    // elementAt throws for an index outside the popup's lines. The selection is set before the OK
    // result.
    model.descendantsOfType(BeTreeGridLine::class.java).elementAt(index).isSelected.set(true)
    model.result.set(DialogResult.OK)
    // The entry is removed so the next pick finds the previous popup, if any.
    activePopups.remove(id)
    return state()
  }

  val requests: Map<String, Request> = linkedMapOf(
    "popup-choose" to Request("popup-choose A,B,C   IDE code shows a chooser of these items to the client") { a -> choose(a[0].split(',')) },
    "popup-pick" to Request("popup-pick N   the client picks item N (from 0) of its last popup, which closes it", onUiThread = false) { a ->
      ApplicationManager.getApplication().invokeAndWait { }
      // This runs after the queue is drained, so a popup that choose just showed is already in the
      // map.
      pick(a[0].toInt())
    },
    "popup-cancel" to Request("popup-cancel   IDE code cancels the popup it showed", onUiThread = false) {
      // Cancelling runs on the UI thread; with no popup kept, nothing happens.
      ApplicationManager.getApplication().invokeAndWait { popup?.cancel() }
      state()
    },
  )
}
