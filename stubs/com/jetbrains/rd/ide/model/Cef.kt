// Stand-in for the generated embedded-browser protocol models (not available here).
package com.jetbrains.rd.ide.model

/** The frame of the client's page that a query came from. */
data class RdCefFrame(val identifier: String, val name: String, val url: String)

data class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame?)

sealed class RdCefQueryResponse

data class RdCefQuerySuccess(val response: String) : RdCefQueryResponse()

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()
