package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

/**
 * Decides which Swing components are shown through a backend control model and binds each one by
 * converting it to that model, suppressing local editor painting for the binding's lifetime and
 * picking the component that will host the control.
 */
class LuxBackendLocalBeControlBinder: LuxBackendLocalBinder {
    /**
     * Checks run in order and the first match wins; every accepted case returns
     * ACCEPT_SKIP_SUBTREE, so an accepted component's children are not offered for acceptance on
     * their own.
     */
    override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
        if (RemoteTransferUIManager.isWellBeControlizable(component)) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        if (component is ConsoleViewImpl && shouldAcceptComponent(component)) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter))
            return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        if (component is JBCefBrowser.MyPanel) return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
        return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }

    override fun bind(
        lifetime: Lifetime,
        component: JComponent,
        adapter: LuxComponentAdapter
    ): LuxBackendLocalBinder.BindingInfo? {
        // Without a session there is nothing to convert against, so the binder logs the adapter
        // and returns null before any model is built or painting is suppressed.
        val session = adapter.getSession() ?: run {
            logger.error(decryptString(1132313730 + 22657, -1132313730 - 48566, 131092124159297L.toInt()) + adapter)
            return null
        }
        val beModel = component.toBeModel(
            TrackOptions(session, context = BeConversionContext.LUX),
            lifetime
        )
        // Painting suppression is tied to the same lifetime as the model, so the editor paints
        // locally again once the binding ends.
        suppressPainting(component, lifetime)
        val hostComponent = getHostComponent(component)
        return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(beModel), hostComponent)
    }

    private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
        // LanguageConsoleImpl is a ConsoleViewImpl subclass, so its branch must come before the
        // ConsoleViewImpl branch or its console editor would keep painting; a browser panel has no
        // editor to suppress, and any other type is only logged.
        when (component) {
            is EditorComponentImpl -> {
                suppressEditorPainting(component.editor, lifetime)
            }
            is LanguageConsoleImpl -> {
                suppressEditorPainting(component.editor as EditorImpl, lifetime)
                suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
            }
            is ConsoleViewImpl -> {
                suppressEditorPainting(component.editor as EditorImpl, lifetime)
            }
            is JBCefBrowser.MyPanel -> {
            }
            else -> logger.warn(decryptString(1789367640 - 3889, 1789367640 + 9904, 135233129668201L.toInt()) + component)
        }
    }

    /**
     * Suppresses painting of the editor while the lifetime is alive.
     */
    private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
        // bracketIfAlive runs the first action only if the lifetime is still alive and the second
        // one when it terminates, so a binding made on an already ended lifetime never leaves the
        // editor suppressed.
        lifetime.bracketIfAlive({
            editor.suppressPainting(true)
        }, {
            editor.suppressPainting(false)
        })
    }

    /**
     * For an editor the host is its scroll pane rather than the inner content component, so the
     * whole scrolled area is covered by the bound control.
     */
    private fun getHostComponent(component: JComponent): JComponent =
        if (component is EditorComponentImpl) component.editor.scrollPane else component

    /**
     * Accept editor if it is suitable for Lux backend local controls.
     */
    private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
        // Rejections are checked cheapest first: an explicit ban, then diff editors, then the
        // window and hierarchy checks.
        val editor = component.editor
        if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) return false
        if (editor.editorKind == EditorKind.DIFF) {
            return false
        }

        // The property is compared to true with ==, so a missing or non-Boolean value counts as
        // outside the settings dialog.
        val isInsideEditorSettingsDialog = ((adapter.window as? RootPaneContainer)?.rootPane
            ?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY)) == true
        return !isInsideEditorSettingsDialog &&
                !isWindowOrItsAncestorModal(adapter.window) &&
                !component.editor.component.isInsideScrollPane()
    }

    /**
     * Walks the owner chain recursively, so a non-modal frame owned by a modal dialog still counts
     * as modal; the chain stops at a window with no owner.
     */
    private fun isWindowOrItsAncestorModal(window: Window): Boolean {
        if (window is Dialog && window.isModal) return true
        val owner = window.owner
        if (owner != null) {
            return isWindowOrItsAncestorModal(owner)
        }
        return false
    }

    /**
     * Walks up the parent chain and stops at the first JScrollPane found.
     */
    private fun Component.isInsideScrollPane() =
        TreeTraverse.pathToRoot(this) { it.parent }.firstOrNull { it is JScrollPane } != null

    private fun shouldAcceptComponent(component: JComponent): Boolean {
        return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
    }

    companion object {
        /**
         * Encoded entries, filled once by the init block and indexed by the slot that
         * decryptString derives.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of resolved entries by slot, so each entry is decoded at most once.
         */
        private val decryptedStrings = arrayOfNulls<String>(15)

        // Per-character masks of the packed string table
        private val SEED_TABLE = intArrayOf(
            127, 171, 114, 151, 178, 145, 52, 160, 115, 66,
            147, 146, 157, 233, 113, 130, 163, 228, 137, 224,
            28, 2, 121, 26, 60, 16, 238, 218, 92, 108,
            193, 17, 48, 72, 226, 50, 79, 235, 32, 128,
            234, 106, 167, 11, 62, 203, 221, 177, 202, 189,
            116, 13, 77, 206, 139, 242, 236, 134, 230, 170,
            6, 200, 185, 76, 14, 18, 74, 142, 107, 243,
            96, 97, 222, 82, 118, 254, 5, 4, 190, 109,
            225, 47, 93, 216, 38, 46, 20, 141, 57, 204,
            176, 9, 58, 161, 244, 215, 195, 166, 159, 78,
            232, 120, 101, 144, 172, 152, 198, 217, 143, 100,
            70, 239, 184, 199, 165, 255, 59, 43, 63, 192,
            21, 191, 56, 1, 53, 35, 117, 42, 188, 131,
            227, 252, 150, 37, 173, 174, 210, 138, 71, 64,
            186, 253, 229, 214, 39, 105, 27, 132, 180, 112,
            201, 207, 33, 223, 91, 99, 95, 110, 90, 29,
            249, 61, 44, 156, 183, 129, 54, 219, 245, 250,
            149, 3, 220, 75, 67, 148, 98, 237, 89, 231,
            10, 123, 122, 124, 94, 212, 81, 83, 49, 36,
            164, 211, 246, 133, 194, 12, 140, 125, 154, 187,
            87, 196, 205, 15, 51, 19, 31, 73, 181, 22,
            248, 41, 119, 162, 69, 55, 84, 68, 135, 85,
            30, 241, 65, 34, 25, 240, 104, 158, 169, 80,
            102, 7, 247, 8, 251, 111, 208, 197, 153, 0,
            209, 103, 179, 126, 40, 24, 213, 168, 86, 136,
            182, 155, 88, 23, 175, 45
        )

        /**
         * Splits the packed text into chunks: each chunk's length is read from the character just
         * before it, the first length is given up front, and after one segment is used up the loop
         * switches once to a second segment with its own first length and key.
         */
        init {
            val strings = arrayOfNulls<String>(15)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 14
            var offset = -1
            var key = 104
            var lastSegment = false
            while (true) {
                if (packed.isEmpty()) break
                offset++
                val chunk = packed.substring(offset, offset + chunkLength)
                // Each chunk becomes the next entry in order, so an entry's position is its slot.
                strings[count++] = unpackChunk(chunk, key)
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastSegment) break
                packed = ""
                packedLength = packed.length
                chunkLength = 2
                offset = -1
                key = 118
                lastSegment = true
            }
            encryptedStrings = strings
        }

        private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

        /**
         * Each character is XORed with key XOR a mask that cycles every seven positions; the same
         * call undoes itself, because XOR with a fixed value twice restores the character.
         */
        private fun unpackChunk(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 91
                    2 -> 9
                    3 -> 117
                    4 -> 84
                    5 -> 31
                    else -> 9
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Resolves an entry of the packed string table, caching the result.
         */
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The three-way XOR is kept to 16 bits to give the slot; index and seed take part only
            // through this and the later key mixing.
            val slot = (index xor key xor 0x5845) and 0xffff
            if (decryptedStrings[slot] == null) {
                // A slot with no entry falls back to its number padded to three digits, for
                // example slot 7 gives "007", and that fallback is returned without being cached.
                val chars = (encryptedStrings.getOrNull(slot) ?: return slot.toString().padStart(3, '0')).toCharArray()
                // The low byte of the first encoded character selects the shift, which is why
                // SEED_TABLE has one entry per byte value.
                val shift = SEED_TABLE[chars[0].code and 0xff]
                val mixed = seed xor key
                // The low byte of seed XOR key, minus the shift and wrapped into 0..255, keys the
                // even positions; for example 10 - 30 = -20 becomes 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The second byte of the same mix, minus the same shift, keys the odd positions in
                // the same way.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The next even key is the previous one rotated right by three bits within
                        // a byte (1 becomes 32), XORed with the just decoded character, so each
                        // output depends on all earlier ones at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning makes repeated lookups of the same slot return the same String
                // instance.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
