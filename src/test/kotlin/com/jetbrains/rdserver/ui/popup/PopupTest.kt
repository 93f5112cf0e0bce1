/*
 * Checks how a backend popup is mirrored to a client. Showing one adds an entry to the
 * activePopups map of the session's BackendPopupModelHost, and the entry's model carries the
 * title, position, list lines and dialog result. The client closing a popup is simulated by
 * removing its entry. The backend reacts on the AWT event queue, so the tests drain it with
 * flushUi before checking. The chooser builder is expected to give a BackendBeAbstractPopup only
 * inside executeWithUiInteractionMarker, and to call back only for a line picked with OK.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList

class PopupTest {
  companion object {
    /**
     * Held in the companion, so one controller session is registered for the whole class and each
     * test instance reads the same activePopups; the single() checks rely on earlier tests leaving
     * it empty.
     */
    private val session = ClientAppSession(ClientId("popup-client"), "Popup client", isController = true).also(ClientSessionsManager::register)
  }

  private val activePopups = BackendPopupModelHost.getInstance(session).uiModel.activePopups

  /**
   * invokeAndWait returns only after this empty task runs, and events queued earlier run before
   * it, so pending UI reactions have finished.
   */
  private fun flushUi() = EventQueue.invokeAndWait {}

  private fun popup(): BackendBeAbstractPopup = BackendBeAbstractPopup(BePopupSettings(session), object : BePopupContentProvider(JLabel("content")) {})

  private fun chooser(chosen: MutableList<String>) = BackendBePopupChooserBuilder(session, JList(arrayOf("a", "b", "c")))
    .apply { setItemChosenCallback(Consumer<String> { chosen += it }) }

  @Test
  fun `a backend popup is shown to the client at a component it knows and closes when the client removes it`() {
    val button = JButton("owner").also { it.setSize(80, 20) }
    // Converting the button makes it a component the client knows, so the popup can be positioned
    // relative to it.
    button.toBeModel(TrackOptions(session), LifetimeDefinition())
    var finished = false
    val popup = popup().apply {
      setCaption("Title")
      setFinalRunnable { finished = true }
      showInCenterOf(button)
    }
    val (id, model) = activePopups.entries.single()
    assertEquals("Title", model.title)
    // showInCenterOf is expected to become a component-relative position with the CENTER anchor.
    assertEquals(BeComponentAnchor.CENTER, (model.position as BePopupPositionComponentContext).point.componentAnchor)
    assertTrue(popup.isVisible)

    // Simulates the client closing the popup; the final runnable, disposal and hiding happen on
    // the event queue.
    activePopups.remove(id)
    flushUi()
    assertTrue(finished)
    assertTrue(popup.isDisposed)
    assertFalse(popup.isVisible)
  }

  @Test
  fun `the chooser gives a backend popup only during the client's interaction, and the client's pick calls back`() {
    val chosen = ArrayList<String>()
    val platformPopup = ClientId.withClientId(session.clientId) { chooser(chosen).createPopup() }
    // Without the interaction marker, the builder gives the platform popup even under the client's
    // id.
    assertFalse(platformPopup is BackendBeAbstractPopup)

    val popup = ClientId.withClientId(session.clientId) {
      BackendFeelLuckyUiHelper.getInstance(session).executeWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) { chooser(chosen).createPopup() }
    }
    popup.showInFocusCenter()
    val (id, model) = activePopups.entries.single()
    // elementAt(1) is the line for "b" of a, b, c; selecting it and then setting OK before removal
    // makes the callback receive "b".
    model.descendantsOfType(BeTreeGridLine::class.java).elementAt(1).isSelected.set(true)
    model.result.set(DialogResult.OK)
    activePopups.remove(id)
    flushUi()
    assertEquals(listOf("b"), chosen)
    assertTrue(popup.isDisposed)
  }

  @Test
  fun `closing by the backend removes the client's popup, closing by the client without OK chooses nothing`() {
    val popup = popup().apply { showInFocusCenter() }
    assertEquals(1, activePopups.size)
    // Backend disposal removes the client's entry at once, with no flush needed.
    popup.dispose()
    assertTrue(activePopups.isEmpty())

    val chosen = ArrayList<String>()
    val chooserPopup = ClientId.withClientId(session.clientId) {
      BackendFeelLuckyUiHelper.getInstance(session).executeWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) { chooser(chosen).createPopup() }
    }
    chooserPopup.showInFocusCenter()
    val (id, model) = activePopups.entries.single()
    model.descendantsOfType(BeTreeGridLine::class.java).first().isSelected.set(true)
    // CANCEL with a selected line is expected to call back nothing.
    model.result.set(DialogResult.CANCEL)
    activePopups.remove(id)
    flushUi()
    assertTrue(chosen.isEmpty())
    assertTrue(chooserPopup.isDisposed)
  }

  @Test
  fun `a host's own popup ends its bindings when it closes`() {
    var shown: Lifetime? = null
    // ClientId.localId makes this the host's own session; the content provider records the
    // lifetime its content was built under.
    val popup = BackendBeAbstractPopup(BePopupSettings(ClientAppSession(ClientId.localId, "Host", isController = true)), object : BePopupContentProvider(JLabel("content")) {
      override fun getBeContent(lt: Lifetime, settings: BePopupSettings) = super.getBeContent(lt, settings).also { shown = lt }
    })
    popup.showInFocusCenter()
    popup.dispose()
    // Disposal is expected to terminate that lifetime, ending the content's bindings.
    assertFalse(shown!!.isAlive)
  }
}
