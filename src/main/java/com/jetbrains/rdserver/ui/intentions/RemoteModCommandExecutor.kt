/*
 * Filters the commands that code actions apply when the session that asked for them belongs to a
 * guest, and runs everything else unchanged through the base executor. Both the interactive path
 * and the batch path first resolve whether the caller is a guest. If so, they check the whole
 * command tree with a recursive predicate, and the interactive predicate also consults a registry
 * flag for dialog-style commands. A command that fails the check is swapped for one prepared error
 * command before execution. The companion object holds encoded text tables and a decoder that
 * caches each decoded string by slot index.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModChooseMember
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

class RemoteModCommandExecutor : ModCommandExecutorImpl() {
    /**
     * All unsupported commands are represented by this one
     */
    private val commandIsNotAvailable = ModCommand
        .error(SplitBackendBundle.message(decryptString(-2033157840 - 28332, -2033157840 - 5367, 56979069324053L.toInt())))

    /**
     * This is a getter, so the registry is read on every access, and a change to the key takes
     * effect on the next check without recreating the executor.
     */
    private val canShowDialog: Boolean
        get() = Registry.`is`(decryptString(145918811, -145917948, 40007474432712L.toInt()))

    override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
        // Host and other non-guest sessions bypass filtering entirely and get the base executor's
        // normal behaviour.
        if (!isGuest(editor)) {
            super.executeInteractively(context, command, editor)
            return
        }

        // Replacement is all-or-nothing: a composite containing a single disallowed child is
        // replaced as a whole, so no part of it runs.
        val actualCommand = if (isAvailableForInteractive(command)) {
            command
        } else {
            commandIsNotAvailable
        }
        super.executeInteractively(context, actualCommand, editor)
    }

    /**
     * The `when` is used as an expression with no `else`, so the compiler requires every
     * `ModCommand` subtype to be listed, and a new subtype will not compile here until it is
     * classified. For composites, `all` on an empty child list yields true, so an empty composite
     * is allowed.
     */
    private fun isAvailableForInteractive(command: ModCommand): Boolean {
        return when (command) {
            is ModCompositeCommand -> command.commands().all { isAvailableForInteractive(it) }

            is ModUpdateSystemOptions -> false

            is ModChooseMember -> canShowDialog
            is ModShowConflicts -> canShowDialog

            is ModUpdateFileText -> true
            is ModHighlight -> true
            is ModNavigate -> true
            is ModDeleteFile -> true
            is ModCreateFile -> true
            is ModUpdateReferences -> true
            is ModCopyToClipboard -> true
            is ModStartTemplate -> true
            is ModStartRename -> true
            is ModDisplayMessage -> true
            is ModOpenUrl -> true
            is ModNothing -> true
            is ModChooseAction -> true
        }
    }

    /**
     * No editor is passed here, so guest detection falls back to the client id of the current
     * context.
     */
    override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
        if (!isGuest()) {
            return super.executeInBatch(context, command)
        }

        val actualCommand = if (isAvailableForBatch(command)) {
            command
        } else {
            commandIsNotAvailable
        }
        return super.executeInBatch(context, actualCommand)
    }

    /**
     * This differs from the interactive check only in that member choosers and conflict views are
     * always allowed, whatever the registry flag says.
     */
    private fun isAvailableForBatch(command: ModCommand): Boolean {
        return when (command) {
            is ModCompositeCommand -> command.commands().all { isAvailableForBatch(it) }

            is ModUpdateSystemOptions -> false

            is ModChooseMember -> true
            is ModShowConflicts -> true

            is ModUpdateFileText -> true
            is ModHighlight -> true
            is ModNavigate -> true
            is ModDeleteFile -> true
            is ModCreateFile -> true
            is ModUpdateReferences -> true
            is ModCopyToClipboard -> true
            is ModStartTemplate -> true
            is ModStartRename -> true
            is ModDisplayMessage -> true
            is ModOpenUrl -> true
            is ModNothing -> true
            is ModChooseAction -> true
        }
    }

    /**
     * The client that owns the editor takes precedence over the current context. A missing session
     * or a null `isGuest` compares unequal to true, so unknown clients are treated as non-guests.
     */
    private fun isGuest(editor: Editor? = null): Boolean {
        val clientId: ClientId? = editor?.let { ClientEditorManager.getClientId(it) }
        val id = clientId ?: ClientId.current

        return ClientSessionsManager.getAppSession(id)?.isGuest == true
    }

    // Strings are kept encoded and decoded lazily on first use.
    private companion object {
        /**
         * These seven values cycle by character position during unpacking and are combined with
         * the per-call key, so position 8 uses the mask at index 1, which is 36.
         */
        private val CHUNK_MASKS = intArrayOf(88, 36, 86, 27, 33, 35, 106)

        /**
         * There are 256 entries, indexed by the low byte of a string's first encoded character,
         * giving the shift subtracted from both running keys.
         */
        private val SEED_TABLE = intArrayOf(
            69, 210, 96, 143, 104, 254, 75, 148, 139, 0, 85, 21, 141, 140, 217, 156,
            50, 98, 162, 250, 154, 10, 136, 196, 200, 51, 88, 228, 193, 114, 106, 52,
            157, 28, 184, 6, 224, 243, 209, 183, 248, 242, 155, 41, 170, 153, 18, 192,
            63, 54, 231, 5, 118, 239, 7, 240, 152, 178, 208, 158, 79, 236, 3, 14,
            87, 226, 126, 117, 255, 233, 197, 149, 230, 203, 219, 119, 73, 46, 48, 135,
            222, 62, 71, 109, 47, 20, 165, 204, 107, 76, 95, 17, 53, 123, 218, 9,
            45, 103, 112, 74, 199, 227, 214, 169, 92, 36, 16, 187, 49, 198, 137, 205,
            185, 252, 116, 97, 83, 190, 191, 125, 235, 65, 161, 1, 220, 247, 60, 55,
            253, 177, 38, 64, 130, 44, 166, 159, 102, 78, 131, 12, 145, 237, 105, 182,
            33, 234, 113, 175, 207, 229, 42, 84, 121, 110, 67, 174, 225, 172, 176, 151,
            245, 77, 206, 142, 40, 171, 32, 202, 81, 138, 27, 163, 249, 91, 11, 115,
            167, 238, 70, 179, 129, 120, 168, 150, 186, 25, 212, 57, 246, 31, 251, 127,
            213, 30, 68, 43, 122, 144, 111, 108, 19, 58, 180, 132, 56, 194, 80, 4,
            22, 86, 8, 24, 215, 89, 100, 35, 164, 201, 134, 124, 160, 189, 34, 13,
            241, 72, 15, 244, 94, 93, 66, 223, 101, 181, 90, 147, 99, 2, 61, 146,
            188, 133, 195, 39, 128, 232, 221, 216, 82, 29, 26, 211, 59, 37, 23, 173
        )

        /**
         * Both arrays share the same 11 slot indices; the second caches decoded results so each
         * slot is decoded at most once.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls(11)
        private val decryptedStrings: Array<String?> = arrayOfNulls(11)

        /**
         * The second call starts storing at the index where the first call stopped, so the two
         * groups occupy consecutive slots.
         */
        init {
            val count = unpackStrings("", 26, 29, 0)
            unpackStrings("", 19, 124, count)
        }

        /**
         * Splits [blob] into length-prefixed chunks, unmasks each one and stores it starting at [start].
         * Returns the index after the last stored chunk.
         */
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                if (blob.isEmpty()) return index
                // Only the first chunk's length comes from the parameter. Every later chunk is
                // preceded by one character whose code is that chunk's length, read below before
                // advancing past it.
                val chars = blob.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
                }
                encodedStrings[index++] = String(chars).intern()
                offset += length
                if (offset >= blob.length) {
                    return index
                }
                length = blob[offset].code
                offset++
            }
        }

        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits form the slot index. An index outside the arrays, or a slot
            // never filled, yields the index padded to three digits, for example 7 becomes "007",
            // and that result is not cached.
            val index = (id xor key xor 0xffffc191.toInt()) and 0xffff
            decryptedStrings.getOrNull(index)?.let { return it }

            val chars = (encodedStrings.getOrNull(index) ?: return index.toString().padStart(3, '0')).toCharArray()
            val shift = SEED_TABLE[chars[0].code and 0xff]
            val mixed = seed xor key
            // The difference is wrapped into the range 0..255, so a low byte of 10 with a shift of
            // 30 gives -20, which becomes 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character, its key is
            // rotated right by 3 within a byte and XORed with the just-decoded character, so every
            // output depends on all earlier characters of the same parity.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Interning plus caching means repeated calls with the same arguments return the same
            // instance without decoding again.
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }
}
