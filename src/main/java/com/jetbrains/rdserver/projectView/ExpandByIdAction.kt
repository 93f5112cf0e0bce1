/*
 * Holds one numeric node id and, when invoked, asks the owning binding to expand that node.
 */
package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

internal class ExpandByIdAction(
  private val owner: BackendProjectViewPaneBinding,
  private val id: Int
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    owner.expandByIdSuspending(id)
  }
}
