/*
 * Writes a set of strings as an int count followed by each string in EnumeratorStringDescriptor
 * form, and reads it back into a new THashSet.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;

import gnu.trove.THashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StringSetDataExternalizer implements DataExternalizer<Set<String>> {
  /**
   * One shared instance serves all callers; both methods are synchronized, so its descriptor is
   * used by one thread at a time.
   */
  public static final StringSetDataExternalizer INSTANCE = new StringSetDataExternalizer();

  private final EnumeratorStringDescriptor myStringEnumerator = new EnumeratorStringDescriptor();

  @Override
  public synchronized void save(@NotNull final DataOutput out, final Set<String> value) throws IOException {
    out.writeInt(value.size());
    for (String v : value) {
      myStringEnumerator.save(out, v);
    }
  }

  @Override
  public synchronized Set<String> read(@NotNull final DataInput in) throws IOException {
    THashSet<String> result = new THashSet<>();
    // A count of zero or less yields an empty set; duplicate strings in the input collapse into
    // one element.
    for (int count = in.readInt(); count > 0; --count) {
      result.add(myStringEnumerator.read(in));
    }
    return result;
  }
}
