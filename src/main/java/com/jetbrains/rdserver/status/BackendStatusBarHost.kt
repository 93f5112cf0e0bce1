/*
 * Mirrors the project's status bar widgets into the session's protocol StatusBarModel and turns
 * client clicks back into events on the backend Swing components. On the UI thread, once the
 * permission check passes, it replays every existing widget through the listener's widgetAdded and
 * then subscribes to later add, update and remove events, keyed by widget ID in id2Widgets. Custom
 * widgets become component models whose visibility and enabled state are kept in sync by Swing
 * listeners, while other widgets become presentation models that updateFrom refreshes on each
 * update. Subscriptions are tied to serviceLifetime, and the companion object resolves string
 * constants from a packed table, caching each result.
 */
package com.jetbrains.rdserver.status

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarListener
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ide.model.CustomWidgetModel
import com.jetbrains.rd.ide.model.IconWidgetPresentationModel
import com.jetbrains.rd.ide.model.MultipleTextValuesWidgetPresentationModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.StatusBarModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.ide.model.WidgetModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rd.platform.codeWithMe.toolWindow.fromModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.GuestFileEditorManager
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.TrackOptions

import java.awt.Component
import java.awt.event.MouseEvent
import java.awt.event.MouseEvent.BUTTON1
import java.awt.event.MouseEvent.MOUSE_CLICKED
import java.awt.event.MouseEvent.MOUSE_ENTERED
import java.awt.event.MouseEvent.MOUSE_PRESSED
import java.awt.event.MouseEvent.MOUSE_RELEASED

import javax.swing.JComponent

/**
 * One instance serves one ClientProjectSession; everything it registers ends with serviceLifetime
 * or with disposal of this service.
 */
internal class BackendStatusBarHost(private val session: ClientProjectSession) : LifetimedService() {

  /**
   * Assigned only inside the UI coroutine after the permission check, so when the client lacks
   * status bar access it stays uninitialized and reading it throws
   * UninitializedPropertyAccessException.
   */
  lateinit var statusBarModel: StatusBarModel
    private set

  init {
    // All status bar and Swing access below runs inside this UI-thread launch scoped to
    // serviceLifetime.
    serviceLifetime.launchOnUi {
      val clientPermissionManager = ClientPermissionManager.getInstance(session)
      if (!clientPermissionManager.hasStatusBarWidgetAccess()) {
        return@launchOnUi
      }
      statusBarModel = session.protocolModel.statusBarModel
      val project = session.project
      // Without a status bar for the project nothing is mirrored and no listener is registered.
      val statusBar = WindowManager.getInstance().getStatusBar(project) ?: return@launchOnUi

      if (statusBar is IdeStatusBarImpl) {
        val fileEditorManager = GuestFileEditorManager.getInstance(session)
        // Points the host status bar at the guest's selected editor, so editor-dependent widgets
        // reflect what this client is viewing; the reset on termination stops the host bar from
        // keeping the guest provider after the session ends.
        statusBar.setEditorProvider(fileEditorManager::getSelectedEditor)
        serviceLifetime.onTermination { statusBar.resetEditorProvider() }
      }

      val listener = object : StatusBarListener {
        override fun widgetAdded(widget: StatusBarWidget, anchor: String?) {
          // Widgets with no component, or with a presentation kind toProtocol cannot map, are
          // skipped; a null anchor is sent as an empty string.
          val component = getWidgetComponent(widget, statusBar) ?: return
          val widgetModel = toProtocol(widget, anchor.orEmpty(), component) ?: return
          // A second add with the same ID replaces the earlier model.
          statusBarModel.id2Widgets[widget.ID()] = widgetModel
        }

        override fun widgetUpdated(id: String) {
          // Updates for IDs the status bar no longer knows are ignored.
          val widget = statusBar.getWidget(id) ?: return
          updateWidget(id, widget)
        }

        override fun widgetRemoved(id: String) {
          statusBarModel.id2Widgets.remove(id)
        }
      }
      // Widgets present before subscription are replayed through the same widgetAdded path, so the
      // client gets them as well as later ones.
      statusBar.allWidgets?.forEach {
        val anchor = statusBar.getWidgetAnchor(it.ID())
        listener.widgetAdded(it, anchor)
      }
      // Passing this service as the parent disposable removes the listener when the service is
      // disposed.
      statusBar.addListener(listener, this@BackendStatusBarHost)
    }
  }

  /**
   * Prefers the component IdeStatusBarImpl actually hosts for the widget; otherwise falls back to
   * a custom widget's own component, so a non-custom widget on another status bar implementation
   * yields null.
   */
  fun getWidgetComponent(widget: StatusBarWidget, statusBar: StatusBar): JComponent? {
    if (statusBar is IdeStatusBarImpl) {
      val actualWidget = statusBar.getWidgetComponent(widget.ID())
      if (actualWidget != null) return actualWidget
    }
    return if (widget is CustomStatusBarWidget) widget.component else null
  }

  fun updateWidget(widgetId: String, widget: StatusBarWidget) {
    if (widget is CustomStatusBarWidget) {
      // Custom component widget state has already been synchronized
      return
    }
    // The safe cast yields null when the ID was never mirrored or holds a CustomWidgetModel, and
    // the update is then dropped.
    val widgetModel = statusBarModel.id2Widgets[widgetId] as? PredefinedWidgetModel
                      ?: return
    widgetModel.presentation.updateFrom(widget.presentation)
    // Properties are changed in place first, then updated fires so the client can react once to
    // the whole set of changes.
    widgetModel.updated.fire()
  }

  /**
   * Custom widgets are sent as a full component model; all others are reduced to their
   * presentation, and an absent or unsupported one drops the widget.
   */
  fun toProtocol(statusBarWidget: StatusBarWidget,
                 anchor: String,
                 component: JComponent): WidgetModel? {
    if (statusBarWidget is CustomStatusBarWidget) {
      return customStatusBarWidgetToProtocol(anchor, component)
    }
    val presentation = statusBarWidget.presentation ?: return null
    val presentationModel = toProtocol(presentation, component) ?: return null
    return PredefinedWidgetModel(presentationModel, anchor)
  }

  private fun customStatusBarWidgetToProtocol(anchor: String,
                                              component: JComponent): WidgetModel {
    val beComponentModel = component.toBeModel(TrackOptions(session.appSession),
                                               serviceLifetime)
    val result = CustomWidgetModel(beComponentModel, anchor)

    // Initial enabled and visible values are pushed before the listeners below exist, so the
    // client starts with the current state; a hidden component is sent as Collapsed, not just
    // invisible.
    beComponentModel.visible set (if (component.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed)
    beComponentModel.enabled set (component.isEnabled)
    // A client click on the custom widget is replayed as a synthetic click on the backend
    // component, using the rectangle the client supplies.
    result.click.advise(serviceLifetime) { rectangleModel ->
      click(component, rectangleModel)
    }

    // Listens to the property whose name decryptString returns and copies isEnabled on every
    // change of it.
    component.addPropertyChangeListener(decryptString(-1146600360 - 22968, 1146600360 + 37688, 49992272688050L.toInt())) {
      beComponentModel.enabled set component.isEnabled
    }
    // Hierarchy events re-read isVisible, so showing or hiding the component is mirrored to the
    // client.
    component.addHierarchyListener {
      beComponentModel.visible set if (component.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed
    }

    return result
  }

  private fun toProtocol(presentation: StatusBarWidget.WidgetPresentation,
                         component: JComponent): WidgetPresentationModel? {
    // Branches are tested in order, so the first matching presentation type decides the model
    // kind; any other kind returns null and the widget is not mirrored.
    val presentationModel: WidgetPresentationModel = when (presentation) {
      is StatusBarWidget.MultipleTextValuesPresentation -> {
        MultipleTextValuesWidgetPresentationModel().also {
          // Asking for the popup on the client replays a synthetic click on the component, letting
          // its own mouse handling open the popup.
          it.showPopup.advise(serviceLifetime) { rectangleModel ->
            click(component, rectangleModel)
          }
        }
      }
      is StatusBarWidget.TextPresentation -> TextWidgetPresentationModel()
      is StatusBarWidget.IconPresentation -> IconWidgetPresentationModel()
      else -> return null
    }

    // Client mouse events are rebuilt as AWT events on the component and passed to the
    // presentation's click consumer, if it has one.
    presentationModel.click.advise(serviceLifetime) { mouseEvent ->
      val event = mouseEvent.fromProtocol(component)
      presentation.clickConsumer?.consume(event)
    }

    presentationModel.updateFrom(presentation)

    return presentationModel
  }

  /**
   * The model must have been created for the same presentation kind, or the cast throws
   * ClassCastException; a null or unmatched presentation leaves the model unchanged.
   */
  private fun WidgetPresentationModel.updateFrom(presentation: StatusBarWidget.WidgetPresentation?) {
    when (presentation) {
      is StatusBarWidget.MultipleTextValuesPresentation -> {
        updateFrom(this as MultipleTextValuesWidgetPresentationModel, presentation)
      }
      is StatusBarWidget.TextPresentation -> {
        updateFrom(this as TextWidgetPresentationModel, presentation)
      }
      is StatusBarWidget.IconPresentation -> {
        updateFrom(this as IconWidgetPresentationModel, presentation)
      }
    }
  }

  private fun updateFrom(model: MultipleTextValuesWidgetPresentationModel,
                         presentation: StatusBarWidget.MultipleTextValuesPresentation) {
    with(model) {
      // Every field is overwritten on each update, so a value that became null is sent as null
      // rather than keeping the previous one.
      shortcutText set presentation.shortcutText
      tooltipText set presentation.tooltipText
      selectedValue set presentation.selectedValue
      icon set presentation.icon?.toModel()
    }
  }

  private fun updateFrom(model: TextWidgetPresentationModel,
                         presentation: StatusBarWidget.TextPresentation) {
    with(model) {
      shortcutText set presentation.shortcutText
      tooltipText set presentation.tooltipText
      text set presentation.text
      alignment set presentation.alignment
    }
  }

  private fun updateFrom(model: IconWidgetPresentationModel,
                         presentation: StatusBarWidget.IconPresentation) {
    with(model) {
      shortcutText set presentation.shortcutText
      tooltipText set presentation.tooltipText
      icon set presentation.icon?.toModel()
    }
  }

  private fun click(component: JComponent, rectangleModel: RectangleModel?) {
    // The click runs inside withScreenBounds with the client's rectangle, converted by fromModel,
    // or null when the client sent none.
    BackendClientComponentHost.getInstance().withScreenBounds(component, rectangleModel?.fromModel()) {
      click(component)
    }
  }

  private fun click(component: JComponent) {
    // Each synthetic event is at (0, 0) with no modifiers, clickCount 1, no popup trigger and
    // BUTTON1.
    fun dispatchMouseEvent(
      component: Component,
      id: Int,
    ) = IdeEventQueue.getInstance().dispatchEvent(MouseEvent(component, id, System.currentTimeMillis(), 0, 0, 0, 1, false, BUTTON1))
    // The full entered, pressed, released, clicked sequence is sent so listeners reacting to any
    // one stage of a click still fire.
    dispatchMouseEvent(component, MOUSE_ENTERED)
    dispatchMouseEvent(component, MOUSE_PRESSED)
    dispatchMouseEvent(component, MOUSE_RELEASED)
    dispatchMouseEvent(component, MOUSE_CLICKED)
  }

  private fun MouseEventModel.fromProtocol(component: JComponent): MouseEvent {
    // The timestamp is taken locally; all other fields except popupTrigger, which is always false,
    // come from the client model.
    return MouseEvent(component,
                      id,
                      System.currentTimeMillis(),
                      modifiers,
                      x,
                      y,
                      clickCount,
                      false,
                      button)
  }

  private companion object {
    // Per-position XOR keys applied while unpacking the string table
    private val STRING_KEYS = intArrayOf(107, 78, 49, 31, 35, 79, 25)

    // Seed picked by the first character of an encoded string
    private val SEED_TABLE = intArrayOf(
      135, 114, 195, 51, 226, 57, 229, 216, 128, 161,
      31, 29, 96, 117, 116, 121, 234, 170, 37, 228,
      231, 130, 223, 84, 113, 8, 83, 162, 143, 193,
      33, 232, 176, 71, 156, 106, 133, 244, 35, 144,
      103, 3, 207, 241, 167, 98, 52, 68, 59, 119,
      250, 94, 189, 190, 239, 30, 85, 157, 91, 44,
      218, 63, 139, 178, 198, 64, 147, 169, 137, 22,
      36, 124, 74, 66, 54, 233, 225, 141, 186, 109,
      23, 217, 151, 101, 200, 14, 104, 34, 194, 2,
      97, 215, 224, 72, 26, 69, 88, 136, 199, 81,
      188, 70, 7, 181, 153, 75, 222, 160, 112, 10,
      148, 180, 237, 107, 80, 9, 105, 73, 86, 227,
      60, 163, 39, 78, 89, 1, 184, 246, 48, 93,
      154, 77, 245, 41, 168, 208, 150, 132, 4, 219,
      253, 27, 110, 214, 191, 131, 165, 248, 6, 38,
      204, 205, 21, 43, 79, 238, 76, 28, 211, 174,
      213, 210, 13, 235, 203, 197, 40, 115, 185, 42,
      172, 192, 45, 18, 201, 125, 142, 120, 92, 221,
      187, 50, 19, 15, 12, 183, 152, 111, 254, 95,
      243, 149, 47, 173, 171, 118, 138, 126, 242, 140,
      166, 206, 0, 175, 25, 158, 127, 61, 65, 240,
      145, 249, 87, 82, 55, 17, 99, 182, 32, 24,
      202, 108, 46, 11, 134, 90, 129, 56, 252, 155,
      123, 122, 49, 236, 247, 196, 179, 220, 5, 251,
      159, 16, 230, 58, 209, 146, 62, 164, 20, 67,
      102, 212, 177, 255, 100, 53
    )

    /**
     * Both arrays have eight slots indexed by the same slot number: packed entries are filled in
     * init, and decoded values are cached lazily by decryptString.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(8)
      val count = unpackStrings("", 7, 88, strings, 0)
      // The second table is written starting at the count the first call returned, so its entries
      // follow the first table's.
      unpackStrings("", 6, 99, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(8)
    }

    // Splits a length-prefixed packed string into entries, unmasking each one
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        if (packed.isEmpty()) return count
        // The first entry's length is firstLength; after each entry the next char gives the next
        // entry's length.
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // Each char is XORed with mask combined with the key for its position modulo 7; because
          // this is a do-while, a zero-length entry still touches index 0 and throws.
          chars[index] = (chars[index].code xor (mask xor STRING_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    private fun decryptString(slotKey: Int, mixKey: Int, salt: Int): String {
      // The slot is the XOR of both arguments with 0x5910, cut to 16 bits; any result of eight or
      // more throws ArrayIndexOutOfBoundsException.
      val slot = (slotKey xor salt xor 0x5910) and 0xffff
      var value = decryptedStrings[slot]
      if (value == null) {
        // An empty slot returns its number padded to three digits, for example slot 5 gives "005",
        // and that fallback is not cached.
        val chars = (encryptedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
        // The seed comes from the table entry picked by the low byte of the first stored char.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = mixKey xor salt
        // The even and odd keys are the low and high bytes of mixKey XOR salt minus the seed,
        // wrapped into 0..255; for example a low byte of 10 with seed 20 gives -10 + 256 = 246.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) oddKey += 256
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key is rotated right by 3 within eight bits and XORed with the char just
            // produced, so each output depends on the previous one at the same parity; for example
            // a key of 1 becomes 32 before that XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        value = String(chars).intern()
        // The decoded value is cached, so each slot is decoded at most once.
        decryptedStrings[slot] = value
      }
      return value
    }
  }
}
