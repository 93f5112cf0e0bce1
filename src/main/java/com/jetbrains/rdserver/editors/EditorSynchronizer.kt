package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.requests.engine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Keeps the client's text control [id] in step with [editor]. */
class EditorSynchronizer(private val session: ClientAppSession, val id: TextControlId, val editor: Editor) {
  fun sendInitialCaretState() = session.engine.send(RdCaretState(id, editor.caretModel.offset))
}

/** A client's text controls: each shows an editor of the host. */
class BackendEditorHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<TextControlId, EditorSynchronizer>()
  private val idCounter = AtomicInteger()

  /** Shows [editor] to the client as a new text control, and returns the control's id. */
  fun bindEditor(editor: Editor): TextControlId {
    val documentId = BackendDocumentHost.getInstance(session).getOrCreate(editor.document).id
    val id = TextControlId(documentId, "text-control-${idCounter.incrementAndGet()}")
    editor.putUserData(TEXT_CONTROL_ID, id)
    synchronizers[id] = EditorSynchronizer(session, id, editor)
    LOG.debug("text control $id shows an editor to ${session.clientId}")
    return id
  }

  fun tryGetSynchronizer(id: TextControlId) = synchronizers[id]

  companion object {
    fun getInstance(session: ClientAppSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)
  }
}
