/*
 * Keeps the server's list of forwarded ports, lets subclasses add ports to it, and lets callers
 * read, filter and remove them on the event dispatch thread. tryCreatePort is the main path: it
 * checks the thread and the portForwardingEnabled flag, builds a ForwardedPortImpl, validates it
 * against a snapshot of the list, logs it and appends it; createPort wraps it and turns its errors
 * into exceptions. removePort marks a port invalid and then drops it from the same list that
 * forwardedPorts exposes to the ForwardedPortsFilter queries. Log and error texts come from a
 * companion string table that decryptString fills lazily and caches per slot.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl

@Suppress("DEPRECATION")
abstract class PortForwardingManagerImpl : LifetimedService(), PortForwardingManager {
  companion object {
    // Encoded string table; entries are decoded on first use by decryptString.
    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings and of the same size, indexed by the slot decryptString
     * computes; a non-null entry is returned directly on later lookups.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(27)
      // The count returned by the first call is the start index for the second, so both packed
      // inputs fill one shared array in order.
      val count = unpackStrings("", 6, 107, strings, 0)
      unpackStrings("", 22, 28, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(27)
    }

    private val logger = Logger.getInstance(PortForwardingManagerImpl::class.java)

    /** The session of a guest (a client that is not the controller) on whose behalf the current thread works, or null. */
    fun getGuestModeCookie(): Any? = ClientSessionsManager.getAppSession(ClientId.current)?.takeUnless { it.isController }

    // Splits a packed string into length-prefixed segments and unmasks each one.
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      // An empty packed input adds nothing and hands back the start index unchanged.
      if (packed.isEmpty()) return start
      while (true) {
        // The first segment's length comes from firstLength; each later segment is preceded by one
        // char whose code is that segment's length, read at the bottom of the loop.
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          // Each char is XORed with the call's mask combined with a per-position value; positions
          // repeat every 7 chars, so index 8 uses the same entry as index 1.
          chars[index] = (chars[index].code xor (mask xor segmentMask(index % 7))).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        // Stops once offset reaches or passes the end, returning the next free index in target.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    private fun segmentMask(position: Int): Int {
      return when (position) {
        0 -> 25
        1 -> 126
        2 -> 80
        3 -> 23
        4 -> 12
        5 -> 3
        else -> 3
      }
    }

    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot depends only on index and key, and only the low 16 bits are kept, so the seed
      // argument plays no part in choosing the slot or the cache entry.
      val slot = (index xor key xor 0xfffff0f7.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // A slot with no encoded entry yields its number padded to three digits, for example slot 7
      // gives "007", and this fallback is not cached.
      val chars = (encodedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
      // The first char's low byte selects a shift from byteMask that lowers both starting masks.
      val shift = byteMask(chars[0].code and 0xff)
      val mixed = seed xor key
      // Subtracting the shift can go negative; adding 256 keeps the mask in 0..255, so a low byte
      // of 10 with a shift of 20 gives -10, then 246.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) evenMask += 256
      // The odd-position mask starts from the second byte of seed xor key, handled the same way as
      // the even one.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) oddMask += 256
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
          // The mask is rotated right by 3 within a byte and mixed with the char just produced, so
          // each even-position char depends on all earlier even-position results and chars must be
          // processed in order.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddMask).toChar()
          // Same chaining for odd positions, with its own independent mask.
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stores the interned result so later calls with the same slot skip the loop.
      decodedStrings[slot] = decoded
      return decoded
    }

    private fun byteMask(value: Int): Int {
      // Callers pass a value masked with 0xff; only 255 falls through to the else branch.
      return when (value) {
        0 -> 167
        1 -> 170
        2 -> 63
        3 -> 61
        4 -> 102
        5 -> 184
        6 -> 235
        7 -> 105
        8 -> 188
        9 -> 197
        10 -> 89
        11 -> 84
        12 -> 92
        13 -> 5
        14 -> 127
        15 -> 248
        16 -> 93
        17 -> 129
        18 -> 62
        19 -> 80
        20 -> 229
        21 -> 183
        22 -> 195
        23 -> 67
        24 -> 176
        25 -> 223
        26 -> 199
        27 -> 109
        28 -> 103
        29 -> 49
        30 -> 13
        31 -> 91
        32 -> 4
        33 -> 193
        34 -> 39
        35 -> 182
        36 -> 85
        37 -> 69
        38 -> 11
        39 -> 71
        40 -> 211
        41 -> 16
        42 -> 133
        43 -> 252
        44 -> 202
        45 -> 1
        46 -> 152
        47 -> 26
        48 -> 74
        49 -> 34
        50 -> 12
        51 -> 244
        52 -> 200
        53 -> 96
        54 -> 136
        55 -> 236
        56 -> 194
        57 -> 157
        58 -> 78
        59 -> 255
        60 -> 104
        61 -> 97
        62 -> 208
        63 -> 151
        64 -> 192
        65 -> 25
        66 -> 10
        67 -> 28
        68 -> 122
        69 -> 23
        70 -> 213
        71 -> 60
        72 -> 29
        73 -> 225
        74 -> 137
        75 -> 33
        76 -> 253
        77 -> 8
        78 -> 21
        79 -> 65
        80 -> 237
        81 -> 53
        82 -> 45
        83 -> 150
        84 -> 119
        85 -> 142
        86 -> 41
        87 -> 95
        88 -> 163
        89 -> 2
        90 -> 37
        91 -> 134
        92 -> 161
        93 -> 77
        94 -> 87
        95 -> 246
        96 -> 206
        97 -> 230
        98 -> 79
        99 -> 226
        100 -> 94
        101 -> 227
        102 -> 243
        103 -> 7
        104 -> 233
        105 -> 68
        106 -> 100
        107 -> 59
        108 -> 174
        109 -> 51
        110 -> 76
        111 -> 180
        112 -> 175
        113 -> 242
        114 -> 209
        115 -> 173
        116 -> 160
        117 -> 3
        118 -> 15
        119 -> 30
        120 -> 14
        121 -> 66
        122 -> 196
        123 -> 234
        124 -> 240
        125 -> 20
        126 -> 130
        127 -> 52
        128 -> 143
        129 -> 123
        130 -> 9
        131 -> 35
        132 -> 57
        133 -> 166
        134 -> 0
        135 -> 125
        136 -> 99
        137 -> 168
        138 -> 18
        139 -> 171
        140 -> 17
        141 -> 221
        142 -> 90
        143 -> 38
        144 -> 214
        145 -> 146
        146 -> 81
        147 -> 217
        148 -> 216
        149 -> 178
        150 -> 148
        151 -> 24
        152 -> 43
        153 -> 44
        154 -> 115
        155 -> 149
        156 -> 228
        157 -> 165
        158 -> 48
        159 -> 190
        160 -> 201
        161 -> 141
        162 -> 22
        163 -> 145
        164 -> 75
        165 -> 189
        166 -> 106
        167 -> 238
        168 -> 107
        169 -> 241
        170 -> 205
        171 -> 132
        172 -> 177
        173 -> 121
        174 -> 169
        175 -> 156
        176 -> 40
        177 -> 118
        178 -> 70
        179 -> 245
        180 -> 86
        181 -> 158
        182 -> 47
        183 -> 56
        184 -> 186
        185 -> 120
        186 -> 250
        187 -> 72
        188 -> 108
        189 -> 218
        190 -> 215
        191 -> 46
        192 -> 64
        193 -> 31
        194 -> 131
        195 -> 27
        196 -> 88
        197 -> 138
        198 -> 249
        199 -> 172
        200 -> 116
        201 -> 128
        202 -> 112
        203 -> 251
        204 -> 212
        205 -> 32
        206 -> 83
        207 -> 164
        208 -> 179
        209 -> 198
        210 -> 144
        211 -> 207
        212 -> 36
        213 -> 98
        214 -> 124
        215 -> 58
        216 -> 42
        217 -> 101
        218 -> 210
        219 -> 55
        220 -> 114
        221 -> 6
        222 -> 219
        223 -> 82
        224 -> 140
        225 -> 191
        226 -> 50
        227 -> 73
        228 -> 117
        229 -> 231
        230 -> 159
        231 -> 181
        232 -> 224
        233 -> 254
        234 -> 239
        235 -> 110
        236 -> 155
        237 -> 162
        238 -> 19
        239 -> 187
        240 -> 154
        241 -> 203
        242 -> 54
        243 -> 204
        244 -> 153
        245 -> 247
        246 -> 135
        247 -> 113
        248 -> 185
        249 -> 220
        250 -> 147
        251 -> 139
        252 -> 222
        253 -> 232
        254 -> 126
        else -> 111
      }
    }
  }

  /**
   * Starts false; tryCreatePort refuses to add ports until this is set to true.
   */
  val portForwardingEnabled = Property(false)
  private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()

  /**
   * Read-only view of the same mutable list, so the ForwardedPortsFilter queries always see the
   * current ports.
   */
  internal val forwardedPorts: IViewableList<ForwardedPortImpl> get() = mutableForwardedPortsList

  @Deprecated("Please use tryCreatePort() method instead.")
  protected fun createPort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation,
  ): ForwardedPort {
    // Delegates to tryCreatePort and turns its result into a returned port or an exception.
    return when (val result = tryCreatePort(portNumber, labels, configuration, presentation)) {
      is PortForwardingResult.Error -> when (result) {
        is PortForwardingResult.PortAlreadyForwarded -> {
          // Per-client reversed ports conflict on the frontend side, all others on the backend
          // side, so the lookup for the conflicting port follows the configuration kind.
          val allConflictingPorts = if (isPerClientReversedForwardedPort(configuration)) {
            with(ForwardedPortsFilter) { forwardedPorts.filterFrontendForwardedPorts(portNumber) }
          } else {
            with(ForwardedPortsFilter) { forwardedPorts.filterBackendForwardedPorts(portNumber) }
          }
          // first() requires at least one matching port; with an empty match list it throws
          // NoSuchElementException rather than PortAlreadyForwardedException.
          throw PortAlreadyForwardedException(result.message, allConflictingPorts.first())
        }

        else -> error(result.message)
      }

      is PortForwardingResult.Success -> result.port
    }
  }

  /**
   * Must run on the event dispatch thread with forwarding enabled; otherwise the assertions below
   * throw before anything is created or logged.
   */
  protected fun tryCreatePort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation
  ): PortForwardingResult {
    // Low 32 bits of the literal, used as the key for every decryptString call in this method.
    val key = 34695213689800L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    assertPortForwardingEnabled()
    val forwardedPort = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)
    // Validation sees a copy of the list, so it is unaffected by the add below; a null result or
    // any non-Error result lets creation continue.
    ForwardedPortValidator.validatePort(mutableForwardedPortsList.toList(), forwardedPort)?.let { result ->
      if (result is PortForwardingResult.Error) return result
    }
    // getMoniker throws for configurations other than TcpForwarding and UrlExposure, so such ports
    // fail here, after validation and before the add.
    val moniker = getMoniker(configuration)
    // The message joins four looked-up fragments with the port number, the configuration class's
    // simple name, the moniker and the labels; the calls use consecutive index arguments and one
    // shared key.
    logger.info(
      decryptString(-467919900 - -(-16556 and 0xffff), 467919900 - (-14636 and 0xffff), key) + portNumber +
        decryptString(-467919900 - -(-16557 and 0xffff), 467919900 - (-20358 and 0xffff), key) + forwardedPort.configuration.javaClass.simpleName +
        decryptString(-467919900 - -(-16558 and 0xffff), 467919900 - (-23804 and 0xffff), key) + moniker +
        decryptString(-467919900 - -(-16559 and 0xffff), 467919900 - (-14350 and 0xffff), key) + labels
    )
    // Appending to the ViewableList notifies its subscribers, so the port becomes visible only
    // after validation has passed.
    mutableForwardedPortsList.add(forwardedPort)
    return PortForwardingResult.Success(forwardedPort)
  }


  override fun isPortForwardingEnabled(): Boolean {
    return portForwardingEnabled.value
  }

  // PORT FORWARDING MANAGEMENT
  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    val key = 85539515924421L.toInt()
    logger.info(decryptString(-947242890 - 10552, 947242890 - 3223, key) + port.targetPortNumber)
    // Membership is checked by equals; ports absent from the list are only reported at debug
    // level.
    return if (mutableForwardedPortsList.contains(port)) {
      (port as ForwardedPortImpl).valid = false
      mutableForwardedPortsList.remove(port)
    } else {
      // The lambda form builds the message, including its lookups, only when debug logging is
      // enabled.
      logger.debug {
        decryptString(-947242890 - 10551, -947242890 - 1795, key) + port.targetPortNumber +
          decryptString(-947242890 - 10554, 947242890 - 15637, key)
      }
      false
    }
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> {
    // Returns a new list holding only ports whose label set contains the given label; an unknown
    // label gives an empty list.
    return mutableForwardedPortsList.filter { it.labels.contains(label) }
  }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> {
    // A copy, so later adds or removals do not change the list the caller holds.
    return mutableForwardedPortsList.toList()
  }

  // LEGACY
  @Deprecated("Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  @RequiresEdt
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> {
    // Matches only DIRECT ports whose target number equals hostPortNumber.
    return with(ForwardedPortsFilter) {
      forwardedPorts.filterForwardedPortsByTargetPortNumber(
        PortDirectionType.DIRECT,
        hostPortNumber
      )
    }
  }

  private fun assertPortForwardingEnabled() {
    val key = 111753309597402L.toInt()
    // require throws IllegalArgumentException with the looked-up message when forwarding is
    // disabled.
    require(isPortForwardingEnabled()) { decryptString(1739429970 + 17899, 1739429970 + 15448, key) }
  }

  @Suppress("DEPRECATION")
  private fun getMoniker(configuration: PortConfiguration): String {
    val key = 128759389633626L.toInt()
    // The moniker is only used in the creation log line: the forwarding type for TCP ports, the
    // exposed URL for URL exposures.
    return when (configuration) {
      is PortConfiguration.TcpForwarding -> {
        configuration.type.toString()
      }

      is PortConfiguration.UrlExposure -> {
        configuration.exposedUrl
      }

      else -> error(decryptString(-565042770 - 21746, 565042770 + 12324, key) + configuration.javaClass)
    }
  }

  /**
   * Checks run in a fixed order: the target number must lie in validPortsRange, then the first
   * branch matching the configuration and isPerClient decides; a global configuration with
   * isPerClient true skips the first branch and falls through to the later checks.
   */
  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    val key = 66108292726754L.toInt()
    val range = PortForwardingConfiguration.validPortsRange
    // check throws IllegalStateException, so an out-of-range target fails before the configuration
    // is looked at.
    check(port.targetPortNumber in range) {
      decryptString(-156104370 - -1465, 156104370 - 6568, key) + port.targetPortNumber +
        decryptString(-156104370 - -1464, -156104370 - -22917, key)
    }
    val configuration = port.configuration
    if (isGlobalForwardedPort(configuration) && !isPerClient) {
      assertPortNotForwarded(port.targetPortNumber)
      return
    }
    // Per-client TCP ports must also carry a preferred port number inside the valid range before
    // the conflict check.
    if (configuration is PerClientTcpForwardingConfigurationImpl && isPerClient) {
      val preferredPortNumber = configuration.attributes.preferredPortNumber
      assertPortNumber(preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
      return
    }
    // Reversed per-client ports get the same two checks as the per-client TCP branch above.
    if (configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClient) {
      val preferredPortNumber = configuration.attributes.preferredPortNumber
      assertPortNumber(preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
      return
    }
    // Any configuration not handled above passes only if it is an exposed port.
    check(isExposedPort(configuration)) { decryptString(-156104370 - -1459, 156104370 - 27643, key) + configuration.javaClass.name }
  }

  private fun assertPortNumber(portNumber: Int) {
    val key = 86126817302767L.toInt()
    val range = PortForwardingConfiguration.validPortsRange
    // Reports only the rejected number, while assertPortNumberInRange below also reports the
    // allowed range.
    check(portNumber in range) { decryptString(161871450 + 12723, 161871450 + (-32162 and 0xffff), key) + portNumber }
  }

  private fun assertPortNumberInRange(portNumber: Int) {
    val key = 103771426629270L.toInt()
    check(portNumber in PortForwardingConfiguration.validPortsRange) {
      decryptString(-721802490 - -11121, -721802490 - 10856, key) + PortForwardingConfiguration.validPortsRange +
        decryptString(-721802490 - -11120, 721802490 - 11735, key) + portNumber
    }
  }

  private fun assertPortNotForwarded(portNumber: Int) {
    val key = 130121090332006L.toInt()
    // Only backend-side forwarded ports on this number count as conflicts.
    val allConflictingPorts = with(ForwardedPortsFilter) { forwardedPorts.filterBackendForwardedPorts(portNumber) }
    if (allConflictingPorts.isNotEmpty()) {
      // The exception carries the first conflicting port alongside the message.
      throw PortAlreadyForwardedException(
        decryptString(-761123490 - 10197, -761123490 - -8239, key) + portNumber +
          decryptString(-761123490 - 10198, 761123490 + 7736, key),
        allConflictingPorts.first()
      )
    }
  }

}
