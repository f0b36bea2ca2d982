/*
 * Stores and rebuilds a set of path-info index values. read takes the leading count as the number
 * of entries to decode, and each entry is handled by the shared descriptor, so both classes must
 * agree on the layout.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a set of PhpPathInfo index values: the count, then each one as PhpPathInfoDescriptor writes it.
 */
public final class PhpPathInfoSetExternalizer implements DataExternalizer<Set<PhpPathInfo>> {
  public static final PhpPathInfoSetExternalizer INSTANCE = new PhpPathInfoSetExternalizer();

  @Override
  public void save(@NotNull DataOutput out, Set<PhpPathInfo> value) throws IOException {
    out.writeInt(value.size());
    for (PhpPathInfo info : value) {
      PhpPathInfoDescriptor.INSTANCE.save(out, info);
    }
  }

  @Override
  public Set<PhpPathInfo> read(@NotNull DataInput in) throws IOException {
    int size = in.readInt();
    // The set is presized to the stored count. An empty set is written as a lone 0 and reads back
    // empty.
    Set<PhpPathInfo> result = new HashSet<>(size);
    for (int i = 0; i < size; i++) {
      // Each entry goes through the descriptor, so a value with an empty access comes back in the
      // by-method form.
      result.add(PhpPathInfoDescriptor.INSTANCE.read(in));
    }
    return result;
  }
}
