// Stand-in for the IDE platform's RequestBuilder: an HTTP request being set up; connect() makes it (through
// java.net.HttpURLConnection, 10 s to connect and 60 s to read unless set) and hands it to the processor; a response of
// an error status fails with HttpStatusException. With the system property packagist.url set, a request to packagist.org goes
// to that address instead (e.g. the LocalPackagist the example host offers, as packagist.org can't be had here).
package com.intellij.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class RequestBuilder {
  private final String myUrl;
  private final String myContentType;
  private String myAccept;
  private String myUserAgent;
  private int myReadTimeout = 60_000;
  private int myConnectTimeout = 10_000;

  /** A GET request, or a POST of that content type where contentType is not null. */
  RequestBuilder(String url, String contentType) {
    String packagist = System.getProperty("packagist.url");
    myUrl = packagist != null && url.startsWith("https://packagist.org/") ? packagist + url.substring("https://packagist.org/".length()) : url;
    myContentType = contentType;
  }

  public RequestBuilder accept(String mimeType) {
    myAccept = mimeType;
    return this;
  }

  public RequestBuilder userAgent(String userAgent) {
    myUserAgent = userAgent;
    return this;
  }

  /** The host has no product name of its own: the request keeps Java's user agent. */
  public RequestBuilder productNameAsUserAgent() {
    return this;
  }

  public RequestBuilder readTimeout(int timeout) {
    myReadTimeout = timeout;
    return this;
  }

  public RequestBuilder connectTimeout(int timeout) {
    myConnectTimeout = timeout;
    return this;
  }

  public <T> T connect(HttpRequests.RequestProcessor<T> processor) throws IOException {
    HttpURLConnection connection = (HttpURLConnection)URI.create(myUrl).toURL().openConnection();
    connection.setConnectTimeout(myConnectTimeout);
    connection.setReadTimeout(myReadTimeout);
    if (myAccept != null) connection.setRequestProperty("Accept", myAccept);
    if (myUserAgent != null) connection.setRequestProperty("User-Agent", myUserAgent);
    if (myContentType != null) {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", myContentType);
    }
    try {
      return processor.process(new HttpRequests.Request() {
        @Override
        public URLConnection getConnection() {
          return connection;
        }

        @Override
        public InputStream getInputStream() throws IOException {
          int status = connection.getResponseCode();
          if (status >= 400) throw new HttpRequests.HttpStatusException(status + " " + connection.getResponseMessage(), status, myUrl);
          return connection.getInputStream();
        }

        @Override
        public String readString() throws IOException {
          try (InputStream in = getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
          }
        }

        @Override
        public void write(String data) throws IOException {
          connection.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
        }
      });
    }
    finally {
      connection.disconnect();
    }
  }

  public String readString() throws IOException {
    return connect(HttpRequests.Request::readString);
  }
}
