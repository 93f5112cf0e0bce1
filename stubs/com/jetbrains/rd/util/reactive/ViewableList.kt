// Stand-in for the rd framework's observable list (the real framework is not available here): advisers hear of
// every element added or removed until their lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int, val value: T) {
    class Add<T>(index: Int, value: T) : Event<T>(index, value)
    class Remove<T>(index: Int, value: T) : Event<T>(index, value)
  }
}

class ViewableList<T> private constructor(private val storage: MutableList<T>) : IViewableList<T>, List<T> by storage {
  constructor() : this(ArrayList())

  private val changes = Signal<IViewableList.Event<T>>()

  /**
   * An adviser here hears only later changes, unlike the rd framework's list, which first replays
   * each current element to it as an add event.
   */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) = changes.advise(lifetime, handler)

  override fun toString() = storage.toString()

  fun add(element: T): Boolean {
    storage.add(element)
    changes.fire(IViewableList.Event.Add(storage.size - 1, element))
    return true
  }

  fun add(index: Int, element: T) {
    storage.add(index, element)
    changes.fire(IViewableList.Event.Add(index, element))
  }

  fun addAll(elements: Collection<T>): Boolean = elements.all { add(it) }

  fun removeAt(index: Int): T = storage.removeAt(index).also { changes.fire(IViewableList.Event.Remove(index, it)) }

  fun clear() {
    while (storage.isNotEmpty()) removeAt(storage.size - 1)
  }

  fun remove(element: T): Boolean {
    val index = storage.indexOf(element)
    if (index < 0) return false
    storage.removeAt(index)
    changes.fire(IViewableList.Event.Remove(index, element))
    return true
  }
}
