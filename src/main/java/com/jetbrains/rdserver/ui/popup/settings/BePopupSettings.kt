/*
 * Collects a backend popup's look and behaviour in mutable fields, and getBeModel then turns them
 * into the protocol model that the client shows. The content provider builds the content control
 * from these settings, and its modifySettings may keep or change them first. The footer is
 * converted with the popup conversion context. After the model exists, the client's result flows
 * back into ok, which a list content provider reads when the popup closes.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

/** What a backend popup is to look like and do on the client, collected from the popup's setters and its builder. */
class BePopupSettings(val session: ClientAppSession) {
  /**
   * The setter gets another JVM name because the explicit setTitle(String) below would otherwise
   * clash with it on the JVM.
   */
  @set:JvmName("assignTitle")
  var title: String? = null
  /**
   * Renamed for the same reason: the explicit setRequestFocus(Boolean) below has the same JVM
   * signature.
   */
  @set:JvmName("assignRequestFocus")
  var requestFocus = true
  var modal = false
  val isModal: Boolean get() = modal
  var adText: String? = null
  var minimumSize: Dimension? = null
  var size: Dimension? = null
  /**
   * Copy-on-write, so listeners can be added or removed while another thread iterates over them.
   */
  val popupListeners: MutableCollection<JBPopupListener?> = CopyOnWriteArrayList()
  /**
   * Starts with no icon for either state.
   */
  var titleIcon = ActiveIcon(null, null)
  var cancelOnClickOutside = true
  var cancelOnOtherWindowOpen = false
  var cancelOnWindowDeactivation = true
  var cancelKeyEnabled = true
  var resizable = false
  var movable = false
  var useKeyForXYLocation = false
  var focusable = true
  /** Whether the popup ended with the client's OK. */
  var ok = false
  var owner: Component? = null
  var footer: JComponent? = null
  var pinCallback: Processor<in JBPopup>? = null
  var dimensionServiceKey: String? = null
  var rightToolbarComponent: ActiveComponent? = null
  var leftToolbarComponent: Component? = null
  var cancelCallback: Computable<Boolean>? = null
  /**
   * Where the client places the popup. It stays null until setContext, and getBeModel passes it on
   * as the position unchanged.
   */
  private var context: BePopupPositionContext? = null

  fun setTitle(title: String) {
    this.title = title
  }

  fun setRequestFocus(requestFocus: Boolean) {
    this.requestFocus = requestFocus
  }

  fun getContext(): BePopupPositionContext? = context

  fun setContext(context: BePopupPositionContext) {
    this.context = context
  }

  /** The client's model of [popup], its content from [provider]; the client's result sets [ok] while [lt] lives. */
  fun getBeModel(lt: Lifetime, popup: JBPopup, provider: BePopupContentProvider): BeAbstractPopup {
    // Used only for the footer; the provider converts the content itself, and Lux content uses
    // another context.
    val trackOptions = TrackOptions(session, context = BeConversionContext.POPUP)
    // Without a size the model gets BeControlSizes.defaultSize; a set size of 300 by 200 becomes
    // BeControlSizeCustom(300, 200).
    val model = BeAbstractPopup(
      title = title,
      content = provider.getBeContent(lt, this),
      footer = footer?.toBeModel(trackOptions, lt),
      adText = adText,
      position = context,
      size = size?.let { BeControlSizeCustom(it.width, it.height) } ?: BeControlSizes.defaultSize,
      isModal = isModal,
      cancelOnClickOutside = cancelOnClickOutside,
    )
    // focusable is set on the model's own property after construction, not passed to the
    // constructor.
    model.focusable.set(focusable)
    // Every result the client reports while lt lives overwrites ok: OK makes it true and any other
    // result makes it false, so the last result wins.
    model.result.advise(lt) { ok = it == DialogResult.OK }
    return model
  }
}
