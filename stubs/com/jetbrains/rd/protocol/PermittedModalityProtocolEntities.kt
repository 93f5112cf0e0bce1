// Stand-in for the rd platform's registry of protocol entities whose messages may be pumped while a modal UI runs
// (the real platform is not available here).
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

class PermittedModalityProtocolEntities private constructor() {
  private val modalities = ConcurrentHashMap<Any, ModalityState>()

  /** While [lifetime] lives, [entity]'s messages are handled in [modality]. */
  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {
    lifetime.bracketIfAlive({ modalities[entity] = modality }) { modalities.remove(entity) }
  }

  companion object {
    private val instance = PermittedModalityProtocolEntities()

    fun getInstance() = instance
  }
}
