// Stand-in for the rd IDE tool window conversions (the real library is not available here).
package com.jetbrains.rd.ide.toolWindows

import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition

fun BeToolWindowPosition.toIdeaAnchor() = ToolWindowAnchor.valueOf(name.uppercase())
