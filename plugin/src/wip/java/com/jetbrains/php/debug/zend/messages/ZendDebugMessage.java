package com.jetbrains.php.debug.zend.messages;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message of the Zend debugger wire protocol, in either direction. Each message lists its fields
 * as named parameters; toString prints them, which is what the protocol dumper shows.
 */
public abstract class ZendDebugMessage {
  protected static final String MESSAGE_ID = "message_id";
  protected static final String REQUEST_ID = "request_id";
  protected static final String STATUS = "status";

  public abstract short getMessageId();

  protected void appendParameters(Map<String, String> parameters) {
    appendParameters(parameters, MESSAGE_ID, getMessageId());
  }

  protected static void appendParameters(Map<String, String> parameters, String name, Object value) {
    parameters.put(name, String.valueOf(value));
  }

  @Override
  public String toString() {
    Map<String, String> parameters = new LinkedHashMap<>();
    appendParameters(parameters);
    return getClass().getSimpleName() + parameters;
  }
}
