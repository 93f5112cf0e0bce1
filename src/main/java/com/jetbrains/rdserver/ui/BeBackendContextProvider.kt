package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ui.bindable.ConverterStorage
import java.awt.Dimension

object BeBackendContextProvider {
  /**
   * Where the client is to show a popup at [point]: under or at the top of a component the client knows (as the
   * point lies in its lower or upper half), else at the point on the screen while the component shows, else null.
   */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, @Suppress("UNUSED_PARAMETER") size: Dimension): BePopupPositionContext? {
    val component = point.component
    val id = ConverterStorage.getComponentId(component, session)
    if (id != null) {
      val anchor = if (point.point.y >= component.height / 2) BeComponentAnchor.BOTTOM_LEFT else BeComponentAnchor.TOP_LEFT
      return BePopupPositionComponentContext(BePopupRelativePoint(UIElementId(id.toString()), anchor, BeComponentAnchor.TOP_LEFT))
    }
    if (!component.isShowing) return null
    val screen = point.screenPoint
    return BePopupPositionScreenPointContext(screen.x, screen.y)
  }
}
