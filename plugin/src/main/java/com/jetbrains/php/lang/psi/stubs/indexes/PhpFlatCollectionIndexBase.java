package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;

/**
 * A file-based index keeping one value per PHP file, collected from the whole file and stored under
 * the single key TRUE.
 */
public abstract class PhpFlatCollectionIndexBase<T> extends FileBasedIndexExtension<Boolean, T> {
  /**
   * The value of one file; null stores nothing for it.
   */
  protected abstract @Nullable T collectValues(@NotNull PhpFile file);

  @Override
  public @NotNull DataIndexer<Boolean, T, FileContent> getIndexer() {
    return inputData -> {
      PhpFile phpFile = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      T value = phpFile != null ? collectValues(phpFile) : null;
      return value != null ? Collections.singletonMap(Boolean.TRUE, value) : Collections.emptyMap();
    };
  }

  @Override
  public @NotNull KeyDescriptor<Boolean> getKeyDescriptor() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Hands the value of each file in the scope to the processor, until it returns false.
   */
  public static <T> boolean processValues(@NotNull ID<Boolean, T> key, @NotNull FileBasedIndex.ValueProcessor<? super T> processor,
                                          @NotNull GlobalSearchScope scope) {
    return FileBasedIndex.getInstance().processValues(key, Boolean.TRUE, null, processor, scope);
  }
}
