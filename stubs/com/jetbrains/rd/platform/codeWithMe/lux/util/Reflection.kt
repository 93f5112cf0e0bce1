// Stand-in for the remote-dev platform's reflection helper (the platform is not available here).
package com.jetbrains.rd.platform.codeWithMe.lux.util

/** Sets the field [fieldName] of [target], declared in its class or a superclass; a class without it is left as is. */
fun setField(target: Any, fieldName: String, value: Any?) {
  val field = generateSequence<Class<*>>(target.javaClass) { it.superclass }
    .firstNotNullOfOrNull { type -> type.declaredFields.firstOrNull { it.name == fieldName } } ?: return
  field.isAccessible = true
  field.set(target, value)
}
