/*
 * Holds an ordered list of query parameters, built with chained addParameter calls or parsed from
 * text, and writes them back as a URL-encoded query. Names may repeat: lookups return the first
 * match, toMap keeps the last, and toString writes every entry in insertion order. Names are
 * written as given while values are encoded, and parse stores values as they appear, without
 * decoding.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.HashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryString {

  public static final QueryString EMPTY = new QueryString();

  protected List<Parameter> myParameters;

  private static class Parameter {
    @NotNull private final String myName;
    @NotNull private final String myValue;

    public Parameter(@NotNull final String name, @NotNull final String value) {
      myName = name;
      myValue = value;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public String getValue() {
      return myValue;
    }
  }

  public QueryString() {
    myParameters = new ArrayList<Parameter>();
  }

  @NotNull
  public QueryString addParameter(@NotNull final String name, @NotNull final String value) {
    myParameters.add(new Parameter(name, value));
    return this;
  }

  @NotNull
  public QueryString addParameter(@NotNull final String name) {
    // toString writes a value of "" as the bare name, so addParameter("debug") yields debug rather
    // than debug=.
    return addParameter(name, "");
  }

  @Nullable
  public String getParameterValue(@NotNull final String paramName) {
    for (final Parameter p : myParameters) {
      if (paramName.equals(p.getName())) {
        return p.getValue();
      }
    }
    return null;
  }
  
  @NotNull
  public QueryString unionWith(@NotNull final QueryString q) {
    // Parameters are appended, not merged, so a name present in both ends up twice; q itself is
    // left unchanged.
    for (final Parameter p : q.myParameters) {
      addParameter(p.getName(), p.getValue());
    }
    return this;
  }

  @Override
  @NotNull
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    final Iterator<Parameter> it = myParameters.iterator();
    while (it.hasNext()) {
      final Parameter pair = it.next();
      sb.append(pair.getName());
      final String paramValue = pair.getValue();
      // Empty or whitespace-only values write just the name; others are encoded as UTF-8, so a
      // value of a b becomes a+b.
      if (!StringUtil.isEmptyOrSpaces(paramValue)) {
        try {
          final String enc = URLEncoder.encode(paramValue, "UTF-8");
          sb.append("=").append(enc);
        }
        catch (UnsupportedEncodingException e) {
          // if the value can't be encoded, only the parameter name is written
        }
      }
      if (it.hasNext()) {
        sb.append("&");
      }
    }
    return sb.toString();
  }

  @NotNull
  public final Map<String, String> toMap() {
    final Map<String, String> map = new HashMap<String, String>();
    for (Parameter parameter : myParameters) {
      map.put(parameter.getName(), parameter.getValue());
    }
    return map;
  }

  public boolean isEmpty() {
    return myParameters.isEmpty();
  }

  @NotNull
  public static QueryString parse(@NotNull final String query) {
    final QueryString result = new QueryString();
    final List<String> nameValueList = StringUtil.split(query, "&");

    for (String nameValue : nameValueList) {
      final int equalityPosition = nameValue.indexOf("=");

      if (equalityPosition == -1) {
        result.addParameter(nameValue);
      }
      else if (equalityPosition > 0) {
        final String name = nameValue.substring(0, equalityPosition);
        final String value = nameValue.substring(equalityPosition + 1, nameValue.length());
        result.addParameter(name, value);
      }
    }
    return result;
  }

  public static QueryString empty() {
    return EMPTY;  
  }

}
