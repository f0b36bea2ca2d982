/*
 * XML-serializable settings for an HTTP request: the method, the query string and the body, each
 * stored as an attribute of the HttpRequestSettings tag. A new instance starts as GET with an
 * empty query and body. equals and hashCode compare all three fields, so two instances holding the
 * same values are equal and hash alike.
 */
package com.jetbrains.php.run;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jetbrains.annotations.NotNull;

@Tag("HttpRequestSettings")
public class PhpHttpRequestSettings {
  /**
   * Only these two methods exist; the stored attribute holds the constant's name.
   */
  public static enum RequestMethod {
    GET,
    POST
  }

  private RequestMethod myRequestMethod = RequestMethod.GET;
  private String myQueryString = "";
  private String myRequestBody = "";

  @Attribute("request_method")
  @NotNull
  public RequestMethod getRequestMethod() {
    return myRequestMethod;
  }

  public void setRequestMethod(@NotNull RequestMethod requestMethod) {
    myRequestMethod = requestMethod;
  }

  @Attribute("query_string")
  @NotNull
  public String getQueryString() {
    return myQueryString;
  }

  /**
   * equals and hashCode below accept a null value stored here.
   */
  public void setQueryString(String queryString) {
    myQueryString = queryString;
  }

  @Attribute("request_body")
  @NotNull
  public String getRequestBody() {
    return myRequestBody;
  }

  public void setRequestBody(String requestBody) {
    myRequestBody = requestBody;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PhpHttpRequestSettings that = (PhpHttpRequestSettings)o;

    // A null-aware comparison: two nulls count as equal, and null never equals a string.
    if (myQueryString != null ? !myQueryString.equals(that.myQueryString) : that.myQueryString != null) {
      return false;
    }
    if (myRequestBody != null ? !myRequestBody.equals(that.myRequestBody) : that.myRequestBody != null) {
      return false;
    }
    // Enum constants are singletons, so comparing references is enough.
    if (myRequestMethod != that.myRequestMethod) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the three field hashes with the usual multiplier 31, and a null field contributes
    // 0.
    int result = myRequestMethod != null ? myRequestMethod.hashCode() : 0;
    result = 31 * result + (myQueryString != null ? myQueryString.hashCode() : 0);
    result = 31 * result + (myRequestBody != null ? myRequestBody.hashCode() : 0);
    return result;
  }
}
