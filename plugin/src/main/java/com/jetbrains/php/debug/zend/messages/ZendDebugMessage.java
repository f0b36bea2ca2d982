/*
 * Gives every Zend Debugger message a readable toString built from named parameters. Subclasses
 * override the instance appendParameters to add their fields, and the static overloads format each
 * value: strings are quoted and cut to their first line, string arrays are comma-joined first, and
 * ints are written bare. The map keeps insertion order, so parameters print in the order they were
 * added.
 */
package com.jetbrains.php.debug.zend.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.connection.Message;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class ZendDebugMessage implements Message {

  protected static final String LIFETIME = "lifetime";
  protected static final String TYPE = "type";
  protected static final String BREAKPOINT_ID = "breakpoint_id";
  protected static final String CONDITION = "condition";
  protected static final String FILENAME = "filename";
  protected static final String LINENUMBER = "linenumber";
  protected static final String REQUEST_ID = "request_id";
  protected static final String STATUS = "status";
  protected static final String EXPR = "expr";
  protected static final String MESSAGE_ID = "message_id";

  protected static final String PROTOCOL_ID = "protocol_id";
  protected static final String URI = "uri";
  protected static final String QUERY = "query";
  protected static final String MODE = "mode";
  protected static final String TEXT = "text";
  protected static final String RESULT = "result";

  public static final String VARIABLE = "variable";
  public static final String CWD = "CWD";

  public static final String DEPTH = "depth";
  protected static final String STACK__DEPTH = "stack_depth";
  protected static final String PATH_LENGTH = "path_length";
  protected static final String PATH = "path";
  protected static final String VAR_NAME = "var_name";
  protected static final String VALUE = "value";
  protected static final String VARIABLE_CONTENT = "var_content";
  protected static final String PARAM_1 = "param1";
  protected static final String PARAM_2 = "param2";

  /**
   * Identifies the message type; the base appendParameters prints it under message_id.
   */
  public abstract short getMessageId();

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("(");
    // A LinkedHashMap prints keys in insertion order; re-adding a key replaces its value but keeps
    // its first position.
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    appendParameters(parameters);
    boolean isFirst = true;
    for (String parameterName : parameters.keySet()) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        builder.append(", ");
      }
      builder.append(parameterName);
      builder.append("=");
      builder.append(parameters.get(parameterName));
    }
    builder.append(")");
    return builder.toString();
  }


  protected void appendParameters(Map<String, String> parameters) {
    // getMessageId returns a short, which widens to the int overload, so the id prints unquoted,
    // for example message_id=5.
    appendParameters(parameters, MESSAGE_ID, getMessageId());
  }

  protected static void appendParameters(Map<String, String> parameters, @NotNull String key, @NotNull String value) {
    // Only the first line survives, so "a\nb" prints as "a"; a value with no lines prints as empty
    // quotes.
    String[] valueLines = StringUtil.splitByLines(value);
    parameters.put(key, "\"" + (valueLines.length > 0 ? valueLines[0] : "") + "\"");
  }

  /**
   * Joins the values with commas and no spaces, then quotes the result through the string
   * overload, so ("x", "y") prints as "x,y"; an empty array gives empty quotes.
   */
  protected static void appendParameters(Map<String, String> parameters, @NotNull String key, @NotNull String... values) {
    StringBuilder builder = new StringBuilder();
    boolean isFirst = true;
    for (String value : values) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        builder.append(",");
      }
      builder.append(value);
    }
    appendParameters(parameters, key, builder.toString());
  }

  protected static void appendParameters(Map<String, String> parameters, @NotNull String key, int value) {
    parameters.put(key, String.valueOf(value));
  }
}
