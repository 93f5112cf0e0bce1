// Stand-in for the IDE's rd call helpers (the host is not available here).
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.launch

/** Answers each call with [handler], run as a coroutine of the call's lifetime for the client that started the call. */
fun <Req, Res> RdCall<Req, Res>.setSuspendPreserveClientId(handler: suspend (Lifetime, Req) -> Res) = set { lifetime, request ->
  val task = RdTask<Res>()
  lifetime.coroutineScope.launch(ClientId.current.asContextElement()) {
    runCatching { handler(lifetime, request) }.onSuccess(task::set).onFailure { task.result.completeExceptionally(it) }
  }
  task
}
