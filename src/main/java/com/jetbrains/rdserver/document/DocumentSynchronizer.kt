/*
 * Gives each document a client holds an id and a synchronizer that sends the document's whole
 * text. getOrCreate reuses the synchronizer of the same Document object, and ids resolve back
 * through getSynchronizer or toSynchronizerOrNull.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rdserver.requests.engine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Keeps a client's copy of [document] under [id]. */
class DocumentSynchronizer(private val session: ClientAppSession, val id: RdDocumentId, val document: Document) {
  fun sendInitialTextChange() = session.engine.send(RdTextChange(id, document.text))
}

/** The documents that a client has open, each under its id. */
class BackendDocumentHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<RdDocumentId, DocumentSynchronizer>()
  private val idCounter = AtomicInteger()

  /**
   * The counter starts at zero, so the first document gets document-1 and the next document-2.
   */
  fun getOrCreate(document: Document): DocumentSynchronizer = findSynchronizer(document)
    ?: DocumentSynchronizer(session, RdDocumentId("document-${idCounter.incrementAndGet()}"), document).also { synchronizers[it.id] = it }

  /**
   * A linear scan that matches by reference identity, not by equals.
   */
  fun findSynchronizer(document: Document) = synchronizers.values.firstOrNull { it.document === document }

  fun getSynchronizer(id: RdDocumentId) = synchronizers[id]

  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = session.getService(BackendDocumentHost::class.java)
  }
}

fun RdDocumentId.toSynchronizerOrNull(session: ClientAppSession) = BackendDocumentHost.getInstance(session).getSynchronizer(this)
