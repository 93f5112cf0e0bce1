package com.jetbrains.rdserver.options

/** The remote settings window; its root pane carries [SETTINGS_HOST_WINDOW_KEY] = true. */
class BackendRemoteSettingsHost {
  companion object {
    val SETTINGS_HOST_WINDOW_KEY: Any = BackendRemoteSettingsHost::class.java.name + ".window"
  }
}
