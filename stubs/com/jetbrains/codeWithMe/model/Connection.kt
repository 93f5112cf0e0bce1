// Stand-in for the generated connection protocol models (not available here).
package com.jetbrains.codeWithMe.model

enum class ConnectionType { DirectTcp }

data class ConnectionToken(val value: String)
