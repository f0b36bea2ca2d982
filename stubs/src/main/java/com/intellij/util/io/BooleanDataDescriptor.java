// Stand-in for the IDE platform's BooleanDataDescriptor: booleans as index keys or values.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class BooleanDataDescriptor implements KeyDescriptor<Boolean> {
  public static final BooleanDataDescriptor INSTANCE = new BooleanDataDescriptor();

  @Override
  public void save(DataOutput out, Boolean value) throws IOException {
    out.writeBoolean(value);
  }

  @Override
  public Boolean read(DataInput in) throws IOException {
    return in.readBoolean();
  }
}
