// Stand-in for the IDE toolkit's input method (the host is not available here): the component that input-method
// text goes to.
package com.intellij.platform.impl.toolkit

import java.awt.Component

class IdeInputMethod {
  fun updateInput(component: Component?) {
    inputComponent = component
  }

  companion object {
    @Volatile
    var inputComponent: Component? = null
      private set
  }
}
