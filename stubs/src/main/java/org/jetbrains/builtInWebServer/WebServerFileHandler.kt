// Stand-in for the IDE platform's WebServerFileHandler: serves a project file that the built-in web server is asked
// for (the stand-in host serves no web requests), with its getRequestPath.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaders

abstract class WebServerFileHandler {
  /** Extensions of the files served as pages. */
  open val pageFileExtensions: Array<String> = emptyArray()

  /** True when the handler took the request. */
  abstract fun process(pathInfo: PathInfo, canonicalPath: CharSequence, project: Project, request: FullHttpRequest, channel: Channel,
                       projectNameIfNotCustomHost: String?, extraHeaders: HttpHeaders): Boolean
}

/** The path the request named: the file's path under the project's name where the host is not the project's own. */
fun getRequestPath(canonicalPath: CharSequence, projectNameIfNotCustomHost: String?): String =
  if (projectNameIfNotCustomHost == null) "/$canonicalPath" else "/$projectNameIfNotCustomHost/$canonicalPath"
