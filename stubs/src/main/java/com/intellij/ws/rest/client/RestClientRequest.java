// Stand-in for the HTTP client plugin's RestClientRequest: an HTTP request to send, with the cookies to send along.
package com.intellij.ws.rest.client;

import java.util.ArrayList;
import java.util.List;

public class RestClientRequest {
  public List<Biscuit> biscuits = new ArrayList<>();

  /** A cookie of the request. */
  public static class Biscuit {
    private String myName;
    private String myValue;
    private String myPath;
    private String myDomain;
    private long myDate;

    public String getName() {
      return myName;
    }

    public void setName(String name) {
      myName = name;
    }

    public String getValue() {
      return myValue;
    }

    public void setValue(String value) {
      myValue = value;
    }

    public String getPath() {
      return myPath;
    }

    public void setPath(String path) {
      myPath = path;
    }

    public String getDomain() {
      return myDomain;
    }

    public void setDomain(String domain) {
      myDomain = domain;
    }

    public long getDate() {
      return myDate;
    }

    public void setDate(long date) {
      myDate = date;
    }
  }
}
