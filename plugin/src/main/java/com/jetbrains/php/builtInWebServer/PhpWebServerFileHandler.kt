/*
 * Serves PHP pages from the built-in web server by passing each request to php-cgi over FastCGI.
 * Non-PHP files are refused, so the request goes back to the caller unhandled. For PHP files a
 * request id is allocated on the project's PhpCgiService, then the request and file headers are
 * written and the body is sent.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.openapi.project.Project
import com.jetbrains.php.lang.PhpFileType
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaders
import io.netty.channel.Channel
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.builtInWebServer.getRequestPath
import org.jetbrains.io.fastCgi.FastCgiRequest

internal class PhpWebServerFileHandler : WebServerFileHandler() {
  /**
   * Extensions that count as PHP pages.
   */
  override val pageFileExtensions: Array<String> = arrayOf("php", "php5", "php4", "phtml", "hphp")

  override fun process(pathInfo: PathInfo,
                       canonicalPath: CharSequence,
                       project: Project,
                       request: FullHttpRequest,
                       channel: Channel,
                       projectNameIfNotCustomHost: String?,
                       extraHeaders: HttpHeaders): Boolean {
    if (pathInfo.fileType != PhpFileType.INSTANCE) {
      return false
    }

    val cgiService = PhpCgiService.getInstance(project)
    // The id ties this FastCGI request to the channel that waits for the answer, along with the
    // extra response headers.
    val requestId = cgiService.allocateRequestId(channel, extraHeaders)
    val cgiRequest = FastCgiRequest(requestId, channel.alloc())
    cgiRequest.writeHeaders(request, channel)
    // The request path comes from the canonical path and, unless a custom host is used, the
    // project name.
    cgiRequest.writeFileHeaders(pathInfo, getRequestPath(canonicalPath, projectNameIfNotCustomHost))
    // Headers are written first, then the request body goes out with them in one send.
    cgiService.send(cgiRequest, request.content())
    return true
  }
}
