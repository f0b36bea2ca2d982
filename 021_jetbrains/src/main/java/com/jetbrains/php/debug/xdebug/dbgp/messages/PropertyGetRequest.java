/*
 * Builds a property_get command for the property with the given full name. Stack depth, context id
 * and page are optional, and passing -1 for any of them leaves out its parameter.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class PropertyGetRequest extends DbgpRequest<PropertyGetResponse> {
  public PropertyGetRequest(@NotNull final String fullName, final int stackDepth, final int contextId, final int page) {
    super("property_get");

    addParameter("n", fullName);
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
