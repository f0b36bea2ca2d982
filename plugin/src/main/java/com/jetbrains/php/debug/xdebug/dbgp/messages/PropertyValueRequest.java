/*
 * Builds a property_value command for a named property. Name, page and length are always sent,
 * while depth and context are left out when they are -1.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class PropertyValueRequest extends DbgpRequest<PropertyValueResponse> {
  public PropertyValueRequest(@NotNull String fullName, int stackDepth, int contextId, int page, int length) {
    super("property_value");

    if (stackDepth != -1) {
      addParameter("d", stackDepth);
    }

    if (contextId != -1) {
      addParameter("c", contextId);
    }

    addParameter("n", fullName);
    addParameter("p", page);
    addParameter("m", length);
  }
}
