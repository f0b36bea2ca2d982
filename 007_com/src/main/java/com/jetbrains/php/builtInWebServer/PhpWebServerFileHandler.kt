/*
 * Sends HTTP requests for PHP files to the project's php-cgi FastCGI service and returns true; for
 * any other file type it returns false and does nothing.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.openapi.project.Project
import com.jetbrains.php.lang.PhpFileType
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.builtInWebServer.getRequestPath
import org.jetbrains.io.fastCgi.FastCgiRequest

private class PhpWebServerFileHandler : WebServerFileHandler() {
  override fun process(pathInfo: PathInfo, canonicalPath: CharSequence, project: Project, request: FullHttpRequest, channel: Channel, projectNameIfNotCustomHost: String?): Boolean {
    if (pathInfo.fileType == PhpFileType.INSTANCE) {
      val cgiService = PhpCgiService.getInstance(project)
      // Gets a FastCGI request id for this channel, using buffers from the same channel's
      // allocator.
      val requestId = cgiService.allocateRequestId(channel)
      val fastCgiRequest = FastCgiRequest(requestId, channel.alloc())
      fastCgiRequest.writeHeaders(request, channel)
      // The script path comes from the canonical path, adjusted by the project name when no custom
      // host is used.
      fastCgiRequest.writeFileHeaders(pathInfo, getRequestPath(canonicalPath, projectNameIfNotCustomHost))
      // The request body follows the HTTP and file headers.
      cgiService.send(fastCgiRequest, request.content())
      return true
    }
    return false
  }
}
