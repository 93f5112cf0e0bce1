package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import kotlinx.coroutines.CoroutineScope

internal class BackendAsyncActionHostBindWithModel1(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): List<ActionRegistrationModel?> {
        try {
            return host.getChildren(request)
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
                cs[i] = (cs[i].code.toChar().code xor (98.toChar().code xor when (i % 7) {
                    0 -> 9
                    1 -> 84
                    2 -> 127
                    3 -> 60
                    4 -> 60
                    5 -> 98
                    else -> 61
                }.toChar().code)).toChar()
            }
            errorMessage=String(cs).intern()
        }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
        return e
    }
}
