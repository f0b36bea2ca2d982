/*
 * Parses a property_get reply and requires a property child once the base response fields are
 * read.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;

public class PropertyGetResponse extends DbgpResponse {
  private DbgpProperty myProperty;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);

    myProperty = getPropertyChild(doc);

    // A reply without a property is rejected, so getProperty can promise a non-null result after
    // deserialize succeeds.
    if (myProperty == null) {
      throw new IOException("Cannot find property child");
    }

    return this;
  }

  @NotNull
  public DbgpProperty getProperty() {
    return myProperty;
  }
}
