/*
 * Opens a server socket for incoming direct TCP connections and turns each accepted socket into a
 * connection session that runs under the caller's lifetime. The public entry point picks an
 * address and passes to startListening, which binds either a fixed port or the first free port
 * from a start value. A daemon thread then runs the accept loop, and each session is launched on
 * the IO dispatcher. When a bind fails, checkPorts looks for processes holding the port on Linux.
 * Log texts come from a string table that the companion unpacks once and decodes lazily per entry.
 */
package com.jetbrains.rdserver.listener

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.codeWithMe.model.ConnectionType
import com.jetbrains.rd.platform.codeWithMe.session.SessionTokenProvider
import com.jetbrains.rd.platform.codeWithMe.session.connection.ConnectionSession
import com.jetbrains.rd.platform.codeWithMe.session.connection.SocketChannelTransport
import com.jetbrains.rd.platform.codeWithMe.session.connection.SocketConnectionSession
import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.HandshakeConfig
import com.jetbrains.rd.platform.codeWithMe.session.connection.incoming.IncomingConnection
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.session.validation.SessionAcceptanceValidator
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers

@Service
class PortListener {
    companion object {
        /**
         * Per-position XOR mask used while unpacking the table, cycled with index % 7, so position
         * 9 reuses entry 2.
         */
        private val DECODE_MASK = intArrayOf(79, 46, 20, 48, 48, 80, 16)

        /**
         * Lookup from the first character's low byte to the subtraction applied to both key bytes
         * in decodeString.
         */
        private val DECODE_SHIFTS = intArrayOf(
            220, 31, 194, 44, 34, 8, 101, 112, 10, 94,
            84, 177, 113, 19, 80, 21, 213, 29, 28, 221,
            62, 89, 148, 238, 206, 179, 139, 171, 236, 45,
            147, 122, 88, 134, 15, 92, 120, 234, 108, 172,
            196, 24, 151, 27, 235, 136, 20, 118, 18, 99,
            74, 5, 223, 204, 244, 105, 188, 250, 14, 0,
            128, 17, 207, 132, 22, 252, 246, 195, 116, 68,
            254, 11, 138, 63, 197, 176, 216, 239, 210, 170,
            64, 149, 141, 255, 137, 135, 212, 40, 251, 240,
            57, 189, 96, 180, 198, 42, 217, 121, 156, 93,
            226, 129, 127, 114, 78, 75, 248, 30, 107, 4,
            133, 214, 231, 38, 32, 83, 98, 166, 46, 117,
            65, 13, 222, 130, 193, 168, 85, 125, 76, 47,
            87, 36, 35, 167, 91, 163, 159, 53, 199, 6,
            55, 192, 165, 186, 82, 208, 67, 77, 160, 66,
            23, 203, 190, 142, 162, 103, 86, 187, 51, 123,
            49, 111, 205, 16, 144, 110, 52, 95, 219, 200,
            237, 54, 249, 131, 158, 182, 191, 215, 70, 174,
            228, 157, 150, 253, 201, 181, 109, 154, 229, 56,
            155, 202, 233, 39, 9, 232, 230, 152, 73, 185,
            124, 71, 243, 3, 60, 146, 79, 12, 227, 153,
            218, 2, 183, 97, 175, 81, 211, 209, 25, 58,
            104, 126, 59, 106, 224, 245, 26, 143, 100, 225,
            184, 1, 169, 90, 119, 242, 50, 178, 41, 140,
            61, 115, 43, 161, 33, 241, 37, 145, 72, 247,
            7, 69, 164, 102, 173, 48
        )

        /**
         * Unpacked but still encoded entries, filled once in init; decodeString reads these by
         * slot.
         */
        private val encodedStrings: Array<String?>
        /**
         * Lazy cache parallel to encodedStrings; a slot stays null until its first decode.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the encoded string table from its two packed parts
        init {
            // Holds at most 42 entries; a 43rd chunk would overflow this array.
            val strings = arrayOfNulls<String>(42)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // Chunk length and XOR key for the first packed part; the second part switches to
            // length 31 and key 120.
            var chunkLength = 8
            var position = -1
            var xorKey = 44
            var lastPart = false
            while (true) {
                // An empty packed part ends unpacking with no entries added.
                if (packed.isEmpty()) break
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each char is XORed with the part key combined with the cycling mask, for
                    // example key 44 xor DECODE_MASK[0] for position 0.
                    chars[index] = (chars[index].code xor (xorKey xor DECODE_MASK[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                // Interned so repeated decoded texts share one instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < packedLength) {
                    // The character right after a chunk holds the length of the next chunk;
                    // position then skips past it via the increment at the loop top.
                    chunkLength = packed[position].code
                    continue
                }
                // Stops after the second part; otherwise it switches to the second part's settings
                // below.
                if (lastPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 31
                position = -1
                xorKey = 120
                lastPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(42)
        }

        private val logger = Logger.getInstance(PortListener::class.java)

        // Decodes an entry of the string table on first use and caches it
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // Maps the caller's index and key to a table slot in the range 0 to 65535; a slot past
            // 41 would fail on the array access.
            val slot = (index xor key xor 0x5bf2) and 0xffff
            if (decodedStrings[slot] == null) {
                // A slot with no encoded entry returns the slot number as at least three digits,
                // so 7 becomes "007", and nothing is cached.
                val chars = (encodedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
                val shift = DECODE_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                // The key bytes are the low and high bytes of seed xor key, minus shift and
                // wrapped into 0..255; for example a low byte of 10 with a shift of 30 gives -20,
                // then 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (position in chars.indices) {
                    // Even and odd positions use separate rolling keys.
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // Rotates the key right by 3 bits within a byte, then mixes in the
                        // just-decoded char; for example key 1 rotates to 32, so each key depends
                        // on the text decoded before it.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Cached, so later calls for the same slot skip decoding.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

    /**
     * Starts listening for incoming connections for the given [lifetime].
     *
     * If no [address] is provided, the listener is bound to the loopback address.
     *
     * A [BindException] is thrown when the port can't be bound.
     *
     * The used address and the bound port are returned.
     **/
    fun listen(
        lifetime: Lifetime,
        connectionManager: ConnectionManager,
        address: InetAddress? = null,
        port: PortConfig = DefaultPorts,
        autoAcceptConnection: Boolean = false,
        acceptAnySession: Boolean = false,
        sessionTokenProvider: SessionTokenProvider = SessionTokenProvider { null }
    ): Pair<InetAddress, Int> {
        // The returned pair carries this address, not the channel's local address.
        val listenAddress = address ?: InetAddress.getLoopbackAddress()
        return startListening(
            lifetime,
            port,
            connectionManager,
            autoAcceptConnection,
            acceptAnySession,
            listenAddress,
            sessionTokenProvider
        )
    }

    /**
     * Tries up to five times in total, with retries going 1 to 5, and rethrows the BindException
     * from the fifth failed bind.
     */
    private fun bindAvailablePort(address: InetAddress, start: Int): ServerSocketChannel {
        val stringKey = 139277246012266L.toInt()
        var retries = 1
        val retriesAmount = 5
        while (true) {
            // Searches again from start on each attempt, because a port reported free can be taken
            // before the bind happens.
            val port = NetUtil.findFirstAvailablePort(address, start).also {
                logger.info(decodeString(46547100, -46549689, stringKey) + it)
            }

            try {
                return openChannel(address, port)
            } catch (bindException: BindException) {
                logger.info(decodeString(46547101, 46554741, stringKey) + port +
                        decodeString(46547102, -46535239, stringKey) + retries +
                        decodeString(46547103, 46558501, stringKey) + retriesAmount)
                // Only the last failure is thrown; earlier ones are logged and retried.
                if (retries == retriesAmount) {
                    throw bindException
                }
                retries++
            }
        }
        error(decodeString(46547088, -46550649, stringKey))
    }

    private fun openChannel(address: InetAddress, port: Int): ServerSocketChannel {
        // SO_REUSEADDR is set before binding so a port left in a lingering TCP state can be bound
        // again.
        val channel = ServerSocketChannel.open().apply {
            setOption(StandardSocketOptions.SO_REUSEADDR, true)
        }

        val socketAddress = InetSocketAddress(address, port)
        try {
            channel.bind(socketAddress)
        } catch (e: BindException) {
            // Closed before diagnostics so the failed channel does not leak; the original
            // exception is rethrown after checkPorts.
            channel.close()
            // Blocks the calling thread until checkPorts finishes; cancellation of the surrounding
            // progress context can interrupt it.
            runBlockingCancellable {
                checkPorts(socketAddress)
            }
            throw e
        }

        return channel
    }

    private fun startListening(
        lifetime: Lifetime,
        port: PortConfig,
        connectionManager: ConnectionManager,
        autoAcceptConnection: Boolean,
        acceptAnySession: Boolean,
        address: InetAddress,
        sessionTokenProvider: SessionTokenProvider
    ): Pair<InetAddress, Int> {
        val stringKey = 84272992180772L.toInt()
        // The when is exhaustive over FixedPort and RangePort, so both cases must yield an open
        // channel.
        val channel = when (port) {
            is FixedPort -> port.port.also {
                logger.info(decodeString(1438843359, -1438868027, stringKey) + it)
            }.let { port -> openChannel(address, port) }

            is RangePort -> port.port.also {
                logger.info(decodeString(1438843356, 1438858008, stringKey) + it)
            }.let {
                // Uses port.port as the first candidate for the free-port search.
                bindAvailablePort(address, port.port)
            }
        }

        val localAddress = channel.localAddress as InetSocketAddress
        // Read back from the bound channel, so it reflects the port actually bound; with a fixed
        // port of 0, for example, the system picks one.
        val realPort = localAddress.port

        // Closing the channel also ends a blocking accept in the loop thread with
        // AsynchronousCloseException.
        lifetime.onTermination {
            channel.closeChannel()
        }

        val hostString = localAddress.hostString
        logger.info(decodeString(1438843354, -1438849146, stringKey) + hostString + realPort)

        // Daemon, so a running accept loop does not keep the JVM alive.
        val rcvThread = thread(isDaemon = true, name = decodeString(1438843355, 1438846924, stringKey)) {
            acceptConnections(
                lifetime,
                channel,
                autoAcceptConnection,
                acceptAnySession,
                connectionManager,
                realPort,
                sessionTokenProvider
            )
        }

        // Interrupts the thread, which ends the loop; stopThread waits at most 500 ms.
        lifetime.onTermination {
            rcvThread.stopThread()
        }

        return address to realPort
    }

    private suspend fun checkPorts(address: InetSocketAddress) {
        val stringKey = 64515173869988L.toInt()
        val port = address.port
        // Process lookup is done only on Linux; other systems just log and return.
        if (!SystemInfo.isLinux) {
            logger.info(decodeString(470102616, 470119263, stringKey))
            return
        }

        // Ports of zero or below can't be looked up, so they are logged and skipped.
        if (port <= 0) {
            logger.warn(decodeString(470102617, 470090147, stringKey) + port)
            return
        }

        // A null result means the lookup threw, and runSafely already logged the exception.
        val pids = runSafely { findPortProcesses(port) }
            ?: run {
                logger.warn(decodeString(470102598, -470112215, stringKey) + port +
                        decodeString(470102599, 470122219, stringKey))
                return
            }

        if (pids.isEmpty()) {
            logger.warn(decodeString(470102596, -470122198, stringKey) + port)
            return
        }

        logger.info(decodeString(470102597, -470111011, stringKey) + port +
                decodeString(470102594, -470105722, stringKey) + pids.joinToString())

        // Each process is handled on its own, so one failure does not stop the others.
        for (pid in pids) {
            logger.warn("$port${decodeString(470102595, -470109483, stringKey)}$pid${decodeString(470102592, 470105212, stringKey)}")
            val errorMessage = runSafely {
                closePortProcess(pid)
            }

            // A null result, whether from a null return or a caught exception, takes this branch;
            // a non-null result is logged below as the error text.
            if (errorMessage == null) {
                logger.warn(decodeString(470102593, 470101915, stringKey) + pid)
                continue
            }

            logger.warn("$port${decodeString(470102606, 470113666, stringKey)}$pid${decodeString(470102607, -470103476, stringKey)}$errorMessage")
        }
    }

    /**
     * Returns null instead of throwing for ordinary failures, so checkPorts can carry on after
     * logging.
     */
    private suspend fun <T> runSafely(action: suspend () -> T): T? {
        return try {
            action()
        } catch (e: Throwable) {
            // Platform control-flow exceptions must propagate and are never logged.
            if (e is ControlFlowException) {
                throw e
            }
            // This type also covers coroutine cancellation, so cancelling checkPorts is not
            // swallowed here.
            if (e is CancellationException) {
                throw e
            }

            logger.warn(e)
            null
        }
    }

    private fun ServerSocketChannel.closeChannel() {
        this.close()
    }

    private fun Thread.stopThread() {
        val stringKey = 121296955794402L.toInt()
        this.interrupt()
        // Waits at most 500 ms; a thread still alive after that is only logged, not forced.
        this.join(500)
        if (this.isAlive) {
            logger.warn(decodeString(-1510590408, -1510578354, stringKey))
        }
    }

    private fun acceptConnections(
        lifetime: Lifetime,
        channel: ServerSocketChannel,
        autoAccept: Boolean,
        acceptAny: Boolean,
        connectionManager: ConnectionManager,
        port: Int,
        sessionTokenProvider: SessionTokenProvider
    ) {
        val stringKey = 86319694918021L.toInt()
        logger.info(decodeString(-557782423, 557781415, stringKey) + port)
        loop@ while (true) {
            try {
                when {
                    // Checked before each accept, so a terminated lifetime or closed channel ends
                    // the loop before it blocks again.
                    !lifetime.isAlive -> {
                        break@loop
                    }
                    !channel.isOpen -> {
                        break@loop
                    }
                }

                // Blocks until a client connects; a close from another thread or an interrupt
                // makes this throw.
                val accepted: SocketChannel = channel.accept()
                // Disables Nagle's algorithm so small protocol messages are sent without delay.
                accepted.socket().tcpNoDelay = true

                val remoteAddress = accepted.remoteAddress
                // The id includes the remote address with its port, so concurrent clients from one
                // host get distinct ids.
                val sessionId = decodeString(-557782424, -557778720, stringKey) + remoteAddress
                logger.info(decodeString(-557782441, 557806133, stringKey) + accepted.remoteAddress +
                        decodeString(-557782442, -557785453, stringKey) + sessionId)

                val connectionType = ConnectionType.DirectTcp
                // The lambda captures the accepted socket; a session is only built when
                // IncomingConnection invokes it.
                val incomingConnection =
                    IncomingConnection(sessionId, connectionType) { sessionLifetime, definition ->
                        createSession(sessionLifetime, definition, sessionId, accepted, acceptAny, connectionManager)
                    }

                if (autoAccept) logger.info(decodeString(-557782443, -557797616, stringKey))
                if (acceptAny) logger.info(decodeString(-557782444, -557804782, stringKey))

                // Runs on the IO dispatcher under the listener lifetime, so the accept loop keeps
                // going while this session starts.
                lifetime.launch(Dispatchers.IO) {
                    launchSession(
                        lifetime,
                        connectionType,
                        sessionId,
                        connectionManager,
                        sessionTokenProvider,
                        autoAccept,
                        incomingConnection
                    )
                }
            } catch (_: InterruptedException) {
                // An interrupt from stopThread ends the loop.
                break@loop
            } catch (_: AsynchronousCloseException) {
                // ClosedByInterruptException is a subclass, so both channel close and interrupt
                // during accept end up here.
                break@loop
            } catch (ex: Throwable) {
                // Any other failure, such as one accept error, is logged and the loop tries again.
                logger.warn(decodeString(-557782445, -557805000, stringKey) + port +
                        decodeString(-557782446, -557792420, stringKey) + ex.message, ex)
            }
        }

        logger.info(decodeString(-557782447, -557788503, stringKey) + port +
                decodeString(-557782448, 557805593, stringKey))
    }

    private fun createSession(
        lifetime: Lifetime,
        definition: LifetimeDefinition,
        sessionId: String,
        channel: SocketChannel,
        acceptAny: Boolean,
        connectionManager: ConnectionManager
    ): ConnectionSession {
        // The transport is tied to the session's definition, so terminating that definition ends
        // this socket's session.
        val transport = SocketChannelTransport(definition, sessionId, channel)
        // Passes acceptAny through and asks connectionManager whether a given session is accepted.
        val validator = SessionAcceptanceValidator(acceptAny) { given ->
            connectionManager.isSessionAccepted(given)
        }
        // Host info is read inside a lambda, so its current value is taken each time the lambda
        // runs, not when the config is built.
        val handshakeConfig = HandshakeConfig(true, validator, {
            connectionManager.hostInfo().value
        })
        return SocketConnectionSession(lifetime, definition, sessionId, handshakeConfig, true, transport)
    }
}
