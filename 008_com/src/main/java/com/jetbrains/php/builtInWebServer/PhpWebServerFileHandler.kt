/*
 * Handles built-in web server requests for PHP files by turning each one into a FastCGI request
 * for the project's PhpCgiService. Other file types are left to other handlers. The HTTP headers,
 * the resolved file path and the request body are written, in that order, into a request carrying
 * an id allocated for the channel.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.openapi.project.Project
import com.jetbrains.php.lang.PhpFileType
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.io.fastCgi.FastCgiRequest

internal class PhpWebServerFileHandler : WebServerFileHandler() {
  override fun process(pathInfo: PathInfo,
                       canonicalRequestPath: CharSequence,
                       project: Project,
                       request: FullHttpRequest,
                       channel: Channel,
                       isCustomHost: Boolean): Boolean {
    // Returning false lets another handler serve non-PHP files.
    if (pathInfo.fileType != PhpFileType.INSTANCE) {
      return false
    }

    val fastCgiService = PhpCgiService.getInstance(project)
    val id = fastCgiService.allocateRequestId(channel)
    val fastCgiRequest = FastCgiRequest(id, channel.alloc())
    fastCgiRequest.writeHeaders(request, channel)
    fastCgiRequest.writeFileHeaders(pathInfo, canonicalRequestPath)

    val content = request.content()
    fastCgiService.send(fastCgiRequest, content)
    // True marks the request as taken by this handler. Nothing is written to the channel directly
    // in this method.
    return true
  }
}
