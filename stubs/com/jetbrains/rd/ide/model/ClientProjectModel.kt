// Stand-in for the generated root protocol model of a client's project session (the real models are not
// available here): each area's model hangs off it as an extension, created on first use.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap

enum class ClientPermission { FullAccess, FileWrite, StatusBarWidgets }

class ClientProjectModel {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  /** What the host has granted this client. */
  val grantedPermissions = Property(emptySet<ClientPermission>())

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T = extensions.computeIfAbsent(type) { create() } as T
}

val ClientProjectModel.toolWindowsModel: com.jetbrains.ide.model.uiautomation.BeToolWindowsModel
  get() = getOrCreateExtension(com.jetbrains.ide.model.uiautomation.BeToolWindowsModel::class.java) { com.jetbrains.ide.model.uiautomation.BeToolWindowsModel() }
