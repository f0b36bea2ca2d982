/*
 * Maps each top-level function name in a PHP file to the function's `hasRefParams` flag. The
 * indexer walks the file's top-level definitions and keeps `Function` elements with non-empty
 * names. It stores the flag through the boolean externalizer and restricts input with the PHP
 * filter shared from `PhpConstantNameIndex`.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.containers.MultiMap;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * @see FileBasedIndex
 */
public class PhpFunctionNameIndex extends FileBasedIndexExtension<String, Boolean> {

  @NonNls
  public static final ID<String, Boolean> KEY = ID.create("php.function.name");

  @NotNull
  public DataIndexer<String, Boolean, FileContent> getIndexer() {
    return new DataIndexer<String, Boolean, FileContent>() {
      @NotNull
      public Map<String, Boolean> map(@NotNull FileContent inputData) {
        final Map<String, Boolean> map = new THashMap<>();

        MultiMap<String, PhpNamedElement> containedElements = ((PhpFile)inputData.getPsiFile()).getTopLevelDefs();
        for (PhpNamedElement element : containedElements.values()) {
          if (element instanceof Function) {
            final String name = element.getName();
            // Empty names are skipped so that no blank key enters the index.
            if (name.length() > 0) {
              // If one file defines the same function name twice, the later `put` overwrites the
              // earlier flag, so the stored value comes from whichever definition is iterated
              // last.
              map.put(name, ((Function) element).hasRefParams());
            }
          }
        }

        return map;
      }
    };
  }

  @NotNull
  public DataExternalizer<Boolean> getValueExternalizer() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @NotNull
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @NotNull
  public ID<String, Boolean> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // Must be raised whenever the meaning of keys or values changes, so that stored data built by
    // the older indexer is rebuilt.
    return 3;
  }
}
