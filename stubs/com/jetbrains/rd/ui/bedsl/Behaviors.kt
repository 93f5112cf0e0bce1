// Stand-in for the rd UI DSL's behaviour wrappers (the real library is not available here): the wrapper's
// `triggered` signal, fired by the client, runs the action while the lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDecorated
import com.jetbrains.rd.util.lifetime.Lifetime

fun BeControl.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): BeControl =
  behaviour(lifetime, shortcut, action)

fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeControl = behaviour(lifetime, "double-click", action)

private fun BeControl.behaviour(lifetime: Lifetime, trigger: Any, action: () -> Unit) =
  BeDecorated(this, trigger).also { it.triggered.advise(lifetime) { action() } }
