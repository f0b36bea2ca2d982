// Stand-in for the IDE platform's RequestBuilder: an HTTP request being set up (here: no connection is made).
package com.intellij.util.io;

import java.io.IOException;

public class RequestBuilder {
  private final String myUrl;

  RequestBuilder(String url) {
    myUrl = url;
  }

  public RequestBuilder accept(String mimeType) {
    return this;
  }

  public RequestBuilder userAgent(String userAgent) {
    return this;
  }

  public RequestBuilder productNameAsUserAgent() {
    return this;
  }

  public RequestBuilder readTimeout(int timeout) {
    return this;
  }

  public RequestBuilder connectTimeout(int timeout) {
    return this;
  }

  public <T> T connect(HttpRequests.RequestProcessor<T> processor) throws IOException {
    throw new IOException("No network in this stand-in: " + myUrl);
  }

  public String readString() throws IOException {
    return connect(HttpRequests.Request::readString);
  }
}
