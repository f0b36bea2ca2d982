// Stand-in for the IDE platform's ScalarIndexExtension: an index of keys without values.
package com.intellij.util.indexing;

import com.intellij.util.io.DataExternalizer;

import java.io.DataInput;
import java.io.DataOutput;

public abstract class ScalarIndexExtension<K> extends FileBasedIndexExtension<K, Void> {
  public static final DataExternalizer<Void> VOID_DATA_EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(DataOutput out, Void value) {
    }

    @Override
    public Void read(DataInput in) {
      return null;
    }
  };

  @Override
  public final DataExternalizer<Void> getValueExternalizer() {
    return VOID_DATA_EXTERNALIZER;
  }
}
