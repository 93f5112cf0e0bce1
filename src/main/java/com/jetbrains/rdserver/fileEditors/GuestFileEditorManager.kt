/*
 * Holds one editor selection per client project session. Each instance is created on the first
 * getInstance for its session and kept in a shared map; the selection is volatile and is read
 * without locking.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import java.util.concurrent.ConcurrentHashMap

/** A client's own editor selection in a project. */
class GuestFileEditorManager private constructor() {
  @Volatile
  private var selectedEditor: FileEditor? = null

  fun getSelectedEditor(): FileEditor? = selectedEditor

  companion object {
    private val managers = ConcurrentHashMap<ClientProjectSession, GuestFileEditorManager>()

    fun getInstance(session: ClientProjectSession): GuestFileEditorManager = managers.computeIfAbsent(session) { GuestFileEditorManager() }
  }
}
