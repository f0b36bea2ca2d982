/*
 * Parses an eval reply. After the base response fields are read, the property child found by
 * getPropertyChild becomes the result, which may be null.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Document;
import org.jetbrains.annotations.Nullable;

public class EvalResponse extends DbgpResponse {
  private DbgpProperty myProperty;

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    super.deserialize(doc);

    myProperty = getPropertyChild(doc);
    return this;
  }

  @Nullable
  public DbgpProperty getProperty() {
    return myProperty;
  }

}
