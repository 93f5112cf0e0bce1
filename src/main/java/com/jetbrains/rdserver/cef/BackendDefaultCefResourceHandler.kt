/*
 * Serves a CEF browser resource request by fetching it through a java.net URLConnection and
 * handing the result back to CEF. processRequest opens the connection and copies the request's
 * headers, method and body onto it; getResponseHeaders then reports the headers, status, MIME type
 * and length; readResponse streams the body in chunks. All of these share the single connection
 * field, so processRequest must succeed before the other calls. On I/O failure a debug message is
 * logged, with its text taken from the companion's string table via decryptString.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

private val LOG = logger<BackendDefaultCefResourceHandler>()

class BackendDefaultCefResourceHandler : CefResourceHandler {
  // Assigned only by processRequest, and the later calls rely on that; cancel is the only method
  // that checks isInitialized.
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      connection = URL(request.url).openConnection()

      with(connection) {
        // getHeaderMap fills the fresh map, and each entry then becomes a request property on the
        // connection.
        HashMap<String, String>().also(request::getHeaderMap).forEach(::setRequestProperty)

        if (this is HttpURLConnection) {
          // A 3xx response is therefore passed back to CEF as is instead of being followed here.
          instanceFollowRedirects = false // Disallow redirects
          requestMethod = request.method

          // The body is sent only when asByteArray gives a non-null array; use closes the buffered
          // stream once the bytes are written.
          request.postData.asByteArray()?.let {
            doOutput = true
            outputStream.buffered().use { out -> out.write(it) }
          }
        }
      }
    }
    catch (e: IOException) {
      LOG.debug(decryptString(1096138410 + 12078, 1096138410 + 10879, 27314895870957L.toInt()) + request.url, e)
      // Returning false without calling callback.Continue tells CEF this handler did not take the
      // request.
      return false
    }

    // Continue signals that the response can be read, after which CEF asks for getResponseHeaders.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    // HttpURLConnection keys the status line under null, so it is skipped; repeated header values
    // are joined with ", ".
    connection.headerFields.forEach { (key, values) ->
      if (key != null)
        response.setHeaderByName(key, values.joinToString(), true)
    }

    // Non-HTTP connections such as file URLs report 200, and an HTTP connection whose status can't
    // be read reports -1.
    val status = when(val c = connection) {
      is HttpURLConnection -> try {
        c.responseCode
      }
      catch (e: IOException) {
        LOG.debug(decryptString(525590700 - 24397, 525590700 - 627, 72288068974437L.toInt()), e); -1
      }
      else -> HttpURLConnection.HTTP_OK
    }
    response.status = status

    // Parameters are dropped, so "text/html; charset=UTF-8" becomes "text/html"; the MIME type is
    // null when the content type is unknown.
    response.mimeType = connection.contentType?.substringBefore(';')
    // getContentLength gives -1 when the length is unknown.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    // errorStream is non-null for error statuses, so the body of a 4xx or 5xx reply is delivered
    // instead of throwing.
    val read = try {
      ((connection as? HttpURLConnection)?.errorStream ?: connection.inputStream).read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug(decryptString(-1535091840 - -(-3565).toChar().code, -1534960770 + -(-6593).toChar().code,
                              76026751155116L.toInt()), e); -1
    }

    // A read of 0, -1 at end of stream or -1 after a failure all return false, which ends the
    // response.
    return if (read > 0) {
      bytesRead.set(read)
      true
    }
    else false
  }

  override fun cancel() {
    // Guards a cancel that arrives before processRequest has assigned the connection.
    if (!this::connection.isInitialized) return

    try {
      connection.inputStream.close()
    }
    catch (e: IOException) {
      // ignore
    }
  }

  companion object {
    /**
     * Holds 256 values indexed by the low byte of an entry's first char; decryptString uses the
     * value found as an offset.
     */
    private val KEY_TABLE = intArrayOf(
      198, 165, 179, 106, 143, 188, 70, 224, 47, 115,
      139, 121, 80, 135, 75, 108, 77, 107, 72, 89,
      119, 253, 66, 118, 244, 21, 98, 174, 170, 60,
      27, 157, 48, 233, 205, 6, 130, 11, 124, 231,
      218, 144, 79, 190, 86, 193, 229, 25, 183, 40,
      186, 92, 197, 227, 49, 12, 111, 132, 91, 120,
      203, 172, 50, 67, 9, 83, 64, 20, 234, 166,
      71, 0, 151, 148, 201, 17, 78, 81, 161, 214,
      114, 45, 7, 125, 57, 15, 155, 138, 30, 181,
      247, 59, 216, 112, 93, 24, 249, 31, 44, 169,
      176, 133, 182, 178, 99, 19, 238, 242, 22, 94,
      110, 46, 37, 65, 167, 2, 215, 222, 177, 164,
      255, 74, 61, 62, 34, 213, 185, 38, 152, 18,
      136, 163, 137, 42, 160, 145, 196, 101, 184, 208,
      123, 212, 206, 223, 192, 173, 105, 103, 207, 96,
      221, 104, 237, 156, 240, 146, 32, 90, 241, 5,
      180, 228, 226, 131, 128, 162, 217, 175, 28, 10,
      43, 109, 88, 250, 68, 189, 85, 134, 63, 232,
      158, 129, 219, 3, 100, 82, 13, 33, 29, 154,
      209, 230, 54, 220, 147, 102, 252, 4, 53, 254,
      126, 243, 95, 141, 191, 16, 187, 84, 202, 73,
      210, 200, 56, 150, 171, 142, 36, 153, 140, 1,
      58, 251, 168, 97, 116, 199, 26, 76, 35, 225,
      51, 245, 113, 87, 194, 235, 41, 211, 248, 236,
      14, 246, 55, 8, 127, 23, 52, 69, 159, 122,
      239, 204, 149, 195, 117, 39
    )

    // Encoded message table; entries are decoded on first use by decryptString
    private val encryptedStrings: Array<String?>
    /**
     * Caches decryptString results in the same 16 slots as encryptedStrings.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Walks the data in segments: after each segment, the char that follows it gives the next
     * segment's length. A second pass then runs with key 2 and a first length of 8.
     */
    init {
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 7
      var pos = -1
      var key = 54
      var secondPart = false
      while (true) {
        if (data.isEmpty()) break
        pos++
        strings[count++] = unscramble(data.substring(pos, pos + segmentLength), key)
        pos += segmentLength
        if (pos < length) {
          segmentLength = data[pos].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        segmentLength = 8
        pos = -1
        key = 2
        secondPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(16)
    }

    /**
     * XORs each char with key xor a mask that cycles through seven constants by index % 7; the
     * result is interned.
     */
    private fun unscramble(segment: String, key: Int): String {
      val chars = segment.toCharArray()
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 7
          1 -> 51
          2 -> 126
          3 -> 79
          4 -> 122
          5 -> 36
          else -> 11
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The low 16 bits select the slot, so any call must land on an index below 16.
      val index = (id xor key xor 0xffffb630.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      // An empty slot yields the index padded to three digits, e.g. 5 gives "005".
      val chars = (encryptedStrings[index] ?: return index.toString().padStart(3, '0')).toCharArray()
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Two starting keys come from the low byte and the second byte of seed xor key, minus offset
      // and wrapped into 0..255; e.g. a low byte of 10 with offset 200 gives 66.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char, the 8-bit key is rotated right by 3 and XORed with the decoded char,
          // so every key depends on all the chars before it.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
