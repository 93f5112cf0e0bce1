// Stand-in for the IDE platform's concurrent map (the platform is not available here).
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun <T, R> Collection<T>.mapConcurrent(action: suspend (T) -> R): Collection<R> =
  coroutineScope { map { async { action(it) } }.awaitAll() }
