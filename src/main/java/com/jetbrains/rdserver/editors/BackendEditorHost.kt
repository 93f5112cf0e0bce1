/*
 * Answers a client request for the state of a list of text controls by sending each document's
 * initial text and each editor's initial caret as one patch, then queuing markup recovery on the
 * application thread. Log and assertion messages come from a string table that is unpacked once at
 * load into 17 slots. decryptString resolves each slot lazily and caches the result in a second
 * 17-slot array. Warnings mark entry (with the client id and ids), success, and failure before the
 * rethrow.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.engine

// Per-character masks applied while unpacking the string table
private val CHUNK_MASKS = intArrayOf(27, 46, 14, 40, 85, 24, 116)

// Offset table indexed by the first character of an encrypted string
private val STRING_KEY_TABLE = intArrayOf(
  120, 125, 253, 28, 158, 170, 105, 23, 168, 20, 113, 98, 9, 57, 245, 5,
  82, 67, 90, 140, 56, 206, 179, 86, 15, 210, 139, 102, 34, 111, 132, 184,
  241, 51, 72, 157, 37, 193, 162, 62, 95, 43, 190, 201, 25, 10, 209, 32,
  0, 142, 165, 93, 53, 199, 35, 172, 99, 255, 78, 239, 228, 133, 115, 244,
  84, 107, 183, 7, 63, 48, 38, 64, 234, 203, 214, 117, 11, 13, 123, 246,
  240, 108, 85, 149, 152, 161, 126, 39, 79, 59, 44, 94, 195, 36, 188, 173,
  143, 227, 137, 47, 129, 49, 232, 80, 216, 144, 40, 54, 92, 69, 87, 200,
  194, 97, 45, 31, 226, 192, 41, 147, 83, 211, 249, 29, 177, 109, 159, 146,
  178, 16, 18, 167, 124, 74, 229, 248, 175, 217, 236, 150, 17, 30, 171, 89,
  106, 182, 70, 127, 1, 135, 198, 163, 169, 60, 220, 181, 160, 191, 202, 215,
  73, 81, 233, 61, 213, 231, 243, 224, 180, 101, 103, 6, 223, 164, 2, 174,
  252, 230, 131, 176, 26, 19, 221, 130, 166, 21, 27, 66, 154, 151, 50, 121,
  254, 100, 251, 238, 8, 250, 76, 12, 91, 4, 205, 153, 136, 114, 197, 116,
  225, 96, 52, 71, 46, 3, 104, 55, 187, 77, 33, 14, 75, 237, 122, 219,
  118, 128, 208, 222, 58, 22, 148, 88, 212, 189, 155, 68, 218, 207, 196, 185,
  110, 119, 247, 235, 42, 138, 134, 186, 145, 112, 141, 242, 156, 204, 65, 24
)

private val encryptedStrings: Array<String?> = decodeStringTable()
private val decryptedStrings: Array<String?> = arrayOfNulls(17)

internal val LOG: Logger = logger<BackendEditorHost>()

/**
 * Requires a non-empty ids list, which is checked only when assertions are enabled. The returned
 * patch is whatever engine.produceSingleChange builds from the initial-state calls in its block.
 */
internal suspend fun ClientAppSession.getEditorStates(ids: List<TextControlId>): RdPatch {
  // The Long is truncated to Int, and this one key goes to every decryptString call so that each
  // id/salt pair resolves against the same key.
  val stringKey = 21170583192968L.toInt()
  assert(ids.isNotEmpty()) { decryptString(689428200 - 29777, 689428200 - (-15201 and 0xFFFF), stringKey) }

  LOG.warn(decryptString(689428200 - 29778, -689428200 + (-31046 and 0xFFFF), stringKey) + clientId +
           decryptString(689428200 - 29779, -689428200 + 26987, stringKey) + ids)

  val patch = try {
    val editorHost = BackendEditorHost.getInstance(this)
    val patch = engine.produceSingleChange(decryptString(689428200 - 29780, 689428200 - (-28521 and 0xFFFF), stringKey)) {
      for (id in ids) {
        // An id whose document has no synchronizer is skipped entirely, including its caret. The
        // caret is sent only when the editor host also has a synchronizer for that id.
        val synchronizer = id.documentId.toSynchronizerOrNull(this@getEditorStates) ?: continue
        synchronizer.sendInitialTextChange()
        editorHost.tryGetSynchronizer(id)?.sendInitialCaretState()
      }
    }

    // Recovery is queued rather than run inline, so the patch is returned without waiting for it.
    // The session may be disposed before the task runs, hence the early exit.
    application.invokeLater {
      if (isDisposed) return@invokeLater
      // Sets merge ids that share a document or editor, so each contributor recovers its markup
      // once.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (id in ids) {
        val document = id.documentId.toSynchronizerOrNull(this)?.document ?: continue
        documents.add(document)
        val editor = editorHost.tryGetSynchronizer(id)?.editor ?: continue
        editors.add(editor)
      }

      val backendMarkupHost = BackendMarkupHost.getInstance(this)

      for (document in documents) {
        // A document's markup is recovered once for every project session that has a contributor
        // for it.
        for (projectSession in projectSessions) {
          backendMarkupHost.getContributor(document, projectSession.project)?.recoverMarkupState()
        }
      }

      for (editor in editors) {
        backendMarkupHost.getContributor(editor)?.recoverMarkupState()
      }
    }

    patch
  }
  catch (e: Throwable) {
    LOG.warn(decryptString(689428200 - 29773, 689428200 - 22850, stringKey))
    throw e
  }

  LOG.warn(decryptString(689428200 - 29772, 689428200 - (-30448 and 0xFFFF), stringKey))
  return patch
}

// Unpacks the string table: each segment is a run of chunks, every chunk after the first prefixed by its length
private fun decodeStringTable(): Array<String?> {
  val result = arrayOfNulls<String>(17)
  var count = 0
  for ((data, firstLength, segmentKey) in listOf(Triple("", 27, 96), Triple("", 13, 124))) {
    var start = 0
    var length = firstLength
    while (true) {
      if (data.isEmpty()) break
      val chunk = data.substring(start, start + length).toCharArray()
      for (j in chunk.indices) {
        chunk[j] = (chunk[j].code xor (segmentKey xor CHUNK_MASKS[j % 7])).toChar()
      }
      result[count++] = String(chunk).intern()
      start += length
      if (start >= data.length) break
      length = data[start].code
      start++
    }
  }
  return result
}

private fun decryptString(id: Int, salt: Int, key: Int): String {
  // The id and key are folded to 16 bits. An index with no string, whether out of range or a null
  // slot, comes back as that index zero-padded to three digits.
  val index = (id xor key xor 0x271f) and 0xffff
  decryptedStrings.getOrNull(index)?.let { return it }
  val chars = (encryptedStrings.getOrNull(index) ?: return index.toString().padStart(3, '0')).toCharArray()
  // The first character picks an offset that is subtracted from the low byte of salt xor key for
  // even positions and from its high byte for odd positions, wrapping into 0..255.
  val offset = STRING_KEY_TABLE[chars[0].code and 0xff]
  val mixed = salt xor key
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
      // Each key is rotated right by 3 within 8 bits and then XORed with the character just
      // decoded, so every character depends on the earlier ones of the same parity.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
    }
    else {
      chars[j] = (chars[j].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
    }
  }
  val decrypted = String(chars).intern()
  // Caching means each index is decoded at most once, and later calls return the interned string.
  decryptedStrings[index] = decrypted
  return decrypted
}
