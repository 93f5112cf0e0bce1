// Stand-in for the embedded browser's (JCEF's) API as the IDE's fork has it (the real one, and the browser, are not available here).
package org.cef.misc;

public class StringRef {
  private String value;

  public String get() {
    return value;
  }

  public void set(String value) {
    this.value = value;
  }
}
