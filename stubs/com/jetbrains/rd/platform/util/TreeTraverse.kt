// Stand-in for the remote-dev platform's tree walks (the platform is not available here).
package com.jetbrains.rd.platform.util

object TreeTraverse {
  /** Every node below [root], depth-first, parents before their children; the root itself is not included. */
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  /** The node, its parent, and so on up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
