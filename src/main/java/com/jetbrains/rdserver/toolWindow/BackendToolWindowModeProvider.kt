/*
 * Resolves how each tool window is handled on the backend: an explicit registry override wins,
 * then registered extractors and factories, then a built-in default chosen per tool window id and
 * session role. The ids, registry keys and bundle keys it compares against are held in a packed,
 * XOR-masked table. That table is unpacked once when the object is initialised, and each entry is
 * decoded lazily through decode, which caches it in decodedStrings.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {

  // Substitution table used to derive the per-string key offset.
  private val DECODE_TABLE = intArrayOf(
    189, 214, 217, 23, 34, 180, 106, 51, 131, 3,
    151, 118, 10, 93, 85, 149, 147, 132, 126, 9,
    67, 0, 250, 17, 31, 70, 38, 226, 75, 27,
    227, 173, 127, 193, 56, 162, 13, 80, 177, 185,
    203, 169, 152, 26, 54, 239, 6, 137, 89, 252,
    110, 136, 20, 74, 88, 229, 164, 157, 158, 39,
    68, 47, 191, 218, 153, 102, 179, 43, 15, 197,
    44, 22, 4, 248, 163, 18, 53, 142, 97, 225,
    138, 109, 160, 174, 165, 134, 45, 150, 195, 166,
    98, 107, 73, 29, 168, 91, 175, 240, 1, 234,
    37, 170, 66, 130, 71, 148, 96, 146, 72, 255,
    219, 233, 171, 58, 24, 181, 28, 178, 144, 40,
    117, 49, 243, 108, 94, 123, 206, 221, 224, 241,
    128, 115, 95, 103, 253, 186, 156, 202, 50, 19,
    223, 154, 42, 208, 176, 32, 230, 48, 213, 135,
    63, 199, 245, 100, 140, 212, 125, 172, 200, 143,
    244, 57, 242, 79, 16, 25, 247, 183, 129, 209,
    30, 104, 99, 204, 235, 121, 112, 7, 216, 35,
    55, 207, 101, 65, 78, 228, 211, 77, 196, 194,
    145, 11, 201, 190, 59, 92, 220, 187, 167, 237,
    2, 46, 33, 105, 116, 210, 119, 87, 76, 60,
    114, 231, 52, 62, 41, 246, 155, 5, 251, 238,
    205, 111, 141, 14, 61, 36, 82, 69, 8, 192,
    21, 188, 133, 84, 83, 12, 254, 249, 236, 161,
    90, 159, 139, 215, 222, 81, 113, 184, 86, 182,
    198, 120, 232, 64, 124, 122
  )

  // Repeating mask applied to each character of the packed string blobs.
  private val BLOB_MASK = intArrayOf(86, 89, 98, 111, 12, 6, 56)

  /**
   * Filled once during object initialisation, before any decode call can index into it.
   */
  private val encryptedStrings: Array<String> = unpackStrings()
  /**
   * Cache indexed by the same slot as encryptedStrings; it has 22 entries, so every slot a caller
   * derives must fall in 0..21.
   */
  private val decodedStrings = arrayOfNulls<String>(22)

  // Splits the two packed blobs into their strings; every chunk is followed by the length of the next one.
  private fun unpackStrings(): Array<String> {
    val strings = arrayOfNulls<String>(22)
    var count = 0
    // count is shared across both blobs, so the second blob's strings land right after the first
    // blob's.
    for ((blob, firstLength, key) in listOf(Triple("", 7, 124), Triple("", 49, 72))) {
      var length = firstLength
      var offset = 0
      while (true) {
        if (blob.isEmpty()) break
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with the blob key and a mask byte cycling every 7 positions; the
          // cycle restarts at 0 for each chunk.
          chars[j] = (chars[j].code xor (key xor BLOB_MASK[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) break
        // The char after a chunk is its successor's length, not data, hence the extra offset++.
        length = blob[offset].code
        offset++
      }
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
  }

  // Decodes one of the packed strings on first use and caches the result.
  private fun decode(selector: Int, key: Int, seed: Int): String {
    // Callers pass selector and seed so that their XOR with 0x3612 gives the slot; for example,
    // selector xor seed equal to 0x3613 selects slot 1.
    val slot = (selector xor seed xor 0x3612) and 0xffff
    decodedStrings[slot]?.let { return it }
    // A missing entry falls back to its slot number zero-padded, so slot 5 yields "005".
    val chars = (encryptedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
    // The first encoded char picks a table entry that is subtracted from both key bytes.
    val shift = DECODE_TABLE[chars[0].code and 0xff]
    val mixedKey = key xor seed
    var evenKey = (mixedKey and 0xff) - shift
    // Wraps into 0..255; for example, a low byte of 16 with a shift of 32 gives -16, then 240.
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // Rotates the 8-bit key right by 3 and XORs in the just-decoded char, so each even char
        // depends on all earlier even chars and they must be decoded strictly in order.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decodedStrings[slot] = result
    return result
  }

  /**
   * Sources are tried in priority order and the first non-null mode wins; a null id is always
   * DISABLE.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    val mode = when {
      id == null -> ToolWindowExtractorMode.DISABLE
      else -> getForcedMode(id) ?: findViewModelExtractor(id, session)?.mode
              ?: ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }?.mode
              ?: findToolWindowFactory(id)?.let { factory ->
                if (factory is ViewModelToolWindowFactory) ToolWindowExtractorMode.PER_CLIENT else null
              }
              ?: getDefaultMode(id, session)
    }
    // A controller session never receives a mode flagged unsupported, whichever source produced
    // it.
    if (session.isController && mode.isUnsupported) {
      return ToolWindowExtractorMode.DISABLE
    }
    return mode
  }

  /**
   * Fixed ids are checked first for any session; after that the branch depends on whether the
   * application session is the controller.
   */
  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    val seed = -464072374
    when {
      id == decode(-464066727, 464076925, seed) -> return ToolWindowExtractorMode.MIRROR
      id == decode(-464066726, 464086023, seed) -> return ToolWindowExtractorMode.MIRROR
      id == decode(-464066725, 464080100, seed) -> return ToolWindowExtractorMode.MIRROR
      id == decode(-464066724, 464077535, seed) -> return ToolWindowExtractorMode.MIRROR
      id == decode(-464066723, 464092519, seed) -> return ToolWindowExtractorMode.FALLBACK
      id == decode(-464066722, 464076389, seed) -> return ToolWindowExtractorMode.DISABLE
    }

    val appSession = session.appSession
    if (appSession.isController) {
      when {
        id == decode(-464066721, -464063552, seed) -> return if (Registry.`is`(decode(-464066736, -464077033, seed))) ToolWindowExtractorMode.PROJECTOR_INSTANCING else ToolWindowExtractorMode.PER_CLIENT
        id == decode(-464066735, 464070511, seed) && !Registry.`is`(decode(-464066734, 464075003, seed)) -> return ToolWindowExtractorMode.MIRROR
        id == decode(-464066733, -464089674, seed) && !BackendDebuggerHost.useLuxDebugger(appSession) -> return ToolWindowExtractorMode.FALLBACK
      }
      // On the controller, any id not matched above gets PROJECTOR_STEALING, so UNSUPPORTED is
      // reached only for non-controller sessions.
      return ToolWindowExtractorMode.PROJECTOR_STEALING
    }
    when {
      id == decode(-464066732, 464092858, seed) && Registry.`is`(decode(-464066731, 464060974, seed)) -> return ToolWindowExtractorMode.MIRROR
      id == decode(-464066730, -464092932, seed) -> return ToolWindowExtractorMode.MIRROR
      id == decode(-464066729, -464070451, seed) -> return ToolWindowExtractorMode.PER_CLIENT
    }

    return ToolWindowExtractorMode.UNSUPPORTED
  }

  /**
   * True only when id equals one of two entries from the packed table.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val seed = -1639308559
    return id == decode(-1639312148, -1639306378, seed) || id == decode(-1639312142, 1639290893, seed)
  }

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    // The registry value has the form id=MODE;id=MODE, and an empty value disables overrides.
    val forcedMode = Registry.stringValue(decode(1286000883, 1285988841, 1286006515))
    if (forcedMode.isEmpty()) return null
    return forcedMode.split(';').firstNotNullOfOrNull { modeEntry ->
      val (modeId, mode) = modeEntry.split('=', limit = 2).takeIf { it.size == 2 } ?: return@firstNotNullOfOrNull null
      if (id == modeId.trim()) return@firstNotNullOfOrNull try {
        ToolWindowExtractorMode.valueOf(mode.trim())
      } catch (ex: IllegalArgumentException) {
        // An unknown mode name is logged and treated as no match, so a later entry for the same id
        // can still apply; for id b, "b=X;b=MIRROR" yields MIRROR.
        Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(ex)
        null
      }
      null
    }
  }

  fun getSupportedToolWindowsList(): String {
    val seed = -1592045429
    // CLion and AppCode take one bundle key and every other IDE takes the other.
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) SplitBackendBundle.message(decode(-1592039795, -1592057382, seed)) else SplitBackendBundle.message(decode(-1592039796, -1592041321, seed))
  }
}
