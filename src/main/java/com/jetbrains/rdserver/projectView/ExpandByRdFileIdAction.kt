/*
 * Holds an RdFileId and, when invoked, passes it to the binding's expandByIdSuspending call,
 * returning whatever integer that call produces.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.rd.ide.model.RdFileId

import kotlinx.coroutines.CoroutineScope

internal class ExpandByRdFileIdAction(
  private val owner: BackendProjectViewPaneBinding,
  private val fileId: RdFileId
) {
  suspend operator fun invoke(scope: CoroutineScope): Int {
    return owner.expandByIdSuspending(fileId)
  }
}
