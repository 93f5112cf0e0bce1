// Stand-in for the rd UI library's component walk (the real library is not available here).
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import java.awt.Component

/** The component, its parent, and so on up to its window. */
fun Component.pathToRoot(): Sequence<Component> = generateSequence(this) { it.parent }
