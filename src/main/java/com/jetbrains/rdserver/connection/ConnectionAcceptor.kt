/*
 * Decides which of one or more connection wires for a single session request is accepted, gating
 * them all on one shared confirmation decision. Each accept call registers a wire, starts
 * confirmation at most once through the connection manager, and returns a future derived from one
 * shared wire future. The confirmation result arrives in a state future: a decline or guest-limit
 * result completes the shared future without a wire, while any other result picks the confirming
 * wire or, failing that, the first registered wire. Once the shared future completes, the chosen
 * wire's status is watched, and any status other than connecting or connected ends the lifetime,
 * which removes this acceptor from the manager via invokeLater. Each caller's future turns the
 * shared outcome into a ConnectionResult, and a wire that was not chosen gets DECLINED.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.codeWithMe.model.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectingStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionWire
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.listener.ConnectionManager
import com.jetbrains.rdserver.listener.ConnectionRequest
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class ConnectionAcceptor(
    val connectionManager: ConnectionManager,
    val request: ConnectionRequest,
    private val requiresConfirmation: Boolean
) {
    companion object {
        /**
         * XOR masks applied by character position, cycled modulo 7 while the table is filled.
         */
        private val CHUNK_KEYS = intArrayOf(119, 67, 13, 72, 105, 118, 70)

        /**
         * Looked up by the low byte of an entry's first encoded character to get the starting
         * offset for both rolling keys in decrypt.
         */
        private val KEY_OFFSETS = intArrayOf(
            4, 165, 181, 236, 150, 18, 168, 169, 229, 8,
            128, 206, 64, 35, 161, 184, 240, 188, 116, 239,
            89, 103, 112, 11, 253, 142, 144, 110, 130, 23,
            111, 98, 0, 48, 34, 61, 187, 84, 163, 102,
            194, 205, 125, 183, 200, 41, 230, 29, 70, 119,
            49, 158, 192, 221, 123, 93, 153, 3, 50, 37,
            6, 60, 173, 28, 208, 213, 216, 197, 244, 254,
            134, 96, 249, 214, 118, 2, 27, 215, 71, 54,
            79, 106, 166, 39, 94, 225, 189, 66, 7, 202,
            210, 38, 51, 82, 137, 90, 95, 235, 223, 186,
            224, 247, 185, 52, 191, 152, 73, 74, 57, 154,
            143, 204, 58, 109, 132, 174, 53, 136, 172, 226,
            147, 164, 33, 36, 170, 175, 67, 139, 108, 155,
            255, 234, 14, 63, 24, 97, 25, 22, 238, 156,
            83, 43, 47, 76, 62, 159, 31, 250, 104, 148,
            180, 203, 87, 121, 201, 65, 146, 212, 211, 138,
            222, 199, 237, 1, 126, 246, 21, 190, 182, 99,
            12, 15, 157, 151, 91, 219, 77, 107, 122, 9,
            85, 101, 13, 120, 86, 124, 196, 75, 46, 209,
            171, 145, 252, 16, 26, 30, 127, 131, 141, 193,
            220, 5, 56, 242, 245, 117, 178, 241, 233, 129,
            68, 179, 115, 78, 40, 207, 133, 10, 72, 32,
            232, 218, 140, 81, 20, 17, 176, 135, 162, 45,
            113, 44, 88, 217, 42, 59, 80, 251, 227, 167,
            92, 160, 19, 195, 198, 149, 100, 228, 177, 105,
            248, 55, 114, 243, 69, 231
        )

        /**
         * Holds the encoded entries, indexed by the slot that decrypt derives.
         */
        private val encryptedStrings: Array<String?>
        /**
         * A lazy cache the same size as the encoded table; decrypt fills it one slot at a time.
         */
        private val decryptedStrings: Array<String?>

        // Fills the encoded string table from length-prefixed chunks.
        init {
            val strings = arrayOfNulls<String>(22)
            var count = 0
            var blob = ""
            var blobLength = "".length
            // Each chunk's length comes from the character just before it; the first blob's
            // initial length and key are set here.
            var chunkLength = '\u0011'.code
            var index = -1
            var key = 103
            var lastBlob = false
            while (true) {
                if (blob.isEmpty()) break
                index++
                val chars = blob.substring(index, index + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with the blob key combined with the position mask.
                    chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                index += chunkLength
                // If data remains, the next character gives the length of the next chunk.
                if (index < blobLength) {
                    chunkLength = blob[index].code
                    continue
                }
                // The second blob uses its own first length and key; after it is read, the loop
                // stops.
                if (lastBlob) break
                blob = ""
                blobLength = "".length
                chunkLength = '$'.code
                index = -1
                key = 37
                lastBlob = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(22)
        }

        private val LOG = com.intellij.openapi.diagnostic.Logger.getInstance(ConnectionAcceptor::class.java)

        // Decodes and caches an entry of the string table.
        private fun decrypt(id: Int, seed: Int, key: Int): String {
            // Callers must pass arguments whose XOR lands inside the 22-slot table, because a
            // larger slot indexes past the array.
            val slot = (id xor key xor 0x36be) and 0xffff
            if (decryptedStrings[slot] == null) {
                // An empty slot yields its number padded to three digits, for example slot 7 gives
                // "007", and this value is not cached.
                val chars = (encryptedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                val mixed = seed xor key
                // The even-position key starts from the low byte of seed xor key and the
                // odd-position key from the next byte, each reduced by the offset and wrapped into
                // 0..255: a low byte of 10 with offset 20 gives -10 + 256 = 246.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The next key is the old key rotated right by 3 within 8 bits, XORed with
                        // the decoded character, so each key depends on earlier output. For
                        // example, 0x01 rotates to 0x20.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls for this slot return the cached text whatever seed and key they
                // pass.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

    val sessionId: String = request.sessionId
    val clientName: String = request.clientName
    private val lifetimeDefinition = LifetimeDefinition()
    /**
     * Completed by the connection manager with the confirmation decision.
     */
    private val stateFuture = CompletableFuture<ConfirmationResult>()
    /**
     * Completed once with the chosen wire, or with none, and shared by every caller of accept.
     */
    private val wireFuture = CompletableFuture<Pair<ConnectionWire?, ConfirmationResult?>>()
    private val wires = ArrayList<ConnectionWire>()
    /**
     * Guarantees that only the first accept call asks for confirmation; later requests and tokens
     * are ignored.
     */
    private val confirmationStarted = AtomicBoolean()
    /**
     * The first registered wire that needs confirmation; it is preferred when the decision is
     * delivered.
     */
    private var activeWire: ConnectionWire? = null

    fun terminate() {
        lifetimeDefinition.terminate()
    }

    init {
        // The handlers are attached during construction so they react however early either future
        // completes.
        stateFuture.thenAccept(this::handleState)
        lifetimeDefinition.onTermination(this::onWireStatusTermination)
        wireFuture.handle<Any?>(this::onWireHandled)
    }

    private fun onStateReceived(result: ConfirmationResult) {
        // Only the first decision sticks, which makes the delayed call from handleState harmless
        // if accept already delivered it.
        if (wireFuture.isDone) return

        // With no confirming wire, the first registered wire is used, so at least one wire must
        // have been added by now.
        val wire = activeWire ?: synchronized(wires) { wires.first() }
        val stringKey = 136908741965529L
        LOG.debug {
            decrypt(-1930530030 - 12973, -1930530030 - 21750, stringKey.toInt()) + wire.id +
                decrypt(-1930530030 - 12974, 1930530030 + 16076, stringKey.toInt()) + sessionId
        }
        wireFuture.complete(Pair<ConnectionWire?, ConfirmationResult?>(wire, result))
    }

    private fun askForConfirmation(request: ConnectionRequest, token: ConnectionToken?) {
        val confirmationStarted = this.confirmationStarted.compareAndSet(false, true)
        if (!confirmationStarted) return

        connectionManager.askForConfirmationIfNeeded(sessionId, request, token, stateFuture)
    }

    /**
     * A wire without a descriptor or settings counts as not needing confirmation.
     */
    private fun requiresConfirmation(wire: ConnectionWire): Boolean {
        val wireModel = wire.descriptor ?: return false
        return wireModel.settings?.isConfirmationRequired ?: false
    }

    fun accept(wire: ConnectionWire, request: ConnectionRequest, token: ConnectionToken?): CompletableFuture<ConnectionResult> {
        val stringKey = 120133930842497L
        if (requiresConfirmation(wire)) {
            if (activeWire == null) {
                LOG.debug {
                    decrypt(-599383110 - 21633, 599383110 + (-29212).toChar().code, stringKey.toInt()) + wire.id +
                        decrypt(-599383110 - 21634, -599383110 - 11736, stringKey.toInt())
                }
                this.activeWire = wire
                // If the decision arrived before this wire, it is delivered now instead of waiting
                // out the delay in handleState.
                if (stateFuture.isDone) {
                    LOG.debug { decrypt(-599383110 - 21635, 599383110 + 28733, stringKey.toInt()) + stateFuture.get() }
                    onStateReceived(stateFuture.get())
                }
            }
        }

        synchronized(wires) {
            wires.add(wire)
        }
        LOG.debug {
            decrypt(-599383110 - 21637, -599383110 - 19033, stringKey.toInt()) + wire.id +
                decrypt(-599383110 - 21638, -599383110 - 25634, stringKey.toInt()) + sessionId
        }
        // This runs on every call, but only the first call reaches the manager.
        askForConfirmation(request, token)

        // Each caller gets its own mapping of the shared outcome for its own wire.
        return wireFuture.handle {
                result, throwable -> logWireResult(wire, result, throwable)
        }

    }

    /**
     * Runs when the lifetime ends, whether from terminate, a missing wire, or a dropped status.
     */
    private fun onWireStatusTermination() {
        val stringKey = 81137206420503L
        LOG.debug {
            decrypt(979223970 + 3333, -979223970 - -16874, stringKey.toInt()) + sessionId +
                decrypt(979223970 + 3332, 979223970 + 7739, stringKey.toInt())
        }
        // Removal is deferred with invokeLater rather than done inside the termination callback.
        com.intellij.util.application.invokeLater(this::scheduleRemoval)
    }

    private fun scheduleRemoval() {
        connectionManager.remove(this)
    }

    private fun handleState(state: ConfirmationResult?) {
        when (state) {
            // A null wire makes logWireResult apply this outcome to every waiting wire.
            ConfirmationResult.DECLINED, ConfirmationResult.GUEST_LIMIT_REACHED -> wireFuture.complete(Pair(null, state))
            else -> {
                if (activeWire != null) {
                    onStateReceived(state!!)
                }
                else {
                    // With no confirming wire yet, it waits two seconds so one can register, then
                    // falls back to the first registered wire.
                    val delayFuture = Duration.ofSeconds(2).delayFuture()
                    delayFuture.thenAccept { onStateReceived(state!!) }
                }
            }
        }
    }

    private fun onWireHandled(result: Pair<ConnectionWire?, ConfirmationResult?>, throwable: Throwable?) : Any? {
        // A decline carries no wire, so the lifetime ends at once and the acceptor is removed; a
        // wire without status does the same.
        val wire = result.first ?: return lifetimeDefinition.terminate()
        val state = wire.status ?: return lifetimeDefinition.terminate()
        // The subscription lasts only as long as this acceptor's lifetime.
        state.advise(lifetimeDefinition.lifetime, this::onWireStatus)
        return Unit
    }

    private fun onWireStatus(status: ConnectionStatus) {
        // Connected and connecting keep the session alive; any other status ends it.
        if (status == ConnectedStatus) return
        if (status == ConnectingStatus) return

        lifetimeDefinition.terminate()
    }

    private fun logWireResult(wire: ConnectionWire, result: Pair<ConnectionWire?, ConfirmationResult?>, throwable: Throwable?): ConnectionResult {
        val resultWire = result.first
        val state = result.second

        val stringKey = 1988836352103L
        LOG.debug {
            decrypt(266465310 + 26282, -266465310 - 19753, stringKey.toInt()) + wire.id +
                decrypt(266465310 + 26285, 266465310 + 26441, stringKey.toInt()) + resultWire?.id +
                decrypt(266465310 + 26284, 266465310 + 29227, stringKey.toInt()) + state
        }

        // A result without a wire applies to every waiting wire.
        val accepted = resultWire === wire || resultWire == null
        LOG.debug { decrypt(266465310 + 26287, -266465310 - 8099, stringKey.toInt()) + accepted }

        // For example, with wires A and B where B was chosen, A's future gets DECLINED and B's
        // gets the mapped decision.
        if (!accepted) return ConnectionResult.DECLINED

        return when (state!!) {
            ConfirmationResult.ACCEPTED -> ConnectionResult.ACCEPTED
            ConfirmationResult.PASSWORD_REQUIRED -> ConnectionResult.PASSWORD_REQUIRED
            // A confirmation decline maps to USER_DECLINED, which keeps it apart from the DECLINED
            // given to a wire that was not chosen.
            ConfirmationResult.DECLINED -> ConnectionResult.USER_DECLINED
            ConfirmationResult.GUEST_LIMIT_REACHED -> ConnectionResult.GUEST_LIMIT_REACHED
        }
    }
}
