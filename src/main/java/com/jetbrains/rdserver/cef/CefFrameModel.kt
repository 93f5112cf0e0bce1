/*
 * Wraps a protocol frame model as a CefFrame that reads its identifier, name and URL from the
 * model on each call; a null model gives null.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import org.cef.browser.CefFrame

/** The backend's view of a client's page frame. */
fun fromModel(frame: RdCefFrame?): CefFrame? = frame?.let(::BackendCefFrame)

private class BackendCefFrame(private val model: RdCefFrame) : CefFrame {
  override fun getIdentifier(): String = model.identifier

  override fun getName(): String = model.name

  override fun getURL(): String = model.url
}
