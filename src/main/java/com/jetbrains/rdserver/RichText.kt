package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RichTextPart
import java.awt.Color

/** The text as rich text of one part, in [foreground] when one is given. */
fun String.toRichText(foreground: Color?): List<RichTextPart> = listOf(RichTextPart(this, foreground?.rgb))

/** The plain text as the protocol's attributed text. */
fun String.toRichAttributedText(): com.jetbrains.rd.ide.model.RdRichAttributedText = com.jetbrains.rd.ide.model.RdRichAttributedText(this)
