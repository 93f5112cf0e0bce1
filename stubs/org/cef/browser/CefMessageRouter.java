// Stand-in for the embedded browser's (JCEF's) API as the IDE's fork has it (the real one, and the browser, are not available here).
package org.cef.browser;

import org.cef.handler.CefMessageRouterHandler;

public abstract class CefMessageRouter {
  private final CefMessageRouterConfig config;

  protected CefMessageRouter(CefMessageRouterConfig config) {
    this.config = config != null ? config : new CefMessageRouterConfig();
  }

  public final CefMessageRouterConfig getMessageRouterConfig() {
    return config;
  }

  public abstract void dispose();

  public abstract boolean addHandler(CefMessageRouterHandler handler, boolean first);

  public abstract boolean removeHandler(CefMessageRouterHandler handler);

  public abstract void cancelPending(CefBrowser browser, CefMessageRouterHandler handler);

  /** The names of the page's query and cancel functions. */
  public static class CefMessageRouterConfig {
    public String jsQueryFunction = "cefQuery";
    public String jsCancelFunction = "cefQueryCancel";
  }
}
