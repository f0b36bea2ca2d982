package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The index of functions that always return a boolean value; its values are collections of FQNs,
 * stored by {@link #EXTERNALIZER}, which other FQN-collection indexes share.
 */
public final class PhpFunctionsAlwaysReturningBooleanValuesIndex {
  public static final DataExternalizer<Collection<String>> EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(DataOutput out, Collection<String> value) throws IOException {
      out.writeInt(value.size());
      for (String fqn : value) {
        IOUtil.writeUTF(out, fqn);
      }
    }

    @Override
    public Collection<String> read(DataInput in) throws IOException {
      int size = in.readInt();
      Collection<String> result = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        result.add(IOUtil.readUTF(in));
      }
      return result;
    }
  };

  private PhpFunctionsAlwaysReturningBooleanValuesIndex() {
  }
}
