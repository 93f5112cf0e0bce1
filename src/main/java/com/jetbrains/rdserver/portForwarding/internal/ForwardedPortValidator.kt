/*
 * Checks whether a requested forwarded port can be added next to an existing list of ports. It
 * returns a PortForwardingResult for the first problem found, or null when there is none.
 * validatePort picks a path by the port's configuration kind: global and per-client direct ports
 * are checked against backend-side ports, reversed ports against frontend-side ones, and exposed
 * ports only against the valid range. Each path checks the range first, then duplicate targets,
 * then cycles. Message texts are kept packed and decoded on demand by decryptString, which caches
 * each decoded slot.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {
    /**
     * Packed texts indexed by slot, filled once by init and read only by decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Decoded texts indexed by the same slots. decryptString fills a slot on its first decode and
     * returns the cached text on later calls.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    // Per-slot shift used when decoding a string, chosen by its first char
    private val decodeShiftTable = intArrayOf(
        50, 29, 101, 248, 102, 182, 216, 197, 243, 34, 85, 14, 241, 184, 63, 135,
        90, 238, 32, 108, 158, 48, 161, 218, 181, 67, 45, 51, 8, 72, 43, 153,
        212, 25, 87, 61, 53, 44, 117, 86, 194, 217, 2, 110, 62, 78, 137, 38,
        22, 79, 152, 149, 190, 242, 80, 232, 207, 103, 36, 26, 42, 147, 195, 59,
        111, 142, 64, 213, 24, 179, 28, 55, 9, 235, 89, 209, 125, 18, 39, 143,
        6, 52, 57, 170, 251, 133, 4, 183, 160, 155, 167, 225, 162, 193, 168, 30,
        165, 81, 20, 49, 210, 100, 150, 71, 113, 211, 93, 215, 40, 97, 172, 134,
        75, 192, 120, 88, 131, 239, 156, 77, 191, 220, 139, 128, 66, 99, 73, 189,
        65, 255, 254, 129, 96, 151, 94, 221, 145, 200, 164, 0, 58, 203, 229, 252,
        233, 219, 10, 236, 121, 249, 174, 223, 148, 37, 126, 47, 226, 199, 119, 84,
        46, 115, 250, 60, 15, 159, 91, 7, 106, 116, 56, 98, 11, 186, 27, 95,
        247, 176, 175, 169, 222, 198, 112, 12, 171, 208, 23, 76, 237, 141, 244, 123,
        230, 3, 124, 177, 202, 231, 16, 1, 31, 185, 74, 5, 204, 130, 154, 205,
        224, 104, 21, 173, 19, 214, 178, 82, 105, 114, 157, 68, 132, 253, 118, 246,
        146, 140, 122, 227, 35, 206, 70, 166, 109, 180, 17, 144, 234, 245, 83, 240,
        138, 188, 163, 69, 127, 92, 187, 201, 196, 136, 33, 107, 228, 13, 41, 54
    )

    init {
        val strings = arrayOfNulls<String>(8)
        var count = 0
        // Two packed blobs of length-prefixed segments, each masked with its own key
        val blobs = arrayOf("", "")
        // The first segment of each blob takes its length from this array. After that, each
        // segment is preceded by one char whose code gives that segment's length.
        val firstSegmentLengths = intArrayOf(5, 67)
        val segmentMask = intArrayOf(83, 52, 100, 86, 98, 49, 115)
        for (blobIndex in blobs.indices) {
            val blob = blobs[blobIndex]
            if (blob.isEmpty()) continue
            // Each blob gets its own key from its index, so equal chars in different blobs decode
            // differently.
            val blobKey = 8 + blobIndex
            var segmentLength = firstSegmentLengths[blobIndex]
            var position = 0
            while (true) {
                val chars = blob.substring(position, position + segmentLength).toCharArray()
                for (j in chars.indices) {
                    // Each char is XORed with the blob key combined with the mask entry at its
                    // position mod 7, so the mask repeats every seven chars. For example, j = 7
                    // reuses segmentMask[0].
                    chars[j] = (chars[j].code xor (blobKey xor segmentMask[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += segmentLength
                // The loop ends once position reaches the blob's end, so the last segment has no
                // length char after it.
                if (position >= blob.length) break
                segmentLength = blob[position].code
                position++
            }
        }
        encryptedStrings = strings
    }

    private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

    fun validatePort(ports: List<ForwardedPort>, port: ForwardedPort): PortForwardingResult? {
        // One salt shared by both decryptString calls in this method. toInt keeps only the low 32
        // bits of the Long.
        val stringKey = 120929759698530L.toInt()
        val configuration = port.configuration
        val result = when {
            // The first matching predicate wins, so a configuration that is both global and
            // reversed takes the direct path.
            configuration.isGlobalForwardedPort || configuration.isPerClientDirectForwardedPort -> validateDirectPort(ports, port)
            configuration.isPerClientReversedForwardedPort -> validateReversePort(ports, port)
            configuration.isExposedPort -> validateExposedPort(port)
            else -> error(decryptString(660592800 - 64386, 660592800 - 59871, stringKey) + configuration::class.simpleName)
        }
        // The message lambda of this debug extension is evaluated only when debug logging is
        // enabled, so the decode and concatenation are skipped otherwise.
        logger.debug { decryptString(660592800 - 64385, -660461730 - 46271, stringKey) + result }
        return result
    }

    /**
     * Returns PortOutOfValidRange with the number and the configured range when the number falls
     * outside it, otherwise null. Every private validator calls it as its first check.
     */
    fun validatePortInRange(portNumber: Int): PortForwardingResult? {
        val validPortsRange = PortForwardingConfiguration.validPortsRange
        return if (portNumber !in validPortsRange) {
            PortForwardingResult.PortOutOfValidRange(portNumber, validPortsRange)
        } else null
    }

    private fun validateDirectPort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        // require throws IllegalArgumentException when the configuration has the wrong kind. Its
        // message is built only when the check fails.
        require(forwardedPort.configuration.isGlobalForwardedPort || forwardedPort.configuration.isPerClientDirectForwardedPort) {
            decryptString(-641456580 - 29837, -641456580 - 24076, 26207248970453L.toInt()) + forwardedPort.configuration.javaClass.simpleName
        }
        val targetPortNumber = forwardedPort.targetPortNumber
        validatePortInRange(targetPortNumber)?.let { return it }

        // Duplicates are checked before cycles, so a target that is both taken and cyclic reports
        // PortAlreadyForwarded.
        val portsByTarget = with(ForwardedPortsFilter) { ports.filterBackendForwardedPorts(targetPortNumber) }
        if (portsByTarget.isNotEmpty()) {
            return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
        }

        // Only the backend-side cycle is checked here. The frontend variant belongs to reversed
        // ports.
        val isCyclicForward = isBackendCyclicForwarding(ports, targetPortNumber)
        if (isCyclicForward) {
            return PortForwardingResult.CyclicForwardingError(targetPortNumber)
        }
        return null
    }

    private fun validateReversePort(ports: List<ForwardedPort>, forwardedPort: ForwardedPort): PortForwardingResult? {
        require(forwardedPort.configuration.isPerClientReversedForwardedPort) {
            decryptString(1152105300 + 33227, 1152105300 + 44527, 74561784413796L.toInt()) + forwardedPort.configuration.javaClass.simpleName
        }
        val targetPortNumber = forwardedPort.targetPortNumber
        validatePortInRange(targetPortNumber)?.let { return it }

        // Mirrors validateDirectPort, using the frontend filter and the frontend cycle check.
        val portsByTarget = with(ForwardedPortsFilter) { ports.filterFrontendForwardedPorts(targetPortNumber) }
        if (portsByTarget.isNotEmpty()) {
            return PortForwardingResult.PortAlreadyForwarded(targetPortNumber)
        }

        val isCyclicForward = isFrontendCyclicForwarding(ports, targetPortNumber)
        if (isCyclicForward) {
            return PortForwardingResult.CyclicForwardingError(targetPortNumber)
        }
        return null
    }

    /**
     * Exposed ports get only the range check, with no duplicate or cycle checks.
     */
    private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
        require(forwardedPort.configuration.isExposedPort) {
            decryptString(1115798910 + 11817, 1115798910 + 12828, 12435046115551L.toInt()) + forwardedPort.configuration::class.simpleName
        }
        val targetPortNumber = forwardedPort.targetPortNumber
        return validatePortInRange(targetPortNumber)
    }

    private fun isCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
        return isBackendCyclicForwarding(ports, portNumber) || isFrontendCyclicForwarding(ports, portNumber)
    }

    /**
     * A backend cycle needs a direct port targeting portNumber and a reversed port whose
     * counterpart is portNumber. Each early return skips the pair loop when one list is empty, and
     * the pair loop stops at the first cyclic pair.
     */
    private fun isBackendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
        val directPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.DIRECT, portNumber) }
        if (directPorts.isEmpty()) return false
        val reversedPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.REVERSED, portNumber) }
        if (reversedPorts.isEmpty()) return false

        for (directPort in directPorts) {
            for (reversedPort in reversedPorts) {
                if (isPortsCauseCyclicForwarding(directPort, reversedPort)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Mirror of the backend check: direct ports whose counterpart is portNumber are paired with
     * reversed ports that target it.
     */
    private fun isFrontendCyclicForwarding(ports: List<ForwardedPort>, portNumber: Int): Boolean {
        val directPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, portNumber) }
        if (directPorts.isEmpty()) return false
        val reversedPorts = with(ForwardedPortsFilter) { ports.filterForwardedPortsByTargetPortNumber(PortDirectionType.REVERSED, portNumber) }
        if (reversedPorts.isEmpty()) return false

        for (directPort in directPorts) {
            for (reversedPort in reversedPorts) {
                if (isPortsCauseCyclicForwarding(directPort, reversedPort)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A pair is cyclic when each port's target equals the other's counterpart. For example, a
     * direct port with target 8080 and counterpart 9090, and a reversed port with target 9090 and
     * counterpart 8080, pass both comparisons.
     */
    private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
        if (directPort.targetPortNumber != reversePort.counterpartPortNumber) return false
        return directPort.counterpartPortNumber == reversePort.targetPortNumber
    }

    // Decodes and caches the packed string selected by the given keys
    private fun decryptString(slotKey: Int, charKey: Int, salt: Int): String {
        // The slot is the low 16 bits of slotKey ^ salt ^ 0x437e. Both arrays have 8 entries, so
        // any result outside 0..7 throws an index exception.
        val slot = (slotKey xor salt xor 0x437e) and 0xffff
        decodedStrings[slot]?.let { return it }
        // An empty slot yields its number padded to three digits, for example 5 gives "005". That
        // fallback is not cached.
        val chars = (encryptedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
        // The low byte of the first packed char selects the shift, so the same keys decode texts
        // with different first chars differently.
        val shift = decodeShiftTable[chars[0].code and 0xff]
        val mixedKey = charKey xor salt
        // The even-position key comes from the low byte of charKey ^ salt and the odd-position key
        // from the next byte. Each has the shift subtracted and wraps back into 0..255 when
        // negative.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor evenKey).toChar()
                // After each char is decoded, its key is rotated right by 3 within 8 bits and
                // XORed with the decoded char. Each even or odd position therefore depends on the
                // earlier decoded chars of the same parity.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
        }
        // The text is interned and stored in decodedStrings, so later calls with keys that give
        // the same slot return this exact instance.
        val decoded = String(chars).intern()
        decodedStrings[slot] = decoded
        return decoded
    }
}
