// Stand-in for the rd framework's bindable entity (the real framework is not available here): an entity is bound
// to the protocol while it sits in a protocol map.
package com.jetbrains.rd.framework.base

open class RdBindableBase {
  var isBound = false
    internal set

  companion object {
    /** Marks [value] bound or unbound, when it is an entity. */
    fun setBound(value: Any?, bound: Boolean) {
      (value as? RdBindableBase)?.isBound = bound
    }
  }
}
