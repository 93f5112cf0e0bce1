// Stand-in for the embedded browser's (JCEF's) API as the IDE's fork has it (the real one, and the browser, are not available here).
package org.cef.network;

/** A request body, held as one block of bytes. */
public class CefPostData {
  private final byte[] bytes;

  public CefPostData(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public byte[] getBytes() {
    return bytes.clone();
  }
}
