package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;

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
    // The l argument counts the bytes of the value in the encoding that setData sends it in.
    addParameter("l", value.getBytes(Charset.forName(encoding)).length);
    setData(value, encoding);
  }
}
