/*
 * Builds a property_get command for a named property.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class PropertyGetRequest extends DbgpRequest<PropertyGetResponse> {
  public PropertyGetRequest(@NotNull String fullName, int stackDepth, int contextId, int page) {
    super("property_get");

    addParameter("n", fullName);
    // A value of -1 marks an unset argument: depth, context and page are each sent only when they
    // differ from -1, while the name is always sent.
    if (stackDepth != -1) {
      addParameter("d", stackDepth);
    }

    if (contextId != -1) {
      addParameter("c", contextId);
    }

    if (page != -1) {
      addParameter("p", page);
    }
  }
}
