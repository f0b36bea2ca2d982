// Stand-in for the IDE platform's HttpRequests: builds HTTP requests (here: none reaches the network).
package com.intellij.util.io;

import java.io.IOException;
import java.net.URLConnection;

public final class HttpRequests {
  private HttpRequests() {
  }

  public static RequestBuilder request(String url) {
    return new RequestBuilder(url);
  }

  public static RequestBuilder post(String url, String contentType) {
    return new RequestBuilder(url);
  }

  public interface Request {
    URLConnection getConnection() throws IOException;

    String readString() throws IOException;

    java.io.InputStream getInputStream() throws IOException;

    void write(String data) throws IOException;
  }

  public interface RequestProcessor<T> {
    T process(Request request) throws IOException;
  }
}
