package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.extensions.ExtensionPointName

/** Adds to the data of a client's action what the snapshot's values tell. */
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    val EP_NAME = ExtensionPointName<BackendActionDataProvider>("com.jetbrains.rdserver.actionDataProvider")
  }
}

/** The data of a client's action: the [snapshot]'s values, and what each provider adds; a later value of a key replaces an earlier one. */
class BackendActionDataContext(private val snapshot: Map<DataKey<*>, Any>) : DataContext, DataSink {
  private val values = HashMap<DataKey<*>, Lazy<Any?>>()

  init {
    val view = object : DataSnapshot {
      @Suppress("UNCHECKED_CAST")
      override fun <T> get(key: DataKey<T>) = snapshot[key] as T?
    }
    BackendActionDataProvider.EP_NAME.extensionList.forEach { it.dataSnapshot(this, view) }
  }

  override fun <T> set(key: DataKey<T>, value: T?) {
    values[key] = lazyOf(value)
  }

  override fun <T> lazy(key: DataKey<T>, data: () -> T?) {
    values[key] = kotlin.lazy(data)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = (snapshot[key] ?: values[key]?.value) as T?
}
