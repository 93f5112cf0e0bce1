// Stand-in for the IDE's unique name generator (the host is not available here): a repeated name gets a number.
package com.intellij.util.text

class UniqueNameGenerator {
  private val used = HashSet<String>()

  fun generateUniqueName(name: String): String = generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name$it" }.first { used.add(it) }
}
