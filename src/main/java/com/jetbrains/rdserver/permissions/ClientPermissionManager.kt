package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.ClientPermission
import com.jetbrains.rdserver.core.protocolModel

/** What a client may do, from the permissions granted in its session model; the host's own session may do all. */
class ClientPermissionManager private constructor(private val session: ClientProjectSession) {
  private fun has(permission: ClientPermission): Boolean {
    if (session.appSession.isLocal) return true
    val granted = session.protocolModel.grantedPermissions.value
    return ClientPermission.FullAccess in granted || permission in granted
  }

  fun hasFullAccess() = has(ClientPermission.FullAccess)

  fun hasFileWriteAccess() = has(ClientPermission.FileWrite)

  fun hasStatusBarWidgetAccess() = has(ClientPermission.StatusBarWidgets)

  companion object {
    fun getInstance(session: ClientProjectSession) = ClientPermissionManager(session)
  }
}
