/*
 * Builds the remote popup-menu model for the Alt+Enter list of intention actions in one editor of
 * a client project session, and serves that model's execute, preview and submenu-expand requests.
 * Each converted action gets an integer id that is recorded in two maps, and the handlers
 * registered in createModel later resolve incoming ids through those maps, so conversion must
 * happen before any request can be answered. Execution and preview both re-check lifetime,
 * project, editor and indexing state before touching PSI.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import javax.swing.Icon

class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {
  companion object {
    /**
     * Holds one slot per entry; a null slot or an index outside the array makes decodeString
     * return the padded index instead of text.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // String table: length-prefixed segments, each char masked by a blob key and its position
    init {
      val strings = arrayOfNulls<String>(19)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var segmentLength = 7
      var position = -1
      var blobKey = 44
      var lastBlob = false
      val positionMasks = intArrayOf(21, 41, 64, 117, 24, 109, 39)
      while (true) {
        if (blob.isEmpty()) break
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var j = 0
        do {
          chars[j] = (chars[j].code xor (blobKey xor positionMasks[j % 7])).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        segmentLength = 31
        position = -1
        blobKey = 4
        lastBlob = true
      }
      // decodedStrings is a lazily filled cache parallel to encodedStrings, written only by
      // decodeString.
      encodedStrings = strings
      decodedStrings = arrayOfNulls(19)
    }

    private val keyOffsets = intArrayOf(
      16, 115, 55, 105, 11, 148, 131, 172, 90, 211,
      68, 29, 248, 173, 135, 35, 229, 53, 121, 6,
      237, 107, 132, 44, 100, 26, 163, 177, 217, 45,
      151, 41, 88, 93, 124, 147, 170, 168, 246, 180,
      56, 111, 50, 166, 254, 241, 214, 38, 113, 39,
      178, 19, 199, 126, 42, 133, 196, 33, 215, 61,
      85, 112, 159, 80, 140, 49, 227, 84, 232, 123,
      104, 146, 98, 253, 20, 52, 48, 51, 21, 96,
      76, 95, 18, 197, 243, 8, 185, 46, 238, 102,
      189, 134, 157, 94, 251, 208, 204, 239, 193, 71,
      119, 67, 145, 64, 245, 97, 136, 108, 138, 212,
      74, 194, 230, 190, 103, 249, 153, 152, 164, 28,
      154, 114, 82, 222, 43, 144, 34, 155, 54, 207,
      63, 62, 24, 139, 101, 158, 66, 225, 2, 186,
      4, 9, 247, 77, 161, 181, 209, 234, 137, 7,
      220, 167, 183, 81, 116, 203, 75, 201, 198, 79,
      109, 156, 223, 10, 86, 130, 106, 226, 65, 191,
      162, 0, 228, 69, 70, 99, 236, 30, 92, 3,
      202, 87, 174, 216, 182, 25, 150, 17, 149, 205,
      47, 60, 200, 5, 169, 78, 14, 188, 165, 72,
      37, 175, 1, 213, 91, 83, 23, 58, 141, 125,
      242, 235, 120, 12, 32, 233, 127, 255, 224, 250,
      40, 219, 240, 128, 117, 195, 22, 118, 73, 210,
      129, 179, 122, 36, 187, 171, 89, 15, 221, 244,
      143, 192, 13, 218, 206, 160, 27, 184, 31, 176,
      252, 57, 142, 110, 59, 231
    )

    // Decodes a table entry once and caches it; alternating chars use two rolling keys
    private fun decodeString(indexKey: Int, seed: Int, key: Int): String {
      // Folds the two int arguments into a 16-bit index; getOrNull below sends any index outside
      // the 19-slot table to the fallback path.
      val index = (indexKey xor key xor 0xffff9b43.toInt()) and 0xffff
      if (decodedStrings.getOrNull(index) == null) {
        // When there is no entry, the zero-padded index is returned, for example index 7 gives
        // "007"; this fallback is not cached, so it is recomputed on every call.
        val chars = (encodedStrings.getOrNull(index) ?: return index.toString().padStart(3, '0')).toCharArray()
        // keyOffsets has 256 entries, and the low byte of the first stored char selects one of
        // them.
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        // Both starting keys are bytes taken from seed xor key, minus the same offset and wrapped
        // into 0..255; for example a low byte of 10 with offset 30 gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own key, and each key rotates right by 3 bits
        // within a byte and is xored with the char just produced, so every char depends on the
        // earlier chars of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned and stored so that later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
  /**
   * Only top-level items from CachedIntentions are stored here, so submenu expansion and fixOffset
   * lookup work only for those ids.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Every converted action, top-level or nested, is stored here under its id; executeItem and
   * previewItem resolve ids only through this map.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    // The model starts with an empty list; the converted items are set right after, and isPrepared
    // is set last, once every handler is attached.
    val result = RdPopupMenuModel(emptyList(), RdDefaultPopupWindowContext(), null, true, true)
    val items = cachedIntentions.convertItems(session)
    result.items.set(RdPopupMenuModelItems(items, 0, 0))

    result.executeItem.setSuspendPreserveClientId { lt, id -> executeItem(lt, id) }
    result.previewItem.setSuspendPreserveClientId { lt, id -> previewItem(lt, id) }
    // Each expand request builds a fresh submenu from the item's option actions, assigning them
    // new ids even if the same item was expanded before.
    result.expandSubmenu.viewNotNull(lifetime) { _, expandRequest ->
      val stringKey = 88704957181610L.toInt()
      // A missing id, for example one from a nested item, only produces a debug line, and the
      // request's submenu is left unset.
      val cachedItem = itemsById[expandRequest.expandedItem]
      if (cachedItem != null) {
        LOG.debug(decodeString(-997591577, -997613932, stringKey) + expandRequest.expandedItem)
        val submenu = RdPopupSubmenuModel(null, true, true)
        submenu.items.set(RdPopupMenuModelItems(convertItems(cachedItem.optionActions, session), 0, 0))
        // The submenu gets only an execute handler, so its items have no preview path of their
        // own.
        submenu.executeItem.setSuspendPreserveClientId { lt, id -> executeItem(lt, id) }
        submenu.isPrepared.set(true)
        expandRequest.submenu.set(submenu)
      } else {
        LOG.debug(decodeString(-997591559, -997596671, stringKey) + expandRequest.expandedItem)
      }
    }
    result.isPrepared.value = true
    return result
  }

  private fun CachedIntentions.convertItems(session: ClientProjectSession): List<RdPopupMenuModelItem> {
    // Filtering happens before conversion, so unsupported actions never receive an id or a map
    // entry.
    return allActions.filter { isSupported(it.action, session) }.map { convertItem(it, this.getIcon(it), getKind(it), session) }
  }

  private fun CachedIntentions.getKind(action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    // The first list that contains the action decides the kind, so an action in both errorFixes
    // and intentions is reported as ErrorFix.
    return when {
      errorFixes.contains(action) -> RdPopupMenuItemKind.ErrorFix
      inspectionFixes.contains(action) -> RdPopupMenuItemKind.InspectionFix
      intentions.contains(action) -> RdPopupMenuItemKind.Intention
      gutters.contains(action) -> RdPopupMenuItemKind.Gutter
      notifications.contains(action) -> RdPopupMenuItemKind.Notification
      else -> RdPopupMenuItemKind.Other
    }
  }

  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    // The delegate is unwrapped first, so a wrapped PriorityAction still passes on its priority; a
    // non-priority action yields null.
    val unwrapped = IntentionActionDelegate.unwrap(intention)
    if (unwrapped !is PriorityAction) {
      return null
    }

    return when (unwrapped.priority) {
      PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
      PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
      PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
      PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
      PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
    }
  }

  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?,
                          kind: RdPopupMenuItemKind,
                          session: ClientProjectSession): RdPopupMenuModelItem {
    // Each call draws a fresh id from idCounter, so converting the same cached item twice produces
    // two unrelated ids.
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = item

    val intentionAction: IntentionAction = item.getAction()
    actionsById[itemId] = intentionAction

    // The option actions become nested child items in doConvertItem, each with its own id in
    // actionsById only.
    val optionActions = item.getOptionActions()
    return doConvertItem(intentionAction, itemId, icon, optionActions, kind, session)
  }

  /**
   * Only actions that are also registered AnActions can have an id; others give null.
   */
  private fun IntentionAction.tryGetActionId(): String? = if (this is AnAction) ActionManager.getInstance().getId(this) else null

  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    // The controller session sees every action, while other sessions lose RunInspectionIntention
    // entries.
    if (projectSession.isController) {
      return true
    }

    return when (action) {
      is RunInspectionIntention -> false
      else -> true
    }
  }

  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return intentions
      .filter { isSupported(it, session) }
      .map { convertItem(it, emptyList(), session) }
  }

  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    // Only Iconable actions supply an icon, requested with flags 0.
    val icon: Icon? = (intention as? Iconable)?.getIcon(0)

    val itemId = idCounter.incrementAndGet()
    actionsById[itemId] = intention

    // Nested items are always of kind Other and are passed no children, so recursion stops at this
    // level.
    return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
  }

  private fun doConvertItem(intention: IntentionAction, itemId: Int, icon: Icon?,
                            children: List<IntentionAction>,
                            kind: RdPopupMenuItemKind,
                            session: ClientProjectSession): RdPopupMenuModelItem {
    // Only CustomizableIntentionAction carries extra presentation flags; all other actions send
    // null.
    val presentation = when (intention) {
      is CustomizableIntentionAction -> RdCustomizableIntentionActionProperties(
        intention.isShowIcon,
        intention.isSelectable,
        intention.isShowSubmenu,
        intention.tooltipText)
      else -> null
    }

    return RdPopupMenuModelItem(
      itemId,
      icon?.toModel(),
      null,
      intention.text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(intention)?.getStringPresentation()?.firstOrNull()?.toRichAttributedText(),
      intention.tryGetActionId(),
      null,
      null,
      false,
      true,
      !children.isEmpty(),
      false,
      convertItems(children, session),
      kind,
      getPriority(intention),
      presentation
    )
  }

  private suspend fun executeItem(lifetime: Lifetime, itemId: Int): Boolean {
    // An unknown id, a dead lifetime, or a disposed project or editor each return true without
    // running anything, while the dumb-mode and missing-file cases below return false.
    val action = actionsById[itemId] ?: return true

    // Hints are hidden before the liveness checks, so they are cleared even when nothing is
    // executed.
    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) {
      return true
    }

    if (session.project.isDisposed) {
      return true
    }

    if (editor.isDisposed) {
      return true
    }

    // Rejects actions that cannot run while indexing is in progress.
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
      return false
    }

    // The PSI file is read only after documents are committed, so it reflects the editor's current
    // text.
    val psiFile = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false

    // The action runs under a UI-interaction marker token made from the action and inside a
    // non-cancelable section, so cancellation cannot stop it half-way.
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(action)) {
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(psiFile, editor, action, action.text)
      }
    }
  }

  private suspend fun previewItem(lifetime: Lifetime, itemId: Int): RdIntentionPreviewInfo? {
    // The same checks as in executeItem apply, but every failure returns null, meaning no preview
    // is available.
    val action = actionsById[itemId] ?: return null

    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) {
      return null
    }

    if (session.project.isDisposed) {
      return null
    }

    if (editor.isDisposed) {
      return null
    }

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) {
      return null
    }

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val stringKey = 133512141305540L.toInt()
      val psiFile = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null

      val cachedItem = itemsById[itemId]
      // Items absent from itemsById, such as nested option actions, pass -1 as the fix offset.
      val fixOffset = cachedItem?.fixOffset ?: -1
      val intentionPreviewComputable = IntentionPreviewComputable(session.project, action, psiFile, editor, fixOffset)
      val previewInfo = intentionPreviewComputable.call()
      val information = previewInfo.toRd()

      // A preview that cannot be converted is logged only at trace level, with its class name and
      // value, and still returns null.
      if (information == null && LOG.isTraceEnabled) {
        LOG.trace("${decodeString(1212083606, -1212070955, stringKey)}${previewInfo.javaClass.simpleName}${decodeString(1212083605, -1212059205, stringKey)}$previewInfo")
      }

      information
    }
  }
}
