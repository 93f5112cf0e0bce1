package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import kotlinx.coroutines.CoroutineScope

internal class BackendAsyncActionHostBindWithModel4(private val host: BackendAsyncActionHost, private val request: AsyncActionRearrangeRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): AsyncActionGroupExpandResponse? {
        try {
            return host.rearrangeActions(request)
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
                cs[i] = (cs[i].code.toChar().code xor (104.toChar().code xor when (i % 7) {
                    0 -> 57
                    1 -> 27
                    2 -> 81
                    3 -> 124
                    4 -> 97
                    5 -> 80
                    else -> 4
                }.toChar().code)).toChar()
            }
            errorMessage=String(cs).intern()
        }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
        return e
    }
}
