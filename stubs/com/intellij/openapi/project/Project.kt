// Stand-in for the IDE's project (the host is not available here): a named folder with its services.
package com.intellij.openapi.project

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: Path) {
  val name: String get() = basePath.fileName?.toString() ?: basePath.toString()

  /** Set by the host when it closes the project. */
  @Volatile
  var isDisposed = false

  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** The project's instance of a service class, made on first use with the project or with no argument. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(type: Class<T>): T = services.computeIfAbsent(type) {
    type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }?.newInstance(this)
      ?: type.getDeclaredConstructor().newInstance()
  } as T
}
