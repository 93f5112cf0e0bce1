// Stand-in for the IDE's per-client editors (the host is not available here): an editor knows the client it serves.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Key

object ClientEditorManager {
  private val CLIENT_ID = Key.create<ClientId>("ClientEditorManager.clientId")

  /** The host's side: [editor] is opened for [clientId]. */
  fun assignClientId(editor: Editor, clientId: ClientId) = editor.putUserData(CLIENT_ID, clientId)

  @JvmStatic
  fun getClientId(editor: Editor): ClientId? = editor.getUserData(CLIENT_ID)
}
