/*
 * Runs an SSH agent on a local IPC endpoint and answers each client by calling an
 * SshAgentConnection. A daemon thread opens the endpoint, accepts one client at a time and handles
 * each request frame in turn. Identity and sign requests go to the connection, and extension
 * requests get a failure reply. start() launches the thread and suspends until the endpoint has
 * opened or failed. When the lifetime ends or close() runs, the endpoint is closed, which also
 * ends the accept loop.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread

/**
 * Forwards messages between a local IPC, that mimics an SSH agent, and an [SshAgentConnection].
 */
class SshAgentForwarder(val lifetime: Lifetime, private val sshRemoteAgentProxy: SshAgentConnection, private val ipcKeyToReuse: String?) {

    /**
     * The string tables below are set up before ipcFactory, because the unsupported-platform
     * branch of that initializer already calls decryptString.
     */
    companion object {
        // Per-character masks used while unpacking the packed string table
        private val unpackKeys = intArrayOf(39, 79, 106, 99, 30, 65, 28)

        // Offsets selected by the first character of a packed string
        private val seedOffsets = intArrayOf(
            24, 123, 185, 203, 100, 189, 177, 138, 117, 67,
            7, 88, 54, 180, 47, 19, 65, 79, 241, 87,
            161, 213, 235, 204, 66, 37, 144, 209, 220, 234,
            59, 114, 51, 145, 95, 221, 198, 78, 170, 186,
            125, 182, 244, 245, 219, 28, 133, 33, 248, 179,
            230, 184, 102, 236, 22, 201, 181, 211, 218, 127,
            98, 118, 141, 48, 134, 92, 231, 232, 74, 147,
            83, 57, 160, 162, 90, 18, 17, 36, 156, 64,
            158, 197, 183, 188, 126, 242, 222, 229, 46, 105,
            142, 150, 63, 76, 146, 103, 206, 226, 99, 249,
            152, 237, 176, 5, 55, 193, 157, 216, 34, 227,
            239, 208, 112, 84, 69, 42, 56, 115, 223, 224,
            2, 50, 207, 240, 136, 212, 246, 71, 124, 21,
            41, 255, 148, 45, 43, 32, 154, 121, 159, 82,
            251, 91, 93, 53, 199, 190, 120, 233, 109, 89,
            80, 44, 108, 191, 15, 153, 116, 210, 10, 111,
            163, 107, 29, 247, 173, 171, 13, 60, 106, 149,
            73, 31, 172, 243, 196, 252, 139, 49, 38, 77,
            130, 9, 4, 128, 174, 94, 52, 39, 12, 168,
            137, 61, 192, 110, 68, 30, 35, 72, 217, 175,
            228, 40, 205, 101, 225, 200, 16, 0, 131, 14,
            215, 113, 253, 254, 151, 97, 27, 195, 164, 1,
            155, 3, 96, 86, 135, 166, 143, 178, 132, 119,
            140, 85, 129, 81, 169, 6, 104, 11, 202, 70,
            62, 122, 26, 75, 20, 238, 23, 58, 214, 25,
            187, 167, 194, 250, 165, 8
        )

        /**
         * Packed entries indexed by decryptString; a null slot makes decryptString return the
         * index as text.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()
        /**
         * Cache with the same 34 slots as encryptedStrings, filled lazily so each index is decoded
         * at most once.
         */
        private val decryptedStrings = arrayOfNulls<String>(34)

        @Suppress("SpellCheckingInspection", "CompanionObjectInExtension")
        private val logger = Logger.getInstance(SshAgentForwarder::class.java)

        /**
         * Chosen once, when the class is initialized; on a platform that is neither Unix nor
         * Windows the throw fails class initialization, so no forwarder can be built there.
         */
        val ipcFactory: SshAgentIpcFactory = when {
            SystemInfoRt.isUnix -> UnixDomainSocketAgentIpcFactory()
            SystemInfoRt.isWindows -> WindowsNamedPipeSshAgentIpcFactory()
            else -> throw IllegalStateException(decryptString(350481180 + 3513, 350481180 - 8154, 32534026797425L.toInt()))
        }

        // Splits the two packed blocks into chunks; each chunk's length is stored in the char that follows the previous chunk
        private fun unpackStrings(): Array<String?> {
            // Chunks land in slots in the order they are read, so the slot number is the index
            // that decryptString later computes.
            val strings = arrayOfNulls<String>(34)
            var count = 0
            var data = ""
            var chunkLength = 8
            var position = -1
            var mask = 1
            var lastBlock = false
            while (true) {
                // With no packed data left the array is returned as is, and every slot stays null.
                if (data.isEmpty()) return strings
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // The mask for a character depends on its position within the chunk modulo 7,
                    // combined with the per-block mask: 1 in the first block and 11 in the second.
                    chars[j] = (chars[j].code xor (mask xor unpackKeys[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                // The character just after a chunk is not text but the length of the next chunk.
                if (position < data.length) {
                    chunkLength = data[position].code
                } else if (lastBlock) {
                    return strings
                } else {
                    // Switches to the second block, whose first chunk length is 16 and whose mask
                    // is 11; after that block ends, the method returns.
                    data = ""
                    chunkLength = 16
                    position = -1
                    mask = 11
                    lastBlock = true
                }
            }
        }

        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits select the slot, and the result must be below 34 or the array
            // access throws.
            val index = (id xor key xor 0xffffb985.toInt()) and 0xffff
            // A cached value is returned without decoding again, so repeat calls with the same ids
            // cost one array read.
            decryptedStrings[index]?.let { return it }
            // A missing entry yields its index padded to three digits; for example, index 7 gives
            // "007".
            val chars = (encryptedStrings[index] ?: return index.toString().padStart(3, '0')).toCharArray()
            // The first packed character's low byte picks the offset, so the same seed decodes
            // differently for different strings.
            val offset = seedOffsets[chars[0].code and 0xff]
            val mixedSeed = seed xor key
            // The two key bytes come from the low and second bytes of seed xor key, less the
            // offset and wrapped into 0..255; for example, byte 10 with offset 30 gives -20, then
            // 236.
            var evenKey = (mixedSeed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixedSeed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character, the key is
            // rotated right by 3 within 8 bits and xored with the decoded character. For example,
            // key 1 rotates to 32, so each output affects every later character of the same
            // parity.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Interning makes equal decoded strings share one instance before it is cached.
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }

    init {
        // Closing the IPC on termination is what lets a blocked accept end; runCatching turns a
        // failing close into a log entry instead of an exception in the termination callback.
        lifetime.onTermination { runCatching(::close).getOrLogException(logger) }
    }

    /**
     * Created unstarted so that start() controls when forwarding begins. As a daemon thread it
     * does not keep the JVM running, and any Throwable escaping startForwarding is logged here.
     */
    private val forwardingThread = thread(start = false, isDaemon = true, name = decryptString(-1259844840 - -6132, -1259844840 - 16210, 48770613500555L.toInt())) {
        val stringKey = 128360499652669L.toInt()
        try {
            startForwarding()
        } catch (e: Throwable) {
            logger.error(decryptString(-1107017220 + -(-20395).toChar().code, 1107017220 + 24744, stringKey), e)
        }
    }

    /**
     * Completed once the IPC has opened, or completed exceptionally if opening failed; a later
     * completeExceptionally after success has no effect.
     */
    private val agentStarted = CompletableDeferred<Unit>()

    /**
     * A requested key is reused only when no IPC exists under it yet; otherwise a new key is
     * generated. The value is fixed on first read.
     */
    val ipcKey by lazy { if (ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse)) ipcKeyToReuse else ipcFactory.generateKey() }
    /**
     * Built from ipcKey on first access, which may be open() on the thread or close() from the
     * lifetime callback.
     */
    private val agentIpc by lazy { ipcFactory.create(ipcKey) }

    @TestOnly
    fun getSshAgentIpc(): SshAgentIpc = agentIpc

    private fun startForwarding() {
        val stringKey = 709289889L.toInt()
        // Normal completion and failures release the agent with different messages
        var loopFinished = false
        try {
            try {
                // Open must happen before agentStarted completes, so start() returns only once
                // clients can connect.
                agentIpc.open()
                agentStarted.complete(Unit)
                logger.info(decryptString(-709219770 + -(-13281).toChar().code, 709219770 + (-7227).toChar().code, stringKey))
                // The loop ends when the lifetime terminates, the IPC is no longer open, or accept
                // or processing reports a ClosedChannelException.
                while (lifetime.isAlive) {
                    if (!agentIpc.isOpen) {
                        break
                    }

                    try {
                        // Clients are served one after another on this thread, so the next client
                        // waits until the current one disconnects; use closes the client's streams
                        // either way.
                        agentIpc.accept().use { ipc ->
                            logger.info(decryptString(-709219770 + -(-13274).toChar().code, -709219770 + -(-9086).toChar().code, stringKey))
                            try {
                                processAcceptedIPC(ipc)
                            }
                            catch (e: ClosedChannelException) {
                                // Rethrown so that the outer handler treats a closed channel as
                                // shutdown rather than as one failed client.
                                throw e
                            }
                            catch (e: Throwable) {
                                // Other errors from a single client are logged, and the loop goes
                                // back to accepting the next client.
                                logger.error(decryptString(-709219770 + -(-13275).toChar().code, 709219770 + (-17000).toChar().code, stringKey), e)
                            }
                        }
                    }
                    catch (e: ClosedChannelException) {
                        logger.info(decryptString(-709219770 + -(-13276).toChar().code, 709350840 - (-3630).toChar().code, stringKey) + agentIpc.key +
                                    decryptString(-709219770 + -(-13277).toChar().code, 709350840 - (-6947).toChar().code, stringKey) + e.message)
                        break
                    }
                }
                // Set only when the loop ends without an exception, which chooses the first set of
                // release messages below.
                loopFinished = true
            }
            catch (e: IOException) {
                // Failing the deferred makes a start() caller waiting on await() get this
                // exception instead of hanging.
                agentStarted.completeExceptionally(e)
                logger.error(decryptString(-709219770 + -(-13289).toChar().code, -709219770 + -(-8539).toChar().code, stringKey), e)
            }
            catch (e: Throwable) {
                agentStarted.completeExceptionally(e)
                logger.error(decryptString(-709219770 + -(-13285).toChar().code, 709219770 + (-19205).toChar().code, stringKey), e)
            }
        }
        finally {
            if (loopFinished) {
                releaseAgent(
                    decryptString(-709219770 + -(-13286).toChar().code, 709350840 - (-10556).toChar().code, stringKey),
                    decryptString(-709219770 + -(-13287).toChar().code, 709350840 - (-6762).toChar().code, stringKey),
                    decryptString(-709219770 + -(-13288).toChar().code, -709219770 + -(-18494).toChar().code, stringKey)
                )
            } else {
                releaseAgent(
                    decryptString(-709219770 + -(-13282).toChar().code, -709219770 + -(-19621).toChar().code, stringKey),
                    decryptString(-709219770 + -(-13283).toChar().code, -709219770 + -(-6585).toChar().code, stringKey),
                    decryptString(-709219770 + -(-13284).toChar().code, -709219770 + -(-7069).toChar().code, stringKey)
                )
            }
        }
    }

    /**
     * Close and cleanup are tried independently, so a failed close still lets cleanup remove the
     * endpoint; a cleanup failure is logged only as a warning with its message.
     */
    private fun releaseAgent(errorClosingMessage: String, logTraceDeleteMessage: String, errorRemovingMessage: String) {
        try {
            agentIpc.close()
        }
        catch (e: IOException) {
            logger.error(errorClosingMessage, e)
        }
        logger.trace(logTraceDeleteMessage + agentIpc.key)
        try {
            agentIpc.cleanup()
        }
        catch (e: Throwable) {
            logger.warn(errorRemovingMessage + e.message)
        }
    }

    /**
     * Each frame is a 4-byte big-endian length followed by that many bytes, and every frame gets
     * exactly one reply frame. Reaching end of stream ends the client normally, a closed channel
     * is rethrown to the accept loop, and any other error ends only this client.
     */
    private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
        val stringKey = 31382376850323L.toInt()
        DataInputStream(streams.inputStream).use { dataInputStream ->
            DataOutputStream(streams.outputStream).use { dataOutputStream ->
                try {
                    while (true) {
                        // Bytes 00 00 00 05 give messageSize 5, so the next five bytes form one
                        // request.
                        val messageSize = dataInputStream.readInt()
                        if (logger.isTraceEnabled) {
                            logger.trace(decryptString(949208940 - (-21146).toChar().code, 949208940 - 28609, stringKey) + messageSize)
                        }
                        // readNBytes returns fewer bytes if the stream ends early, and a negative
                        // size throws; the catch-all below logs that throw.
                        dataInputStream.readNBytes(messageSize).let {
                            DataInputStream(it.inputStream()).use { incomingMessageStream ->
                                processIncomingMessage(incomingMessageStream, dataOutputStream)
                            }
                        }
                    }
                } catch (e: EOFException) {
                    logger.info(decryptString(949208940 - (-21147).toChar().code, -949208940 - -21692, stringKey))
                } catch (e: ClosedChannelException) {
                    logger.info(decryptString(949208940 - (-21144).toChar().code, -949208940 - -(-19040).toChar().code, stringKey))
                    throw e
                } catch (e: Throwable) {
                    logger.error(decryptString(949208940 - (-21145).toChar().code, 949208940 - (-22852).toChar().code, stringKey), e)
                }
            }
        }
    }

    /**
     * The first body byte selects the request type. The reply is built in a buffer so its length
     * can be written first, and no type byte is written for an unknown request type, so that reply
     * is an empty frame.
     */
    private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
        val stringKey = 80554970226408L.toInt()
        val reqTypeByte = incomingMessageStream.readByte()
        val outgoingMessageBuffer = ByteArrayOutputStream()
        val outgoingMessageStream = DataOutputStream(outgoingMessageBuffer)
        when (reqTypeByte) {
            SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
                if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32023).toChar().code, -1436396130 - -10974, stringKey))
                // readUTF consumes a 2-byte length and modified UTF-8 text; the extension name is
                // only logged before a failure reply is sent.
                val extension = incomingMessageStream.readUTF()
                if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32022).toChar().code, 1436396130 - 31090, stringKey) + extension)
                outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
            }
            SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
                if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32025).toChar().code, 1436396130 - (-24899).toChar().code, stringKey))
                // A failed lookup is logged and answered as an identities reply with a count of 0,
                // not as a failure.
                val sshKeyIdentities = try {
                    sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
                } catch (e: Throwable) {
                    logger.warn(decryptString(1436396130 - (-32024).toChar().code, -1436396130 - -22546, stringKey), e)
                    emptyList()
                }
                if (logger.isTraceEnabled) {
                    logger.trace(decryptString(1436396130 - (-32019).toChar().code, 1436396130 - 30189, stringKey))
                }

                outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
                outgoingMessageStream.writeInt(sshKeyIdentities.size)
                // Each identity's first and second components are written as a 4-byte length
                // followed by the bytes.
                for ((fingerprint, keyComment) in sshKeyIdentities) {
                    outgoingMessageStream.writeInt(fingerprint.size)
                    outgoingMessageStream.write(fingerprint)
                    outgoingMessageStream.writeInt(keyComment.size)
                    outgoingMessageStream.write(keyComment)
                }
            }
            SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
                if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32018).toChar().code, 1436396130 - (-27115).toChar().code, stringKey))
                // Key blob, data and flags arrive in that order, the first two each prefixed with
                // a 4-byte length.
                val keyBlobLength = incomingMessageStream.readInt()
                val keyBlob = incomingMessageStream.readNBytes(keyBlobLength)
                val dataLength = incomingMessageStream.readInt()
                val data = incomingMessageStream.readNBytes(dataLength)
                val flags = incomingMessageStream.readInt()

                // Exceptions from sign are not caught here; they reach processAcceptedIPC's
                // catch-all and end this client. toUInt keeps the flag bits unchanged.
                val signResult = sshRemoteAgentProxy.sign(SignRequestArg(keyBlob, data, flags.toUInt(), agentIpc.requesterProcessInfo))
                if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32021).toChar().code, -1436396130 - -28233, stringKey))
                if (signResult is SuccessSignRequestResult) {
                    if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32020).toChar().code, 1436396130 - 13450, stringKey))
                    outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
                    outgoingMessageStream.writeInt(signResult.signature.size)
                    outgoingMessageStream.write(signResult.signature)
                } else if (signResult is FailureSignRequestResult) {
                    if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32015).toChar().code, -1436396130 - -(-22677).toChar().code, stringKey))
                    outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
                }
                // Any other result leaves the response body empty
            }
            else -> {
                if (logger.isTraceEnabled) logger.trace(decryptString(1436396130 - (-32014).toChar().code, 1436396130 - 28656, stringKey) + reqTypeByte)
            }
        }
        // Length and body are written to the client only after the whole reply is built, so a
        // partial reply is never sent.
        val resultingBytes = outgoingMessageBuffer.toByteArray()
        dataOutputStream.writeInt(resultingBytes.size)
        dataOutputStream.write(resultingBytes)
    }

    /**
     * Suspends until the IPC has opened; if opening failed, await rethrows the thread's exception.
     */
    suspend fun start() {
        val stringKey = 85365998535530L.toInt()
        // Rejects a second call while the forwarding thread is still running.
        require(!forwardingThread.isAlive) { decryptString(771478020 - 22291, 771478020 - 23071, stringKey) }
        forwardingThread.start()
        agentStarted.await()
    }

    /**
     * Waits for the forwarding thread to finish for at most timeoutMs; 0 waits without limit, as
     * Thread.join does.
     */
    fun waitFor(timeoutMs: Long) {
        forwardingThread.join(timeoutMs)
    }

    /**
     * Reports whether the forwarding thread is running, not whether the IPC is open.
     */
    val isAlive: Boolean
        get() {
            return forwardingThread.isAlive
        }

    /**
     * Called from the lifetime callback as well; a lazily created IPC is built first if nothing
     * had used it yet.
     */
    @Throws(IOException::class)
    fun close() {
        agentIpc.close()
    }
}
