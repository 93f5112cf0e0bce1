package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

/** The id of the client's text control that shows an editor, kept on the editor while it is shown. */
internal val TEXT_CONTROL_ID: Key<TextControlId> = Key.create("rdserver.textControlId")

/** The id of the client's text control for this editor, or null when no client shows it. */
fun Editor.getTextControlId(): TextControlId? = getUserData(TEXT_CONTROL_ID)
