// Stand-in for the embedded browser's (JCEF's) API as the IDE's fork has it (the real one, and the browser, are not available here).
package org.cef.browser;

public interface CefFrame {
  String getIdentifier();

  String getName();

  String getURL();
}
