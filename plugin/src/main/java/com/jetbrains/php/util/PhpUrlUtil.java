/*
 * Builds and reads URL query strings: joinUrl and joinQueryString append an encoded QueryString to
 * a URL or an existing query, and parseParameters splits a raw query into a name-to-value map.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.text.StringTokenizer;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpUrlUtil {

  public static String joinUrl(@NotNull final String url, @NotNull final QueryString queryString) {
    if (!queryString.isEmpty()) {
      final String suffix = url.contains("?") ? "&" : "?";
      return url + suffix + queryString.toString();
    } 
    else {
      return url;
    }
  }

  public static String joinQueryString(@NotNull final String queryString, @NotNull final QueryString parameters) {
    if (!parameters.isEmpty()) {
      if (StringUtil.isEmpty(queryString)) {
        return parameters.toString();
      } 
      else {
        return queryString + "&" + parameters.toString();
      }
    }
    else {
      return queryString;
    }
  }

  @NotNull
  public static Map<String, String> parseParameters(@NotNull final String queryString) {
    final Map<String, String> map = new HashMap<String, String>();
    final StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
    while (tokenizer.hasMoreTokens()) {
      final String token = tokenizer.nextToken();
      // Only the first two pieces count; a token without = maps its name to null, and a repeated
      // name keeps its last value. Values are not URL-decoded.
      final List<String> list = StringUtil.split(token, "=", true);
      if (list.size() > 0) {
        final String name = list.get(0);
        if (list.size() > 1) {
          map.put(name, list.get(1));
        }
        else {
          map.put(name, null);
        }
      }
    }
    return map;
  }

}
