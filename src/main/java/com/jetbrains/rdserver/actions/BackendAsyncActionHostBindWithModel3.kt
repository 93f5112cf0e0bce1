package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import kotlinx.coroutines.CoroutineScope

internal class BackendAsyncActionHostBindWithModel3(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): AsyncActionGroupExpandResponse? {
        try {
            return host.expandGroup(request)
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
                cs[i] = (cs[i].code.toChar().code xor (6.toChar().code xor when (i % 7) {
                    0 -> 61
                    1 -> 15
                    2 -> 99
                    3 -> 27
                    4 -> 127
                    5 -> 76
                    else -> 9
                }.toChar().code)).toChar()
            }
            errorMessage=String(cs).intern()
        }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
        return e
    }
}
