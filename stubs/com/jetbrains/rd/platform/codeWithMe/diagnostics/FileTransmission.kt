// Stand-in for the remote-dev platform's file transfer to a client (the platform is not available here): the file
// is copied into the client's download folder (a temp folder per client).
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class FileTransmissionService(val clientFolder: Path) {
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Path> = CompletableFuture.supplyAsync {
    Files.createDirectories(clientFolder)
    file.copyTo(clientFolder.resolve("${request.uuid}-${request.name}").toFile(), overwrite = true).toPath()
  }
}

class LogTransmissionException(message: String) : Exception(message)

/** Deletes a temporary file or folder with everything in it. */
fun Path.deleteTempDirectory() {
  toFile().deleteRecursively()
}
