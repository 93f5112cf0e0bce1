// Stand-in for the IDE's action toolbar type (the host is not available here).
package com.intellij.openapi.actionSystem;

public interface ActionToolbar {
}
