// Stand-in for the IDE's cancellation sections (the host is not available here): this host cancels no running
// work, so a section only marks the code it encloses.
package com.intellij.openapi.progress;

public final class Cancellation {
  public static AccessToken withNonCancelableSection() {
    return new AccessToken();
  }

  public static final class AccessToken implements AutoCloseable {
    @Override
    public void close() {
    }
  }
}
