// Stand-in for the IDE application (the host is not available here): runs UI work on the AWT event thread.
package com.intellij.openapi.application

import java.awt.EventQueue

class Application internal constructor() {
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  /** All UI work runs in the one modality here. */
  fun invokeLater(runnable: Runnable, @Suppress("UNUSED_PARAMETER") modality: ModalityState) = invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
