// Stand-in for the rd UI DSL's sizes (the real library is not available here).
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeControlSize

object BeControlSizes {
  /** The size the client chooses itself. */
  val defaultSize = BeControlSize()
}
