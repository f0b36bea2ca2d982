/*
 * Parses a property_get reply into a single property.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class PropertyGetResponse extends DbgpResponse {
  private DbgpProperty myProperty;

  @NotNull
  public DbgpProperty getProperty() {
    return myProperty;
  }

  @Override
  public DbgpInputMessage deserialize(final Document packet) throws IOException {
    super.deserialize(packet);

    // The base parse runs first, and a missing property child throws an IOException, so
    // getProperty is non-null only after deserialize has succeeded.
    myProperty = getPropertyChild(packet);
    if (myProperty == null) {
      throw new IOException("Cannot find property child");
    }

    return this;
  }
}
