// Stand-in for the generated diagnostics models (the real models are not available here).
package com.jetbrains.codeWithMe.model

import java.util.UUID

data class FingerprintsData(val fingerprints: List<String>)

data class LogFileData(val name: String, val uuid: UUID)
