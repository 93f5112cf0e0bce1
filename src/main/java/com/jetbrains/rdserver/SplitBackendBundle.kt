package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's messages; a key that the bundle lacks answers itself. */
object SplitBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.SplitBackendBundle")

  fun message(key: String, vararg params: Any): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
