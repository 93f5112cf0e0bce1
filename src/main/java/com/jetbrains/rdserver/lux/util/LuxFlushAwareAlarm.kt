/*
 * Watches a bound component adapter's window for draw operations that pile up without a flush.
 * When the last flush is older than the interval, it logs the window's painting state, may repair
 * that state through reflection, and may force the dirty regions to paint on the EDT. The alarm
 * runs inspect on a pooled thread, first after a startup delay and then once per interval until
 * disposed, while notifyFlush resets the timestamp that inspect measures against. Property names,
 * class names and log text come from a companion string table that is decoded on first use and
 * cached, and the settings are read once from system properties.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.lang.reflect.Constructor
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Delayed alarm for detecting lack of flushes
 *
 * An instance reschedules itself every [flushAwareIntervalMs] milliseconds until it gets disposed.
 * The check is done in a non-blocking manner.
 */
internal class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(Alarm.ThreadToUse.POOLED_THREAD, adapter.disposable) {
  /**
   * Starts at construction, so the first overtime is measured from creation. notifyFlush writes it
   * and inspect reads it, possibly from different threads.
   */
  private var lastFlushTime = Instant.now()

  init {
    if (flushAwareEnabled) {
      // This is the only request that starts the cycle, so when the feature is disabled inspect
      // never runs and notifyFlush only updates the timestamp.
      addRequest(::inspect, flushAwareFirstFlushDelayMs)
    }
  }

  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  private fun inspect() {
    // Milliseconds since the last flush; for example, a flush at 10000 ms and a check at 10250 ms
    // give 250, which exceeds the default interval of 100.
    val overtime = Instant.now().toEpochMilli() - lastFlushTime.toEpochMilli()
    val drawOpsCollected = adapter.drawOperationsCollected()
    // Every exit path below schedules exactly one follow-up request, so at most one inspect is
    // pending at a time; the isDisposed checks keep a disposed alarm from being fed again.
    if (!adapter.isBound()) {
      // Wait until the adapter binding
      if (!isDisposed) {
        addRequest(::inspect, flushAwareIntervalMs)
      }
      return
    }
    // nothing to do if no draw ops are queued or the last flush is recent enough
    if ((drawOpsCollected <= 0) || (overtime <= flushAwareIntervalMs)) {
      if (!isDisposed) {
        addRequest(::inspect, flushAwareIntervalMs)
      }
      return
    }
    val window = adapter.window
    // Assumed to be non-null here
    val pane = window as RootPaneContainer
    val manager = RepaintManager.currentManager(window)!!
    val repaintMgrPropName = decode(-640336417, -640323469, INSPECT_SEED)
    @Suppress("UNCHECKED_CAST")
    val repaintMgr = (manager::class.memberProperties.firstOrNull { it.name == repaintMgrPropName } as? KProperty1<Any, *>)?.apply {
      isAccessible = true
    }
    val repaintMgrVal = repaintMgr?.get(manager)
    val className = repaintMgrVal?.javaClass?.name ?: ""
    val bufferedClassName = className.split("").last()
    val bufferStrategy = window.bufferStrategy
    val vsync = SwingUtilities3.isVsyncRequested(window)
    // Stays false when there is no root pane, when the decoded property is absent, or when its
    // value is not exactly true.
    val hasDoublebufValue = pane.rootPane?.let {
      val doublebufPropName = decode(-640336423, -640338910, INSPECT_SEED)
      @Suppress("UNCHECKED_CAST")
      val hasDoublebufValueProp = (it::class.memberProperties.firstOrNull { it.name == doublebufPropName } as? KProperty1<Any, *>)?.apply { isAccessible = true }
      hasDoublebufValueProp?.get(it) as? Boolean == true
    } ?: false
    if (flushAwareInformEnabled) {
      val forceFlushNote = if (flushAwareForceFlush) decode(-640336424, 640343618, INSPECT_SEED) else ""
      // Concatenates decoded text fragments with the measured values, and trimIndent then strips
      // the common leading indentation of the assembled message.
      logger.warn((decode(-640336421, -640319521, INSPECT_SEED) + overtime +
                   decode(-640336422, 640340542, INSPECT_SEED) + drawOpsCollected +
                   decode(-640336427, -640340070, INSPECT_SEED) + forceFlushNote +
                   decode(-640336428, 640337878, INSPECT_SEED) + bufferedClassName +
                   decode(-640336425, 640344192, INSPECT_SEED) + bufferStrategy +
                   decode(-640336426, 640343152, INSPECT_SEED) + vsync +
                   decode(-640336431, -640328354, INSPECT_SEED) + hasDoublebufValue +
                   decode(-640336432, -640330161, INSPECT_SEED)).trimIndent())
    }
    // Each recovery step logs a check and repairs only state that is missing, so when everything
    // is already in place, repeated runs change nothing.
    if (flushAwareAutoRecovery) {
      logger.info(decode(-640336429, -640347030, INSPECT_SEED))
      logger.info(decode(-640336430, 640329539, INSPECT_SEED))
      // runCatching around Class.forName makes the replacement conditional on the named class
      // being loadable.
      if (bufferedClassName != decode(-640336435, -640334072, INSPECT_SEED) && runCatching { Class.forName(decode(-640336433, -640324742, INSPECT_SEED)) }.isSuccess) {
        logger.info(decode(-640336436, 640351690, INSPECT_SEED))
        @Suppress("unchecked_cast")
        val constructor: Constructor<RepaintManager> = Class.forName(decode(-640336433, -640324742, INSPECT_SEED)).getDeclaredConstructor() as Constructor<RepaintManager>
        // The constructor is declared, not necessarily public, so access is opened before
        // newInstance.
        constructor.isAccessible = true
        val repaintManager = constructor.newInstance()
        setField(manager, decode(-640336434, 640348063, INSPECT_SEED), repaintManager)
      }
      logger.info(decode(-640336439, -640328227, INSPECT_SEED))
      if (bufferStrategy == null) {
        logger.info(decode(-640336440, 640328360, INSPECT_SEED))
        // Two buffers give the window double buffering when it had no strategy at all.
        window.createBufferStrategy(2)
      }
      logger.info(decode(-640336437, 640332075, INSPECT_SEED))
      if (!vsync) {
        logger.info(decode(-640336438, -640330154, INSPECT_SEED))
        SwingUtilities3.setVsyncRequested(window, true)
      }
      logger.info(decode(-640336443, -640321574, INSPECT_SEED))
      if (!hasDoublebufValue) {
        logger.info(decode(-640336444, 640351477, INSPECT_SEED))
        val rootPane = pane.rootPane
        setField(rootPane, decode(-640336442, 640328401, INSPECT_SEED), true)
      }
    }
    if (flushAwareForceFlush) {
      // inspect runs off the EDT, so painting is dispatched there. Any modality lets it run while
      // a modal dialog is open, and the adapter's lifetime scope cancels it with the adapter. The
      // launch is not awaited, so the next check is scheduled right away.
      adapter.getLifetime().coroutineScope.launch (Dispatchers.EDT + ModalityState.any().asContextElement() + ClientId.coroutineContext()) {
        // Paint the pending dirty regions on the EDT
        RepaintManager.currentManager(adapter.window).paintDirtyRegions()
      }
    }
    if (!isDisposed) {
      addRequest(::inspect, flushAwareIntervalMs)
    }
  }

  companion object {
    /**
     * toInt keeps only the low 32 bits of each literal.
     */
    private const val STATIC_SEED = 30660192346771L.toInt()
    private const val INSPECT_SEED = 29180648128830L.toInt()

    // Per-position masks of the packed string table
    private val CHUNK_MASKS = intArrayOf(36, 58, 75, 10, 57, 120, 21)

    // Substitution used to derive the per-string masks
    private val SUBSTITUTION = intArrayOf(
      28, 246, 136, 171, 45, 225, 163, 248, 220, 115,
      166, 162, 233, 89, 64, 190, 208, 228, 76, 58,
      193, 39, 212, 226, 127, 46, 218, 40, 9, 83,
      182, 231, 29, 205, 159, 240, 110, 24, 242, 241,
      217, 10, 254, 209, 32, 72, 192, 224, 188, 185,
      118, 113, 219, 3, 167, 77, 172, 199, 154, 143,
      174, 177, 234, 95, 82, 73, 63, 6, 216, 108,
      106, 88, 189, 26, 74, 161, 229, 19, 96, 169,
      16, 157, 15, 25, 181, 68, 33, 99, 70, 43,
      253, 170, 197, 198, 38, 52, 147, 51, 48, 124,
      179, 93, 4, 239, 53, 144, 2, 21, 94, 100,
      200, 149, 175, 207, 91, 5, 222, 245, 125, 178,
      92, 227, 123, 50, 66, 165, 251, 121, 87, 34,
      61, 85, 244, 27, 152, 202, 184, 86, 23, 203,
      107, 62, 54, 75, 122, 156, 196, 79, 120, 69,
      131, 78, 22, 255, 213, 67, 211, 47, 150, 0,
      232, 130, 140, 13, 129, 168, 18, 101, 250, 17,
      137, 90, 116, 191, 249, 1, 141, 31, 138, 44,
      180, 210, 164, 59, 183, 65, 176, 109, 7, 214,
      126, 12, 57, 128, 114, 206, 230, 20, 194, 55,
      223, 215, 238, 132, 11, 135, 42, 97, 84, 158,
      111, 186, 187, 102, 41, 235, 37, 236, 142, 81,
      173, 103, 30, 160, 148, 80, 153, 134, 56, 49,
      133, 201, 119, 151, 252, 145, 237, 155, 247, 8,
      195, 139, 204, 36, 117, 104, 71, 221, 112, 60,
      146, 14, 35, 98, 243, 105
    )

    /**
     * The companion initializes in declaration order, so both tables must be built before the
     * decode calls below run.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache slots line up one to one with the table entries.
     */
    private val decodedStrings = arrayOfNulls<String>(42)

    private val FLUSH_AWARE_ENABLED_KEY = decode(1579163220, -1579161377, STATIC_SEED)
    private val FLUSH_AWARE_INFORM_KEY = decode(1579163221, 1579157421, STATIC_SEED)
    private val FLUSH_AWARE_INTERVAL_KEY = decode(1579163222, -1579187902, STATIC_SEED)
    private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decode(1579163223, 1579184126, STATIC_SEED)
    private val FLUSH_AWARE_FORCE_FLUSH_KEY = decode(1579163224, 1579167196, STATIC_SEED)
    private val FLUSH_AWARE_AUTO_RECOVERY = decode(1579163225, 1579159998, STATIC_SEED)

    /**
     * toBoolean yields true only for "true" in any case, so any other text disables the feature,
     * while a missing property keeps the default of true.
     */
    private val flushAwareEnabled = System.getProperty(decode(1579163245, -1579165975, STATIC_SEED))?.toBoolean() ?: true
    private val flushAwareInformEnabled = System.getProperty(decode(1579163246, 1579175209, STATIC_SEED))?.toBoolean() ?: true
    /**
     * Non-numeric text falls back to the default just as a missing property does.
     */
    private val flushAwareIntervalMs = System.getProperty(decode(1579163247, 1579160434, STATIC_SEED))?.toIntOrNull() ?: 100

    private val flushAwareFirstFlushDelayMs = System.getProperty(decode(1579163216, -1579170918, STATIC_SEED))?.toIntOrNull() ?: 2000

    private val flushAwareForceFlush = System.getProperty(decode(1579163217, -1579170533, STATIC_SEED))?.toBoolean() ?: true

    private val flushAwareAutoRecovery = System.getProperty(decode(1579163218, 1579175397, STATIC_SEED))?.toBoolean() ?: true

    private val logger = logger<LuxFlushAwareAlarm>()

    private fun unpackStrings(): Array<String?> {
      // The second blob is written starting after the entries of the first, using the count the
      // first call returns.
      val table = arrayOfNulls<String>(42)
      val count = unpackBlob("", 7, 36, table, 0)
      unpackBlob("", 25, 32, table, count)
      return table
    }

    // Splits a blob of length-prefixed chunks into the table, unmasking each chunk
    private fun unpackBlob(blob: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
      // Layout: the first chunk's length is given by firstLength, and after each chunk one
      // character whose code is the next chunk's length follows.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        // An empty blob adds no entries and returns start unchanged.
        if (blob.isEmpty()) return count
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // The mask repeats with period 7 over each chunk, so characters 1 and 8 of a chunk use
          // the same CHUNK_MASKS entry combined with mask.
          chars[j] = (chars[j].code xor (mask xor CHUNK_MASKS[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) {
          return count
        }
        length = blob[pos].code
        pos++
      }
    }

    private fun decode(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of the mixed value are kept, and the result must fall below 42 to
      // index the cache.
      val index = (id xor seed xor 0xffffbce3.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing entry returns the index as at least three decimal digits, for example 7 as
        // "007", and that fallback is not cached.
        val chars = (encodedStrings.getOrNull(index) ?: return index.toString().padStart(3, '0')).toCharArray()
        // The low byte of the first encoded character picks a shift that is subtracted from both
        // starting masks, modulo 256.
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = key xor seed
        // Even positions start from the low byte of key xor seed and odd positions from the next
        // byte; for example, a low byte of 16 with a shift of 20 gives -4, which wraps to 252.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenMask).toChar()
            // Rotates the mask right by 3 within one byte and mixes in the decoded character, so
            // each output depends on the earlier characters of the same parity; for example, 9
            // rotates to 33 before the XOR.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Cached so each index is decoded only once.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
