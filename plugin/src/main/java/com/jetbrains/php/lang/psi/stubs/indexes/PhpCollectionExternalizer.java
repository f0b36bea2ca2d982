package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.DataExternalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.function.IntFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a collection of index values: the element count, then each element with the element externalizer.
 */
public class PhpCollectionExternalizer<T> implements DataExternalizer<Collection<T>> {
  private final DataExternalizer<T> myElementExternalizer;
  private final IntFunction<? extends Collection<T>> myFactory;

  /**
   * @param factory makes the collection read values go into, given their count
   */
  public PhpCollectionExternalizer(@NotNull DataExternalizer<T> elementExternalizer, @NotNull IntFunction<? extends Collection<T>> factory) {
    myElementExternalizer = elementExternalizer;
    myFactory = factory;
  }

  @Override
  public void save(@NotNull DataOutput out, Collection<T> value) throws IOException {
    out.writeInt(value.size());
    for (T element : value) {
      myElementExternalizer.save(out, element);
    }
  }

  @Override
  public Collection<T> read(@NotNull DataInput in) throws IOException {
    int size = in.readInt();
    Collection<T> result = myFactory.apply(size);
    for (int i = 0; i < size; i++) {
      result.add(myElementExternalizer.read(in));
    }
    return result;
  }
}
