// Stand-in for the IDE's alarm (the host is not available here): runs requests after a delay on a pooled thread,
// until it or its parent is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  public enum ThreadToUse { POOLED_THREAD }

  private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1, runnable -> {
    Thread thread = new Thread(runnable, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  private volatile boolean disposed;

  public Alarm(ThreadToUse threadToUse, Disposable parent) {
    if (parent != null) Disposer.register(parent, this);
  }

  public void addRequest(Runnable request, int delayMillis) {
    if (disposed) return;
    EXECUTOR.schedule(() -> {
      if (!disposed) request.run();
    }, delayMillis, TimeUnit.MILLISECONDS);
  }

  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
  }
}
