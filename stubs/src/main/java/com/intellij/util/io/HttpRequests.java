// Stand-in for the IDE platform's HttpRequests: builds HTTP requests (see RequestBuilder).
package com.intellij.util.io;

import java.io.IOException;
import java.net.URLConnection;

public final class HttpRequests {
  private HttpRequests() {
  }

  public static RequestBuilder request(String url) {
    return new RequestBuilder(url, null);
  }

  public static RequestBuilder post(String url, String contentType) {
    return new RequestBuilder(url, contentType);
  }

  public interface Request {
    URLConnection getConnection() throws IOException;

    String readString() throws IOException;

    java.io.InputStream getInputStream() throws IOException;

    void write(String data) throws IOException;

    /** The response body as text to read. */
    default java.io.BufferedReader getReader() throws IOException {
      // This stub always decodes the body as UTF-8, whereas the platform's request takes the
      // charset from the response's Content-Type and falls back to UTF-8 only when none is given.
      return new java.io.BufferedReader(new java.io.InputStreamReader(getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  /** A response with an error status code. */
  public static class HttpStatusException extends IOException {
    private final int myStatusCode;
    private final String myUrl;

    public HttpStatusException(String message, int statusCode, String url) {
      super(message);
      myStatusCode = statusCode;
      myUrl = url;
    }

    public int getStatusCode() {
      return myStatusCode;
    }

    public String getUrl() {
      return myUrl;
    }
  }

  public interface RequestProcessor<T> {
    T process(Request request) throws IOException;
  }
}
