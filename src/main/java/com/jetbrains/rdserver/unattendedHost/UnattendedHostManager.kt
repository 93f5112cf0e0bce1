package com.jetbrains.rdserver.unattendedHost

/** Whether this backend runs unattended (no host user at the machine): the setting `rdserver.unattended`. */
class UnattendedHostManager private constructor() {
  val isUnattendedMode: Boolean
    get() = (System.getProperty("rdserver.unattended") ?: System.getenv("RDSERVER_UNATTENDED")).toBoolean()

  companion object {
    private val instance = UnattendedHostManager()

    fun getInstance() = instance
  }
}
