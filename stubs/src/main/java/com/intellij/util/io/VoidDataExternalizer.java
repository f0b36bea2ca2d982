// Stand-in for the IDE platform's VoidDataExternalizer: index values that carry nothing.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;

public final class VoidDataExternalizer implements DataExternalizer<Void> {
  public static final VoidDataExternalizer INSTANCE = new VoidDataExternalizer();

  @Override
  public void save(DataOutput out, Void value) {
  }

  @Override
  public Void read(DataInput in) {
    return null;
  }
}
