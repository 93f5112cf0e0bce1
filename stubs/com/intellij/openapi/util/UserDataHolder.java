// Stand-in for the IDE's user-data holder (the host is not available here): values by typed key.
package com.intellij.openapi.util;

public interface UserDataHolder {
  <T> T getUserData(Key<T> key);

  <T> void putUserData(Key<T> key, T value);
}
