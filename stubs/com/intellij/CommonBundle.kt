// Stand-in for the IDE's common texts (the host is not available here).
package com.intellij

object CommonBundle {
  fun getCancelButtonText() = "Cancel"
}

