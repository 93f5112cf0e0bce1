// Stand-in for the IDE's shared thread pool (the host is not available here).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "app pool").apply { isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = pool
}
