/*
 * A popup that, outside reflection mode, describes itself through a BePopupSettings object and a
 * BeAbstractPopup protocol model rather than an AbstractPopup window of its own. Each show variant
 * first records a position context in settings through trySetContext, where the first context
 * stored wins, then funnels into the internal show(owner). That method builds the model under a
 * nested lifetime, registers it with the session's popup host on non-local sessions, and marks the
 * content as showing. When a reflection handler is passed, most overrides hand the call to
 * AbstractPopup. cancel and dispose write a DialogResult to the model, and dispose removes the
 * popup from the host's active list.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * Whether reflectionHandler is null decides the mode for the whole instance. With a handler, most
 * overrides call the AbstractPopup implementation. Without one, they read and write settings and
 * popupContentProvider.
 */
open class BackendBeAbstractPopup(val settings: BePopupSettings, var popupContentProvider: BePopupContentProvider,  private val reflectionHandler: BackendBePopupReflectionHandler? = null) : AbstractPopup() {
    companion object {
        // Encrypted string table, unpacked once; each entry is decrypted on first use
        private val encryptedStrings: Array<String?> = unpackStrings()
        /**
         * Cache filled by decryptString, one slot for each entry of encryptedStrings.
         */
        private val decryptedStrings = arrayOfNulls<String>(37)
        /**
         * Shared by all instances. Because incrementAndGet is atomic, concurrent constructions get
         * distinct ids, and the first id handed out is 1.
         */
        private val idCounter = AtomicInteger()

        /**
         * Returns null when the session's ConverterStorage holds nothing under popupId, or holds
         * something that is not a Window. show uses it to close the BackendPopupWindow it stored.
         */
        fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
            val component = ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId)
            return component as? Window
        }

        /**
         * Walks data in length-prefixed chunks. Each chunk is XOR-decoded, interned and stored in
         * the next array slot. The walk covers two segments, each with its own key.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(37)
            var count = 0
            var data = ""
            var chunkLength = 8
            var key = 110
            var position = -1
            var done = false
            while (!done) {
                if (data.isEmpty()) break
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // The mask for each char is key xor a value picked by position modulo seven.
                    // For example, char index 8 with key 110 uses 110 xor unpackKey(1).
                    chars[i] = (chars[i].code xor (key xor unpackKey(i % 7))).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < data.length) {
                    // every further chunk is prefixed by its length
                    chunkLength = data[position].code
                }
                else if (key == 110) {
                    data = ""
                    chunkLength = 12
                    key = 40
                    position = -1
                }
                else {
                    done = true
                }
            }
            return strings
        }

        /**
         * Index 6 and any other value not listed map to 7.
         */
        private fun unpackKey(index: Int): Int = when (index) {
            0 -> 86
            1 -> 104
            2 -> 117
            3 -> 37
            4 -> 44
            5 -> 15
            else -> 7
        }

        /**
         * Maps index and key to a slot and decodes that slot on first use. After that, the
         * interned result comes from decryptedStrings, so the seed only matters on the first call
         * for a slot.
         */
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            val slot = (index xor key xor 0x7a19) and 0xffff
            if (decryptedStrings[slot] == null) {
                // A missing table entry gives the slot number padded to three digits, for example
                // slot 5 gives "005". This fallback is not cached.
                val chars = (encryptedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
                val shift = substitute(chars[0].code and 0xff)
                val mixed = seed xor key
                // Both start keys come from seed xor key minus the shift, wrapped into 0..255.
                // evenKey uses the low byte and oddKey the second byte. For example, a low byte of
                // 10 and a shift of 20 give -10, which becomes 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // ((k ushr 3) or (k shl 5)) and 0xff rotates the 8-bit key right by three,
                        // and the decoded char is then XORed in. For example, k = 1 gives 32
                        // before the XOR. Each even char therefore depends on every even char
                        // before it.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    }
                    else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        // Same chaining as the even branch, kept separate, so odd positions only
                        // depend on earlier odd positions.
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }

        /**
         * Fixed byte-to-byte table. Any value outside 0..254 falls to 31.
         */
        private fun substitute(value: Int): Int = when (value) {
            0 -> 174; 1 -> 179; 2 -> 38; 3 -> 44; 4 -> 15; 5 -> 5; 6 -> 140; 7 -> 119
            8 -> 85; 9 -> 17; 10 -> 169; 11 -> 2; 12 -> 101; 13 -> 98; 14 -> 93; 15 -> 20
            16 -> 37; 17 -> 100; 18 -> 22; 19 -> 143; 20 -> 79; 21 -> 201; 22 -> 27; 23 -> 104
            24 -> 3; 25 -> 126; 26 -> 110; 27 -> 48; 28 -> 187; 29 -> 121; 30 -> 94; 31 -> 132
            32 -> 52; 33 -> 180; 34 -> 163; 35 -> 239; 36 -> 151; 37 -> 54; 38 -> 245; 39 -> 213
            40 -> 117; 41 -> 157; 42 -> 60; 43 -> 198; 44 -> 226; 45 -> 127; 46 -> 95; 47 -> 97
            48 -> 156; 49 -> 66; 50 -> 113; 51 -> 195; 52 -> 51; 53 -> 108; 54 -> 82; 55 -> 144
            56 -> 203; 57 -> 128; 58 -> 194; 59 -> 209; 60 -> 231; 61 -> 159; 62 -> 102; 63 -> 199
            64 -> 184; 65 -> 247; 66 -> 70; 67 -> 46; 68 -> 105; 69 -> 107; 70 -> 130; 71 -> 68
            72 -> 235; 73 -> 182; 74 -> 161; 75 -> 109; 76 -> 14; 77 -> 57; 78 -> 28; 79 -> 215
            80 -> 206; 81 -> 164; 82 -> 115; 83 -> 223; 84 -> 153; 85 -> 135; 86 -> 162; 87 -> 81
            88 -> 172; 89 -> 77; 90 -> 24; 91 -> 103; 92 -> 134; 93 -> 42; 94 -> 63; 95 -> 173
            96 -> 25; 97 -> 139; 98 -> 218; 99 -> 114; 100 -> 190; 101 -> 154; 102 -> 149; 103 -> 249
            104 -> 84; 105 -> 146; 106 -> 196; 107 -> 106; 108 -> 56; 109 -> 111; 110 -> 181; 111 -> 228
            112 -> 67; 113 -> 26; 114 -> 242; 115 -> 11; 116 -> 192; 117 -> 133; 118 -> 238; 119 -> 73
            120 -> 219; 121 -> 74; 122 -> 160; 123 -> 89; 124 -> 225; 125 -> 252; 126 -> 250; 127 -> 65
            128 -> 80; 129 -> 255; 130 -> 141; 131 -> 236; 132 -> 125; 133 -> 197; 134 -> 220; 135 -> 92
            136 -> 217; 137 -> 35; 138 -> 61; 139 -> 221; 140 -> 185; 141 -> 19; 142 -> 30; 143 -> 171
            144 -> 214; 145 -> 21; 146 -> 116; 147 -> 207; 148 -> 229; 149 -> 118; 150 -> 204; 151 -> 138
            152 -> 6; 153 -> 234; 154 -> 224; 155 -> 208; 156 -> 131; 157 -> 191; 158 -> 69; 159 -> 88
            160 -> 136; 161 -> 233; 162 -> 40; 163 -> 124; 164 -> 50; 165 -> 96; 166 -> 72; 167 -> 123
            168 -> 33; 169 -> 129; 170 -> 36; 171 -> 58; 172 -> 75; 173 -> 176; 174 -> 62; 175 -> 10
            176 -> 112; 177 -> 64; 178 -> 8; 179 -> 183; 180 -> 29; 181 -> 216; 182 -> 55; 183 -> 87
            184 -> 39; 185 -> 16; 186 -> 0; 187 -> 251; 188 -> 189; 189 -> 158; 190 -> 47; 191 -> 166
            192 -> 41; 193 -> 230; 194 -> 45; 195 -> 168; 196 -> 34; 197 -> 177; 198 -> 152; 199 -> 53
            200 -> 244; 201 -> 43; 202 -> 122; 203 -> 7; 204 -> 91; 205 -> 186; 206 -> 240; 207 -> 83
            208 -> 76; 209 -> 4; 210 -> 237; 211 -> 13; 212 -> 175; 213 -> 49; 214 -> 243; 215 -> 188
            216 -> 227; 217 -> 137; 218 -> 148; 219 -> 12; 220 -> 202; 221 -> 147; 222 -> 59; 223 -> 90
            224 -> 212; 225 -> 120; 226 -> 170; 227 -> 86; 228 -> 248; 229 -> 142; 230 -> 200; 231 -> 165
            232 -> 23; 233 -> 167; 234 -> 9; 235 -> 193; 236 -> 99; 237 -> 232; 238 -> 205; 239 -> 246
            240 -> 155; 241 -> 145; 242 -> 254; 243 -> 253; 244 -> 210; 245 -> 78; 246 -> 18; 247 -> 150
            248 -> 71; 249 -> 222; 250 -> 241; 251 -> 178; 252 -> 32; 253 -> 211; 254 -> 1; else -> 31
        }
    }

    /**
     * isShown and isVisible become true only at the end of show, and dispose clears them.
     */
    private var isShown = false
    private var isVisible = false
    private var isDisposed = false
    /**
     * Created by show and set back to null when the host removes the popup. Until show runs, the
     * model-based overrides treat the popup as not visible and do not resize anything.
     */
    private var popupModel: BeAbstractPopup? = null
    /**
     * Key of this popup in the host's activePopups. It is also the fallback id used to find the
     * popup window.
     */
    private val popupId = idCounter.incrementAndGet()

    init {
        // Runs before any override reads settings, so the provider's changes are seen by every
        // later call.
        popupContentProvider.modifySettings(settings)
    }

    private fun isOriginalWithReflection(): Boolean {
        return reflectionHandler != null
    }

    /**
     * Listeners are also kept in settings because show notifies them through
     * settings.popupListeners, not through the base class.
     */
    override fun addListener(listener: JBPopupListener) {
        super.addListener(listener)
        settings.popupListeners.add(listener)
    }

    override fun setAdText(s: String, alignment: Int) {
        if (isOriginalWithReflection()) {
            super.setAdText(s, alignment)
            return
        }

        settings.adText = s
    }

    /**
     * The title text is resolved with getText. A null or empty title yields a bare CaptionPanel.
     * Otherwise a TitlePanel is returned with the configured regular and inactive icons.
     */
    override fun getTitle(): CaptionPanel {
        if (isOriginalWithReflection())
            return super.getTitle()
        return when (val title = settings.title?.let { getText(it) }) {
            null, "" -> CaptionPanel() // No title, or an empty one
            else -> TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive).apply {
                setText(title)
            }
        }
    }

    /**
     * In reflection mode the base class is updated too, and settings are updated in both modes.
     * setRequestFocus and setMinimumSize follow the same pattern.
     */
    override fun setCaption(title: String) {
        if (isOriginalWithReflection())
            super.setCaption(title)
        settings.setTitle(title)
    }

    override fun isModalContext(): Boolean {
        if (isOriginalWithReflection())
            return super.isModalContext()
        return settings.isModal
    }

    override fun setFinalRunnable(finalRunnable: Runnable?) {
        if (isOriginalWithReflection()) {
            super.setFinalRunnable(finalRunnable)
            return
        }
        // The runnable is kept by the content provider. The host removal callback in show runs it
        // after cancel.
        popupContentProvider.setFinalRunnable(finalRunnable)
    }

    override fun setRequestFocus(requestFocus: Boolean) {
        if (isOriginalWithReflection())
            super.setRequestFocus(requestFocus)
        settings.setRequestFocus(requestFocus)
    }

    override fun setMinimumSize(size: Dimension?) {
        if (isOriginalWithReflection())
            super.setMinimumSize(size)
        settings.minimumSize = size
    }

    override fun isVisible(): Boolean {
        if (isOriginalWithReflection())
            return super.isVisible()
        // Visible only if show has built a model, isVisible is set and the model is still bound.
        if (popupModel == null) return false
        if (!isVisible) return false
        return popupModel!!.isBound
    }

    override fun isPersistent(): Boolean {
        if (isOriginalWithReflection())
            return super.isPersistent()
        // Clicking outside always makes the popup non-persistent. Otherwise it is persistent
        // unless it closes when another window opens. For example, false and true give false, and
        // false and false give true.
        return if (settings.cancelOnClickOutside) {
            false
        }
        else {
            !settings.cancelOnOtherWindowOpen
        }
    }

    override fun showInCenterOf(aComponent: Component) {
        if (isOriginalWithReflection()) {
            super.showInCenterOf(aComponent)
            return
        }

        // A component the session's ConverterStorage does not know falls back to the base
        // positioning. A known one is anchored with its centre at the popup's top-left.
        val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
        if (componentId == null) {
            super.showInCenterOf(aComponent)
        }
        else {
            val point = BePopupRelativePoint(UIElementId(componentId.toString()), BeComponentAnchor.CENTER, BeComponentAnchor.TOP_LEFT)
            trySetContext(BePopupPositionComponentContext(point))
            show(aComponent)
        }
    }

    override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
        if (isOriginalWithReflection()) {
            super.showUnderneathOf(aComponent)
            return
        }

        val componentId = ConverterStorage.getComponentId(aComponent, settings.session)
        if (componentId == null) {
            super.showUnderneathOf(aComponent, useAlignment)
        }
        else {
            // Puts the component's bottom-left at the popup's top-left, which places the popup
            // directly beneath the component.
            val point = BePopupRelativePoint(UIElementId(componentId.toString()), BeComponentAnchor.BOTTOM_LEFT, BeComponentAnchor.TOP_LEFT)
            trySetContext(BePopupPositionComponentContext(point))
            show(aComponent)
        }
    }

    override fun show(point: RelativePoint) {
        if (isOriginalWithReflection()) {
            super.show(point)
            return
        }

        // The size sent with the point context is the preferred size if one was set explicitly,
        // otherwise the current size.
        val size = if (content.isPreferredSizeSet) content.preferredSize else content.size
        val context = BeBackendContextProvider.getPointContext(settings.session, point, size)
        // When no context can be built, the popup is still shown for the point's component, either
        // with no context or with one stored earlier.
        if (context != null) {
            trySetContext(context)
        }
        show(point.component)
    }

    override fun showInBestPositionFor(dataContext: DataContext) {
        if (isOriginalWithReflection()) {
            super.showInBestPositionFor(dataContext)
            return
        }

        val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
        // Components under direct transfer, other than the popup's own content, get a location
        // computed locally that goes through show(RelativePoint). Everything else is positioned
        // from the data context.
        if (component != null && component != content && isUnderDirectTransfer(component)) {
            val point = JBPopupFactory.getInstance().guessBestPopupLocation(dataContext)
            show(point)
            return
        }

        trySetContext(BePopupPositionDataContextContext())
        show(component)
    }

    override fun showInBestPositionFor(editor: Editor) {
        if (isOriginalWithReflection()) {
            super.showInBestPositionFor(editor)
            return
        }

        // An editor without a text control id shows nothing and returns silently.
        val id = editor.getTextControlId() ?: return
        val anchoringPosition = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)

        if (anchoringPosition != null) {
            // The anchor is stored as a visual position but sent as a logical line and column,
            // keeping leansForward.
            val logicalPosition = editor.visualToLogicalPosition(anchoringPosition)
            val editorAnchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
            trySetContext(BePopupPositionEditorAnchorContext(editorAnchor, id))
            show(editor.contentComponent)
        }
        else {
            trySetContext(BePopupPositionEditorContext(id))
            show(editor.contentComponent)
        }
    }

    override fun showInScreenCoordinates(owner: Component, point: Point) {
        if (isOriginalWithReflection()) {
            super.showInScreenCoordinates(owner, point)
            return
        }
        trySetContext(BePopupPositionScreenPointContext(point.x, point.y))
        show(owner)
    }

    override fun showInFocusCenter() {
        if (isOriginalWithReflection()) {
            super.showInFocusCenter()
            return
        }
        trySetContext(BePopupPositionFocusContext())
        // The focused component may be null, and the internal show accepts a null owner.
        show(WindowManager.getInstance().getFocusedComponent(project))
    }

    /**
     * In reflection mode the base class shows the popup, and the screen-point context is still
     * stored and the internal show still runs.
     */
    override fun show(owner: Component, aScreenX: Int, aScreenY: Int, considerForcedXY: Boolean) {
        if (isOriginalWithReflection())
            super.show(owner, aScreenX, aScreenY, considerForcedXY)
        trySetContext(BePopupPositionScreenPointContext(aScreenX, aScreenY))
        show(owner)
    }

    private fun toBeControlSize(size: Dimension): BeControlSize {
        return BeControlSizeCustom(size.width, size.height)
    }

    override fun show(owner: Component) {
        // Routes the non-null override to the internal overload that accepts null.
        show(owner as Component?)
    }

    /**
     * Order matters here. Listeners are notified, the model is built, the remote wiring is
     * registered, and only then are loaded and resize fired and the content marked as showing.
     */
    internal fun show(owner: Component?) {
        settings.popupListeners.forEach {
            it?.beforeShown(LightweightWindowEvent(this))
        }
        // Everything registered below is tied to this lifetime. It ends when the host removes the
        // popup or, on a local session, when the popup closes.
        val lt = Lifetime.Eternal.createNested()
        settings.owner = owner
        this.popupModel = settings.getBeModel(lt, this, popupContentProvider)

        content.putClientProperty(decryptString(405831310, -405826965, 405800069), true)

        // Captured once so that message pumping and the removal callback both run under the
        // modality that was active when the popup was shown.
        val modalityState = ModalityState.current()
        if (!settings.session.isLocal) {
            val session = settings.session
            val host = BackendPopupModelHost.getInstance(session)

            val popupUiModel = host.uiModel

            // Only focusable popups on the controller get a BackendPopupWindow stored under the
            // model. When the model's result becomes CLOSE, that window is looked up by the
            // model's dataId, or by popupId if dataId is unset, and then disposed.
            if (settings.focusable && session.isController) {
                val window = ComponentUtil.getWindow(owner)
                val backendPopupWindow = BackendPopupWindow(window)

                ConverterStorage.getInstance(session).storeComponent(backendPopupWindow, popupModel!!, lt)
                popupModel!!.result.advise(lt) { result ->
                    if (result == DialogResult.CLOSE) {
                        val id = popupModel!!.dataId.valueOrNull ?: popupId
                        getPopupWindow(id, session)?.dispose()
                    }
                }
            }

            LOG.trace(decryptString(405831305, 405820572, 405800069) + popupId + decryptString(405831306, -405818055, 405800069) + session.clientId)

            PermittedModalityProtocolEntities.getInstance().setModalityForPumping(lt, popupModel!!, modalityState)
            // Registering the model in activePopups under popupId exposes the popup to the client.
            // The removal handler runs whenever that key is removed, whether the client removed it
            // or dispose did.
            popupUiModel.activePopups[popupId] = popupModel!!
            popupUiModel.activePopups.adviseRemoveItem(lt, popupId, modalityState) {
                LOG.trace(decryptString(-884472046, 884450119, -884441816) + popupId + decryptString(-884472043, -884446067, -884441816) + session.clientId)
                setOk(settings.ok)
                // The model is cleared before cancel, so cancel's popupModel?.result write does
                // nothing for a popup that was already removed.
                popupModel = null
                BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
                    LOG.trace(decryptString(-542802765, 542811785, -542833013) + session.clientId)
                    // The lifetime ends first, then the popup is cancelled, then the provider's
                    // final runnable runs. All three run inside the UI interaction marker.
                    lt.terminate()
                    this.cancel()
                    popupContentProvider.finalRunnable?.run()
                }
            }
        } else addListener(object : JBPopupListener { override fun onClosed(event: LightweightWindowEvent) { lt.terminate() } })

        if (settings.session.isController)
            // beforeShow only runs for the controller session.
            beforeShow()

        if (isOriginalWithReflection()) {
            reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
        }
        // The loaded signal is fired first and the default size second, so the client receives the
        // model before its first resize.
        popupModel!!.loaded.fire()

        popupModel!!.resize.fire(BeControlSizes.defaultSize)
        // Marking the content as showing and giving it the owner as foster parent lets Swing code
        // treat it as displayed and inside the owner's hierarchy.
        UIUtil.markAsShowing(content, true)
        UIUtil.setFosterParent(content, owner)
        val windowAncestor = SwingUtilities.getWindowAncestor(component)
        (windowAncestor as? JWindow)?.rootPane?.putClientProperty(decryptString(405831307, -405806203, 405800069), this)
        isShown = true
        isVisible = true
    }

    override fun canShow(): Boolean {
        if (isOriginalWithReflection())
            return super.canShow()
        return true
    }

    override fun getContent(): JComponent {
        if (isOriginalWithReflection())
            return super.getContent()
        // Outside reflection mode the content always comes from the provider, never from the base
        // class.
        return popupContentProvider.getInitialContent()
    }

    override fun showCenteredInCurrentWindow(project: Project) {
        if (isOriginalWithReflection()) {
            super.showCenteredInCurrentWindow(project)
            return
        }
        trySetContext(BePopupPositionActiveWindowContext(project.getRdProjectId()))
        show(getCurrentWindow(project))
    }

    /**
     * The first context stored wins. For example, showInCenterOf stores a component context, and
     * the screen-point context that a later show(owner, x, y) tries to store is ignored.
     */
    private fun trySetContext(popupContext: BePopupPositionContext) {
        if (settings.getContext() != null) return
        settings.setContext(popupContext)
    }

    override fun setSize(size: Dimension) {
        if (isOriginalWithReflection())
            super.setSize(size)
        settings.size = size
        // Only a lux content provider pushes the new size to a live model. Before show, popupModel
        // is null and the size is only stored.
        if (popupContentProvider is BeLuxPopupContentProvider) {
            popupModel?.let {
                val beSize = if (settings.size != null) toBeControlSize(settings.size!!) else BeControlSizes.defaultSize
                it.resize.fire(beSize)
            }
        }
    }

    /**
     * The explicit size comes first, then the base class size, then the preferred size of the
     * provider's initial content.
     */
    override fun getSize(): Dimension = settings.size ?: super.getSize() ?: popupContentProvider.getInitialContent().preferredSize

    override fun cancel(e: InputEvent?) {
        // The CANCEL result reaches the client through the model. The stacking dispatcher is only
        // told when an application instance exists.
        popupModel?.result?.set(DialogResult.CANCEL)
        if (ApplicationManager.getApplication() != null) {
            StackingPopupDispatcher.getInstance().onPopupHidden(this)
        }
        super.cancel(e)
    }

    override fun pack(width: Boolean, height: Boolean) {
        if (isOriginalWithReflection())
            super.pack(width, height)
        popupModel?.resize?.fire(BeControlSizes.defaultSize)
    }

    override fun dispose() {
        // A second call returns at once, so the model and host entry are not touched twice.
        if (isDisposed) return
        // CLOSE is set before cancel, so the result handler registered in show disposes the stored
        // popup window. Then cancel writes CANCEL.
        popupModel?.result?.set(DialogResult.CLOSE)
        cancel(null)
        UIUtil.markAsShowing(content, false)
        isShown = false
        isVisible = false

        val session = settings.session
        if (session.isRemote && !isDisposed) {
            // Removing the host entry triggers the removal handler registered in show, which ends
            // the lifetime and runs the final runnable.
            BackendPopupModelHost.getInstance(session).uiModel.activePopups.remove(popupId)
        }
        isDisposed = true

        super.dispose()
    }

    override fun isDisposed(): Boolean {
        if (isOriginalWithReflection())
            return super.isDisposed()
        return isDisposed
    }

    override fun getBestPositionFor(dataContext: DataContext): Point {
        if (isOriginalWithReflection())
            return super.getBestPositionFor(dataContext)
        // Outside reflection mode no local position is computed, and the origin is returned.
        return Point()
    }

    override fun removeListener(listener: JBPopupListener) {
        super.removeListener(listener)
        settings.popupListeners.remove(listener)
    }

    override fun isFocused(): Boolean {
        if (isOriginalWithReflection())
            return super.isFocused()
        return false
    }

    override fun moveToFitScreen() {
        // The check is inverted compared with the other overrides. Only reflection mode moves the
        // popup to fit the screen, and otherwise the call is a no-op.
        if (!isOriginalWithReflection())
            return
        super.moveToFitScreen()
    }

    /**
     * Hint display requests are ignored in both modes.
     */
    override fun setShowHints(show: Boolean) {
    }

    override fun isNativePopup(): Boolean {
        if (isOriginalWithReflection())
            return super.isNativePopup()
        return false
    }
}

/**
 * Trace output for the popup host lifecycle in show uses this logger.
 */
private val LOG = logger<BackendBeAbstractPopup>()
