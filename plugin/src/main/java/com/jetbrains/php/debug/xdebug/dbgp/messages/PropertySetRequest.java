package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class PropertySetRequest extends DbgpRequest<SetResponse> {
  public PropertySetRequest(@NotNull final String fullName, final int contextId, final int depth, @NotNull final String value,
                            @NotNull final String encoding) {
    super("property_set");

    addParameter("n", fullName);
    // A value of -1 leaves that argument out of the command.
    if (contextId != -1) {
      addParameter("c", contextId);
    }
    if (depth != -1) {
      addParameter("d", depth);
    }
    // The l argument counts the characters of the unencoded value, not encoded bytes.
    addParameter("l", value.length());
    setData(value, encoding);
  }
}
