// Stand-in for the IDE's indexing ("dumb") mode (the host is not available here): the host says when it indexes.
package com.intellij.openapi.project

/** Code that works while the IDE indexes. */
interface DumbAware

class DumbService(@Suppress("unused") private val project: Project) {
  @Volatile
  var isDumb = false

  fun isUsableInCurrentContext(o: Any?): Boolean = !isDumb || o is DumbAware

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)
  }
}
