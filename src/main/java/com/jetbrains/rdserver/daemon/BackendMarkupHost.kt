/*
 * Keeps a client's highlighters in step with the host's markup models. BackendMarkupHost creates
 * one MarkupContributor per document-and-project pair, or per editor, on first request and reuses
 * it afterwards. Each contributor remembers what it last sent. recoverMarkupState diffs that list
 * against the model's current highlighters, both walked in start-then-end order, and sends one
 * RdMarkupChange holding the ids to drop and the new highlighters.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupChange
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.daemon.syntax.SortedHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.engine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Sends a client the highlighters of a markup model: it keeps what the client holds and sends each difference. */
class MarkupContributor(
  private val session: ClientAppSession,
  private val markupModel: MarkupModel,
  private val documentId: RdDocumentId,
  private val textControlId: TextControlId?,
) {
  /**
   * Holds the keys the model was built from, so the next diff compares keys rather than their
   * protocol form.
   */
  private class Sent(val model: RdHighlighterModel, val keys: Array<TextAttributesKey>?)

  /**
   * Replaced as a whole, never changed in place, and only under the method's lock.
   */
  private var sent = listOf<Sent>()
  /**
   * Ids start at 1 for each contributor. A highlighter that changes is removed and re-sent under a
   * new id.
   */
  private val idCounter = AtomicLong()

  /** Brings the client's highlighters in line with the model's, sending only what changed. */
  @Synchronized
  fun recoverMarkupState() {
    /**
     * removed holds earlier Sent entries and added holds host RangeHighlighters, which is why each
     * side is read through different accessors.
     */
    val (removed, added) = calculateDiff(
      SortedHighlighterIterator(sent, { it.model.start }, { it.model.end }, Sent::keys),
      SortedHighlighterIterator(markupModel.allHighlighters.asList(), RangeHighlighter::startOffset, RangeHighlighter::endOffset) { it.textAttributesKeys },
    )
    /**
     * Nothing is sent when the client already matches the model.
     */
    if (removed.isEmpty() && added.isEmpty()) return
    val addedSent = added.map {
      val keys = it.textAttributesKeys
      Sent(RdHighlighterModel(idCounter.incrementAndGet(), it.startOffset, it.endOffset, keys.orEmpty().map(TextAttributesKey::toModel)), keys)
    }
    /**
     * For example, sent [s1, s2] with removed [s2] and one added highlighter becomes [s1, new].
     */
    sent = sent - removed.toSet() + addedSent
    session.engine.send(RdMarkupChange(documentId, textControlId, removed.map { it.model.id }, addedSent.map { it.model }))
  }
}

/** The markup that a client sees: of each document in each project, and of each editor. */
class BackendMarkupHost(private val session: ClientAppSession) {
  private val contributors = ConcurrentHashMap<Any, MarkupContributor>()

  fun getContributor(document: Document, project: Project): MarkupContributor? {
    // Null when the client holds no copy of the document. That check comes before the cache, so no
    // contributor is made for it.
    val documentId = BackendDocumentHost.getInstance(session).findSynchronizer(document)?.id ?: return null
    return contributors.computeIfAbsent(document to project) { MarkupContributor(session, DocumentMarkupModel.forDocument(document, project), documentId, null) }
  }

  fun getContributor(editor: Editor): MarkupContributor? {
    val id = editor.getTextControlId() ?: return null
    // Keyed by the editor object; the text control's id supplies both the document id and the
    // control id.
    return contributors.computeIfAbsent(editor) { MarkupContributor(session, editor.markupModel, id.documentId, id) }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.getService(BackendMarkupHost::class.java)
  }
}
