/*
 * Serves PHP pages through the built-in web server by turning each request into a FastCGI request
 * for the project's PhpCgiService.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.openapi.project.Project
import com.jetbrains.php.lang.PhpFileType

import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaders

import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.builtInWebServer.getRequestPath
import org.jetbrains.io.fastCgi.FastCgiRequest

private class PhpWebServerFileHandler : WebServerFileHandler() {
  override val pageFileExtensions: Array<String> = arrayOf("php", "php5", "php4", "phtml", "hphp")

  override fun process(pathInfo: PathInfo, canonicalPath: CharSequence, project: Project, request: FullHttpRequest, channel: Channel, projectNameIfNotCustomHost: String?, extraHeaders: HttpHeaders): Boolean {
    // Returning false lets other file handlers take non-PHP files.
    if (pathInfo.getFileType() != PhpFileType.INSTANCE) {
      return false
    }

    val service = PhpCgiService.getInstance(project)
    // The id is allocated for this channel before any FastCGI records are written.
    val requestId = service.allocateRequestId(channel, extraHeaders)
    val buffer = channel.alloc()
    val cgiRequest = FastCgiRequest(requestId, buffer)
    cgiRequest.writeHeaders(request, channel)
    // Request headers go first, then the file path variables, and then send transmits them with
    // the body.
    cgiRequest.writeFileHeaders(pathInfo, getRequestPath(canonicalPath, projectNameIfNotCustomHost))
    service.send(cgiRequest, request.content())
    return true
  }
}
