/*
 * Serves two requests from the client's filter provider model: running console and stack-trace
 * filters over a block of text, and navigating a hyperlink found in such a run. Both requests run
 * as non-blocking read actions on executor threads, build a read-only document from the sent text,
 * and turn filter results into highlighter or hyperlink models. Applied results take ids from one
 * shared counter. Navigation reruns the same filters and matches the rebuilt model against the one
 * the client sent. Handlers are bound on the UI thread, and every task expires when the service
 * lifetime ends.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel
import java.util.concurrent.atomic.AtomicLong

/**
 * The bindings are installed from init through launchOnUi, so they are scoped to serviceLifetime.
 */
class BackendConsoleFilterHost(private val session : ClientProjectSession) : LifetimedService() {
  init {
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    val model = session.protocolModel.filterProviderModel

    // Only the model comes back from the client, so the items are recalculated and each one is
    // rebuilt with the requested id. A match needs equal kind, attributes and offsets. The first
    // match navigates on the UI thread under any modality. If nothing matches, nothing happens.
    model.navigate.advise(serviceLifetime) { args ->
      ReadAction
        .nonBlocking<Filter.ResultItem?> { calculateItems(args.text, args.filterKind).firstOrNull { createModel(it, args.hyperlink.id) == args.hyperlink } }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .finishOnUiThread(ModalityState.any()) { it?.hyperlinkInfo?.navigate(session.project) }
        .submit(AppExecutorUtil.getAppExecutorService())
    }

    // The RdTask is returned at once and is completed later from the background read action. A
    // thrown error is logged and answered with an empty list.
    model.applyFilter.set { _, args ->
      val rdTask = RdTask<List<FilterHighlighterModelBase>>()

      ReadAction
        .nonBlocking {
          rdTask.set(runCatching {
            // An id is taken for every item, even when createModel returns null. For example, with
            // three items where the second is dropped, the models get ids 0 and 2, and the counter
            // moves on to 3.
            calculateItems(args.text, args.filterKind).mapNotNull { createModel(it, idCounter.getAndIncrement()) }
          }.getOrLogException(LOG) ?: emptyList())
        }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .submit(AppExecutorUtil.getAppExecutorService())

      rdTask
    }
  }

  private fun calculateItems(text: String, filterKind: FilterKind): List<Filter.ResultItem> {
    // The document is made read-only because it exists only to give filters line offsets and the
    // heavy-filter pass.
    val document = DocumentImpl(text, true).apply { setReadOnly(true) }
    val filter = createFilter(filterKind)

    val result = mutableListOf<Filter.ResultItem>()
    // Filters see one line at a time, and the offset passed is the end of that line within the
    // whole text.
    for (i in 0 until document.lineCount) {
      val lineStartOffset = document.getLineStartOffset(i)
      // For example, a line starting at offset 10 whose text with its end-of-line is "abc\n" is
      // passed with offset 14.
      val lineText = EditorHyperlinkSupport.getLineText(document, i, true)
      filter.applyFilter(lineText, lineStartOffset + lineText.length)?.let { result.addAll(it.resultItems) }
    }
    // The heavy pass runs once over the whole document. Its items are appended after the per-line
    // items.
    if (filter.shouldRunHeavy()) filter.applyHeavyFilter(document, 0, 0) { result.addAll(it.resultItems) }
    return result
  }

  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project
    // All turns on both groups. StackTrace and Console each turn on one group.
    val areStackTraceFiltersNeeded = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val areConsoleFiltersNeeded = filterKind == FilterKind.Console || filterKind == FilterKind.All

    val stackTraceFilters =
      if (areStackTraceFiltersNeeded)
        AnalyzeStacktraceUtil.EP_NAME.getExtensions(project)
      else emptyList()

    val consoleFilters =
      if (areConsoleFiltersNeeded)
        ConsoleFilterProvider.FILTER_PROVIDERS.extensionList
          .flatMap { consoleFilterProvider -> consoleFilterProvider.getDefaultFilters(project).toList() }
      else emptyList()

    // When both groups are used, the stack-trace filters come before the console filters.
    return CompositeFilter(project, stackTraceFilters + consoleFilters)
  }

  /**
   * Followed-hyperlink attributes take priority when choosing the key. Otherwise the key is
   * recovered from the global scheme. A plain highlight with no key is logged and dropped, while a
   * hyperlink falls back to the default hyperlink key.
   */
  private fun createModel(resultItem: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
    val globalScheme = EditorColorsManager.getInstance().globalScheme
    val textAttributesKey =
      if (resultItem.followedHyperlinkAttributes != null) CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
      else tryRecoverKey(globalScheme, resultItem.highlightAttributes)
    val hyperlinkInfo = resultItem.hyperlinkInfo

    if (hyperlinkInfo == null) {
      if (textAttributesKey == null) {
        LOG.warn(decodeString(2068863799, 2068849084, 2068870611) + resultItem.highlightAttributes)
        return null
      }

      return FilterHighlighterModel(textAttributesKey.toModel(), id, BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey), resultItem.highlightStartOffset, resultItem.highlightEndOffset)
    }

    // Tells the client whether this link takes part in next/previous occurrence navigation.
    val occurenceNavigation = hyperlinkInfo.includeInOccurenceNavigation()
    val hyperlinkKey = textAttributesKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
    return FilterHyperlinkModel(occurenceNavigation, hyperlinkKey.toModel(), id, BackendHighlighterRegistrationsHost.createDefaultProperties(hyperlinkKey), resultItem.highlightStartOffset, resultItem.highlightEndOffset)
  }

  /**
   * Shared by all applyFilter calls, which can run on several executor threads at once, hence the
   * atomic counter.
   */
  private val idCounter = AtomicLong()

  companion object {
    // Per-position masks applied while unpacking the packed string table
    private val CHUNK_MASKS = intArrayOf(69, 105, 69, 38, 30, 113, 94)

    // Substitution table indexed by the first char of an encoded entry
    private val DECODE_KEYS = intArrayOf(
      15, 108, 93, 120, 117, 105, 91, 145, 116, 100,
      28, 167, 6, 175, 211, 41, 44, 188, 66, 119,
      202, 2, 82, 68, 47, 205, 222, 254, 213, 189,
      245, 182, 46, 243, 52, 216, 113, 130, 43, 242,
      110, 218, 157, 234, 94, 166, 128, 87, 88, 86,
      8, 214, 174, 232, 250, 148, 141, 102, 131, 184,
      225, 9, 151, 204, 53, 233, 247, 149, 185, 50,
      45, 155, 64, 35, 89, 139, 73, 76, 83, 32,
      137, 26, 152, 162, 63, 24, 251, 201, 78, 59,
      219, 14, 210, 99, 84, 97, 98, 138, 236, 3,
      10, 18, 129, 235, 81, 60, 65, 109, 27, 40,
      106, 67, 1, 156, 229, 85, 224, 75, 39, 169,
      133, 135, 209, 55, 42, 190, 33, 13, 20, 168,
      103, 127, 160, 95, 37, 4, 215, 17, 0, 197,
      194, 114, 200, 147, 49, 126, 11, 104, 62, 57,
      244, 12, 132, 31, 30, 90, 54, 252, 19, 69,
      179, 159, 61, 206, 173, 203, 239, 223, 16, 192,
      74, 136, 70, 253, 121, 107, 146, 177, 92, 186,
      72, 220, 96, 217, 164, 227, 150, 241, 249, 196,
      208, 7, 193, 154, 80, 230, 170, 172, 178, 181,
      161, 77, 124, 115, 38, 240, 231, 246, 187, 191,
      36, 180, 111, 158, 163, 143, 165, 51, 79, 118,
      144, 5, 153, 25, 212, 56, 34, 199, 101, 112,
      171, 140, 255, 71, 207, 226, 125, 198, 21, 122,
      134, 123, 23, 22, 238, 237, 183, 228, 58, 221,
      142, 29, 195, 48, 248, 176
    )

    // This is declared after CHUNK_MASKS because companion properties initialize in order, and
    // unpacking reads that mask table. Decoded entries are cached lazily in DECODED_STRINGS,
    // indexed by slot.
    private val ENCODED_STRINGS: Array<String> = unpackStringTable()
    private val DECODED_STRINGS = arrayOfNulls<String>(11)

    private val LOG = Logger.getInstance(BackendConsoleFilterHost::class.java)

    private fun unpackStringTable(): Array<String> {
      val table = ArrayList<String>(11)
      unpackStrings("", 7, 70, table)
      unpackStrings("", 19, 76, table)
      return table.toTypedArray()
    }

    // Packed layout: the first chunk length is given, every following chunk is prefixed by its length char
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // Each chunk is XORed position by position with key xor a mask that repeats every 7 chars.
      // The result is interned and added in order, and the char after a chunk gives the next
      // chunk's length.
      var offset = 0
      var length = firstLength
      while (true) {
        if (packed.isEmpty()) return
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        into.add(String(chars).intern())
        offset += length
        if (offset >= packed.length) return
        length = packed[offset].code
        offset++
      }
    }

    private fun decodeString(slotSeed: Int, charSeed: Int, sharedSeed: Int): String {
      // The slot is kept to 16 bits. A slot already decoded returns its cached string.
      val slot = (slotSeed xor sharedSeed xor 0x2ee1) and 0xffff
      DECODED_STRINGS[slot]?.let { return it }

      // A slot with no entry returns its number padded to three digits, for example slot 7 gives
      // "007".
      val chars = (ENCODED_STRINGS.getOrNull(slot) ?: return slot.toString().padStart(3, '0')).toCharArray()
      val shift = DECODE_KEYS[chars[0].code and 0xff]
      val mixed = charSeed xor sharedSeed
      // Even and odd positions use separate keys. They come from the low and high bytes of
      // charSeed xor sharedSeed, minus a shift picked by the first char. Negative results wrap
      // into 0..255, for example 10 minus 30 gives 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char, its key is rotated right by 3 bits within one byte and mixed with the
          // decoded char. Each output therefore depends on the chars before it at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }

      // The result is stored so that later calls for the same slot skip the work.
      val decoded = String(chars).intern()
      DECODED_STRINGS[slot] = decoded
      return decoded
    }
  }
}
