// Stand-in for the IDE platform's FastCgiRequest: the FastCGI records of one web request (headers, file parameters),
// gathered in a buffer for the backend.
package org.jetbrains.io.fastCgi;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import org.jetbrains.builtInWebServer.PathInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class FastCgiRequest {
  private final int myRequestId;
  private final ByteBuf myBuffer;
  private final Map<String, String> myParams = new LinkedHashMap<>();

  public FastCgiRequest(int requestId, ByteBufAllocator allocator) {
    myRequestId = requestId;
    myBuffer = allocator.buffer();
  }

  public int getRequestId() {
    return myRequestId;
  }

  /** The request's method, URI and headers as CGI parameters. */
  public void writeHeaders(FullHttpRequest request, Channel channel) {
    myParams.put("REQUEST_METHOD", request.method().name());
    myParams.put("REQUEST_URI", request.uri());
    request.headers().forEach(h -> myParams.put("HTTP_" + h.getKey().toUpperCase().replace('-', '_'), h.getValue()));
  }

  /** The file that serves the request and the path it was asked for. */
  public void writeFileHeaders(PathInfo pathInfo, CharSequence requestPath) {
    myParams.put("SCRIPT_FILENAME", pathInfo.getFile().getPath());
    myParams.put("SCRIPT_NAME", requestPath.toString());
  }

  public Map<String, String> getParams() {
    return myParams;
  }

  /** The buffer the body is written to. */
  public ByteBuf getBuffer() {
    return myBuffer;
  }
}
