/*
 * Serves PHP pages from the built-in web server by passing requests to a FastCGI backend. For a
 * file whose type isn't PHP, process returns false so another handler can take it. Otherwise it
 * registers the request with the project's PhpCgiService to get an id. It then writes HTTP and
 * file headers into a FastCGI request that carries that id and sends it with the request body.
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
  override val pageFileExtensions = listOf("php", "php5", "php4", "phtml", "hphp")

  override fun process(pathInfo: PathInfo, canonicalPath: CharSequence, project: Project, request: FullHttpRequest, channel: Channel, projectNameIfNotCustomHost: String?, extraHeaders: HttpHeaders): Boolean {
    if (pathInfo.fileType != PhpFileType.INSTANCE) {
      return false
    }

    val service = PhpCgiService.getInstance(project)
    val id = service.allocateRequestId(channel, pathInfo, request, extraHeaders)

    val allocator = channel.alloc()
    val fastCgiRequest = FastCgiRequest(id, allocator)
    fastCgiRequest.writeHeaders(request, channel)
    // The script path is derived from the canonical path and, unless a custom host is used, the
    // project name.
    fastCgiRequest.writeFileHeaders(pathInfo, getRequestPath(canonicalPath, projectNameIfNotCustomHost))
    service.send(fastCgiRequest, request.content())
    return true
  }
}
