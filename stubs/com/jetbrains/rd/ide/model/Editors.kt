// Stand-in for the generated models of the client's text controls (the real models are not available here): the ids
// of documents and text controls, and the patches of text, caret and markup changes that the backend sends.
package com.jetbrains.rd.ide.model

data class RdDocumentId(val value: String)

data class TextControlId(val documentId: RdDocumentId, val value: String)

sealed class RdChange

data class RdTextChange(val documentId: RdDocumentId, val text: String) : RdChange()

data class RdCaretState(val textControlId: TextControlId, val offset: Int) : RdChange()

data class RdHighlighterModel(val id: Long, val start: Int, val end: Int, val textAttributesKeys: List<TextAttributesKeyModel>)

data class RdMarkupChange(val documentId: RdDocumentId, val textControlId: TextControlId?, val removed: List<Long>, val added: List<RdHighlighterModel>) : RdChange()

data class RdPatch(val name: String, val changes: List<RdChange>)
