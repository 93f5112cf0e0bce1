package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import kotlinx.coroutines.CoroutineScope

internal class BackendAsyncActionHostBindWithModel2(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): PresentationModel? {
        try {
            return host.updateAction(request)
        } catch (e: IllegalStateException) {
            throw unwrap(e)
        }
    }

    companion object {
        private val errorMessage: String

        init {
            val cs = "".toCharArray()
            val length = cs.size
            for (i in cs.indices) {
                cs[i] = (cs[i].code.toChar().code xor (67.toChar().code xor when (i % 7) {
                    0 -> 99
                    1 -> 13
                    2 -> 14
                    3 -> 21
                    4 -> 52
                    5 -> 109
                    else -> 82
                }.toChar().code)).toChar()
            }
            errorMessage=String(cs).intern()
        }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
        return e
    }
}
