/*
 * Routes browser queries, which arrive as RdCefQuery model objects, to registered
 * CefMessageRouterHandler instances and turns the accepting handler's answer into an
 * RdCefQueryResponse. handleQuery offers each query to the handlers in list order. The first
 * handler that accepts gets a fresh CompletableCefQueryCallback, which stays in pendingQueries
 * while the coroutine awaits it. removeHandler and cancelPending find waiting queries through that
 * map, under its monitor, and cancel them, and handleQuery's finally block drops its own entry.
 * Debug log text and cancel messages come from decryptString, which decodes entries of a companion
 * string table once and caches them.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler

private val LOG: Logger = logger<BackendCefMessageRouter>()

class BackendCefMessageRouter(config: CefMessageRouter.CefMessageRouterConfig?) : CefMessageRouter(config) {

  // List order sets handler priority in handleQuery. Because this is a copy-on-write list,
  // handleQuery's forEach walks a snapshot, so handlers added or removed while a query is
  // suspended in await do not change that loop.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // Maps each handler to the callbacks of queries it accepted that are still being awaited. Every
  // access happens inside synchronized(pendingQueries), because removeHandler and cancelPending
  // can run while handleQuery coroutines add and remove entries.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {}

  // With first set, the handler goes to index 0 and is offered queries before all earlier
  // handlers. The list accepts duplicates, and this method returns true in every case.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    }
    else {
      handlers.add(handler)
    }
    return true
  }

  // Pending callbacks are cancelled only when the handler was actually in the list, and remove
  // drops only its first occurrence. Cancelled entries stay in the map until the awaiting
  // handleQuery removes them in its finally block.
  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val result = handlers.remove(handler)
    if (result) {
      synchronized(pendingQueries) {
        val queries = pendingQueries.get(handler)
        queries.forEach { query -> query.cancel(decryptString(-249931941, 249933445, 110509258587504L.toInt())) }
      }
    }
    return result
  }

  // A null browser or a null handler acts as a wildcard, so cancelPending(null, null) cancels
  // every pending query of every handler.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for ((rhandler, queries) in pendingQueries.entrySet()) {
        if (handler != null && handler != rhandler) continue
        for (query in queries) {
          // The browser is compared with equals against the browser the callback was created for.
          if (browser == null || browser == query.browser) {
            query.cancel(decryptString(1404557802, -1404544042, 69932062061508L.toInt()))
          }
        }
      }
    }
  }

  // Returns one of three results: whatever the accepting handler completes its callback with; a
  // failure with code -1 carrying the message of an OurCancellationException; or a failure with
  // code -1 and no message when no handler accepts the query.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse {
    log(browser, query) {
      val key = 91358419589181L.toInt()
      "${decryptString(170258974, 170235996, key)}${query.persistent}${decryptString(170258969, 170238153, key)}${query.request}"
    }
    // The frame is converted once and passed to every handler that is tried.
    val frame = fromModel(query.frame)
    handlers.forEach { handler ->
      val callback = CompletableCefQueryCallback(browser)
      // A handler that returns false is skipped, its callback is discarded, and the next handler
      // is tried. The first handler that returns true ends the search.
      if (handler.onQuery(browser, frame, query.queryId, query.request, query.persistent, callback)) {
        log(browser, query) { decryptString(-1090906567, 1090880429, 42123948358684L.toInt()) + handler }

        // The callback is registered only after onQuery has accepted it, so removeHandler and
        // cancelPending can reach it while the coroutine waits below.
        synchronized(pendingQueries) {
          pendingQueries.putValue(handler, callback)
        }

        val response = try {
          callback.await()
        }
        catch (e: CancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { decryptString(-948499462, 948489075, 86044426330588L.toInt()) }
          throw e
        }
        catch (e: OurCancellationException) {
          handler.onQueryCanceled(browser, frame, query.queryId)
          log(browser, query) { decryptString(-1255596920, -1255595570, 67953716983471L.toInt()) + e.message }
          return RdCefQueryFailure(-1, e.message)
        }
        finally {
          synchronized(pendingQueries) {
            pendingQueries.remove(handler, callback)
          }
        }

        log(browser, query) { decryptString(-2038577447, 2038581710, 57103846583521L.toInt()) + response }
        return response
      }
    }
    // Reached only when the handler list is empty or every handler returned false.
    log(browser, query) { decryptString(-1047096196, 1047069661, 43485496802885L.toInt()) }
    return RdCefQueryFailure(-1, null)
  }

  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    // Because this returns before messageProvider is called, the lambda and its string building
    // cost nothing when debug logging is off.
    if (!LOG.isDebugEnabled) return
    val key = 128844846742284L.toInt()
    // The line joins three table strings with the browser identifier, the query id and the
    // provider's text, in that order.
    LOG.debug(decryptString(122835244, -122847187, key) + browser.identifier +
              decryptString(122835245, 122828798, key) + query.queryId +
              decryptString(122835246, 122826657, key) + messageProvider())
  }

  companion object {
    /**
     * Holds the unpacked but still encoded entries, which decryptString indexes by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazy cache of decoded entries, the same size as the table, filled one slot at a time by
     * decryptString.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the string table: chunks are length-prefixed and xor-masked, the second part with another key
    init {
      val table = arrayOfNulls<String>(18)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // The first chunk's length is fixed here, and later lengths are read from the character just
      // before each chunk.
      var chunkLength = 7
      // Starting at -1 lets the offset++ at the top of the loop land on the first character, and
      // later skip each length character.
      var offset = -1
      var xorKey = 106
      var secondPart = false
      while (true) {
        if (packed.isEmpty()) break
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask depends on the position within the chunk modulo 7 and is combined with the
          // part's xorKey, so the same character decodes differently at different positions.
          val mask = when (j % 7) {
            0 -> 30
            1 -> 100
            2 -> 48
            3 -> 49
            4 -> 28
            5 -> 39
            else -> 67
          }
          chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        // If text remains after this chunk, the character at offset gives the next chunk's length,
        // and the next offset++ skips it.
        if (offset < packedLength) {
          chunkLength = packed[offset].code
          continue
        }
        // At the end of the first part, the state is reset for the second part with its own key
        // and first length. At the end of the second part the loop stops.
        if (secondPart) break
        packed = ""
        packedLength = packed.length
        chunkLength = 17
        offset = -1
        xorKey = 76
        secondPart = true
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(18)
    }

    // Decodes a table entry once and caches it; the slot and the rolling keys are derived from the arguments
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only id and key choose the slot. The seed affects how the entry is decoded but not which
      // entry is picked.
      val slot = (id xor key xor 0x6a28) and 0xffff
      if (decryptedStrings[slot] == null) {
        // A missing table entry returns the slot number padded to three digits, and that value is
        // not cached.
        val chars = (encryptedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
        // The low byte of the first encoded character selects a shift from a fixed 256-case
        // lookup. That shift is subtracted from both starting keys below.
        val shift = when (chars[0].code and 0xff) {
          0 -> 238
          1 -> 189
          2 -> 96
          3 -> 125
          4 -> 23
          5 -> 201
          6 -> 2
          7 -> 90
          8 -> 119
          9 -> 230
          10 -> 203
          11 -> 62
          12 -> 52
          13 -> 51
          14 -> 131
          15 -> 26
          16 -> 67
          17 -> 255
          18 -> 59
          19 -> 180
          20 -> 60
          21 -> 80
          22 -> 54
          23 -> 241
          24 -> 209
          25 -> 143
          26 -> 7
          27 -> 237
          28 -> 101
          29 -> 240
          30 -> 71
          31 -> 140
          32 -> 32
          33 -> 193
          34 -> 9
          35 -> 82
          36 -> 43
          37 -> 166
          38 -> 72
          39 -> 113
          40 -> 245
          41 -> 127
          42 -> 224
          43 -> 130
          44 -> 150
          45 -> 244
          46 -> 159
          47 -> 69
          48 -> 158
          49 -> 242
          50 -> 210
          51 -> 56
          52 -> 218
          53 -> 216
          54 -> 24
          55 -> 183
          56 -> 204
          57 -> 170
          58 -> 126
          59 -> 192
          60 -> 129
          61 -> 226
          62 -> 31
          63 -> 197
          64 -> 100
          65 -> 41
          66 -> 68
          67 -> 34
          68 -> 147
          69 -> 57
          70 -> 164
          71 -> 64
          72 -> 171
          73 -> 120
          74 -> 169
          75 -> 39
          76 -> 36
          77 -> 78
          78 -> 84
          79 -> 228
          80 -> 155
          81 -> 175
          82 -> 21
          83 -> 211
          84 -> 10
          85 -> 4
          86 -> 251
          87 -> 134
          88 -> 88
          89 -> 48
          90 -> 16
          91 -> 234
          92 -> 95
          93 -> 173
          94 -> 17
          95 -> 89
          96 -> 221
          97 -> 118
          98 -> 161
          99 -> 138
          100 -> 179
          101 -> 105
          102 -> 156
          103 -> 151
          104 -> 205
          105 -> 83
          106 -> 141
          107 -> 92
          108 -> 19
          109 -> 215
          110 -> 149
          111 -> 70
          112 -> 176
          113 -> 165
          114 -> 49
          115 -> 117
          116 -> 50
          117 -> 243
          118 -> 214
          119 -> 42
          120 -> 75
          121 -> 133
          122 -> 153
          123 -> 11
          124 -> 160
          125 -> 233
          126 -> 248
          127 -> 172
          128 -> 177
          129 -> 146
          130 -> 91
          131 -> 184
          132 -> 98
          133 -> 250
          134 -> 25
          135 -> 252
          136 -> 63
          137 -> 76
          138 -> 128
          139 -> 29
          140 -> 38
          141 -> 86
          142 -> 199
          143 -> 246
          144 -> 235
          145 -> 47
          146 -> 154
          147 -> 104
          148 -> 28
          149 -> 46
          150 -> 5
          151 -> 6
          152 -> 249
          153 -> 148
          154 -> 168
          155 -> 145
          156 -> 196
          157 -> 114
          158 -> 135
          159 -> 97
          160 -> 137
          161 -> 178
          162 -> 3
          163 -> 225
          164 -> 22
          165 -> 182
          166 -> 232
          167 -> 108
          168 -> 132
          169 -> 37
          170 -> 227
          171 -> 181
          172 -> 194
          173 -> 208
          174 -> 73
          175 -> 188
          176 -> 122
          177 -> 124
          178 -> 79
          179 -> 217
          180 -> 14
          181 -> 190
          182 -> 12
          183 -> 8
          184 -> 99
          185 -> 185
          186 -> 152
          187 -> 74
          188 -> 231
          189 -> 33
          190 -> 123
          191 -> 44
          192 -> 106
          193 -> 65
          194 -> 195
          195 -> 220
          196 -> 254
          197 -> 61
          198 -> 223
          199 -> 53
          200 -> 162
          201 -> 157
          202 -> 163
          203 -> 77
          204 -> 229
          205 -> 186
          206 -> 202
          207 -> 27
          208 -> 198
          209 -> 15
          210 -> 107
          211 -> 116
          212 -> 174
          213 -> 206
          214 -> 142
          215 -> 102
          216 -> 13
          217 -> 0
          218 -> 191
          219 -> 93
          220 -> 213
          221 -> 103
          222 -> 45
          223 -> 1
          224 -> 121
          225 -> 112
          226 -> 109
          227 -> 115
          228 -> 18
          229 -> 144
          230 -> 81
          231 -> 253
          232 -> 66
          233 -> 236
          234 -> 35
          235 -> 239
          236 -> 110
          237 -> 85
          238 -> 136
          239 -> 40
          240 -> 247
          241 -> 139
          242 -> 167
          243 -> 111
          244 -> 200
          245 -> 222
          246 -> 30
          247 -> 219
          248 -> 87
          249 -> 187
          250 -> 94
          251 -> 58
          252 -> 212
          253 -> 55
          254 -> 20
          else -> 207
        }
        // seed xor key supplies two starting bytes: bits 0–7 for even positions and bits 8–15 for
        // odd positions.
        val mixed = seed xor key
        // The subtraction wraps into 0–255. For example, with mixed = 0x1234 and a shift of 0x40,
        // evenKey is 0x34 - 0x40 = -12, corrected to 244. oddKey is 0x12 - 0x40 = -46, corrected
        // to 210.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys, and each key is updated after every character
        // it decodes.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte, so a key of 1 becomes 32, and
            // is then xored with the character just decoded. Each output therefore depends on
            // every earlier character of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls for this slot return the cached string without decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
