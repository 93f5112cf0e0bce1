package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.util.application
import java.util.Vector
import javax.swing.JList

/** The backend's popup factory: a chooser builder for the session that the current thread serves. */
class BackendPopupFactory : JBPopupFactory() {
  override fun <T> createPopupChooserBuilder(items: List<T>): IPopupChooserBuilder<T> =
    BackendBePopupChooserBuilder(application.currentSession, JList(Vector(items)))
}
