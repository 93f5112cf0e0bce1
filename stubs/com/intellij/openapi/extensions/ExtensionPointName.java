// Stand-in for the IDE's extension points (the host is not available here): holds what the host registers.
package com.intellij.openapi.extensions;

import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtensionPointName<T> {
  private final String name;
  private final List<T> extensions = new CopyOnWriteArrayList<>();

  public ExtensionPointName(String name) {
    this.name = name;
  }

  public List<T> getExtensionList() {
    return extensions;
  }

  public List<T> getExtensions(Project project) {
    return extensions;
  }

  public T findFirstSafe(java.util.function.Predicate<? super T> predicate) {
    for (T extension : extensions) {
      try {
        if (predicate.test(extension)) return extension;
      }
      catch (RuntimeException ignored) {
      }
    }
    return null;
  }

  /** The host's side: adds an extension. */
  public void registerExtension(T extension) {
    extensions.add(extension);
  }

  @Override
  public String toString() {
    return name;
  }
}
