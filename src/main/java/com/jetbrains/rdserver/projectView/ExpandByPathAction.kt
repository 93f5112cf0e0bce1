/*
 * Holds a path string and, when invoked, has the owning binding expand that path, returning the
 * binding's integer result.
 */
package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

internal class ExpandByPathAction(
  private val owner: BackendProjectViewPaneBinding,
  private val path: String
) {
  suspend operator fun invoke(scope: CoroutineScope): Int {
    return owner.expandByPathSuspending(path)
  }
}
