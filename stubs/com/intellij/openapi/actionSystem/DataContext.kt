// Stand-in for the IDE's data context (the host is not available here): values by typed key; a data sink takes
// values and lazily computed values from providers, a snapshot gives the values they read.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import java.awt.Component

/**
 * Each create call makes a new key that equals only itself, unlike the platform's DataKey, which
 * gives back the key already made for that name.
 */
class DataKey<T> private constructor(val name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

interface DataSnapshot {
  operator fun <T> get(key: DataKey<T>): T?
}

interface DataSink {
  operator fun <T> set(key: DataKey<T>, value: T?)

  fun <T> lazy(key: DataKey<T>, data: () -> T?)
}

object PlatformCoreDataKeys {
  @JvmField
  val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
  val MODULE: DataKey<Module> = DataKey.create("module")
}

object CommonDataKeys {
  val NAVIGATABLE_ARRAY: DataKey<Array<out Navigatable>> = DataKey.create("navigatableArray")
  val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

object PlatformDataKeys {
  val COPY_PROVIDER: DataKey<CopyProvider> = DataKey.create("copyProvider")
  val CUT_PROVIDER: DataKey<CutProvider> = DataKey.create("cutProvider")
  val PASTE_PROVIDER: DataKey<PasteProvider> = DataKey.create("pasteProvider")
  val DELETE_ELEMENT_PROVIDER: DataKey<DeleteProvider> = DataKey.create("deleteElementProvider")
  val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
}

object LangDataKeys {
  val IDE_VIEW: DataKey<IdeView> = DataKey.create("IDEView")
  val PSI_ELEMENT_ARRAY: DataKey<Array<PsiElement>> = DataKey.create("psi.Element.array")
  val PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("psi.Element")
  val PASTE_TARGET_PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("psi.pasteTargetElement")
  val MODULE_CONTEXT: DataKey<Module> = DataKey.create("context.Module")
  val MODULE_CONTEXT_ARRAY: DataKey<Array<Module>> = DataKey.create("context.Module.Array")
}
