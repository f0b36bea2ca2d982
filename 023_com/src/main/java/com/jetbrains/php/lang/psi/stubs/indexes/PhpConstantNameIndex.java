/*
 * Builds a file-based index that records which PHP files define a given top-level constant name;
 * the keys are the names and the values are always null. The indexer reads the parsed file's
 * top-level definitions, keeps only `Constant` elements and puts their names into the map. The
 * void externalizer stores nothing for values, so a lookup only tells which files contain the key.
 * The PHP file-type input filter declared here is reused by the other indexes in this package.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.containers.MultiMap;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.io.VoidDataExternalizer;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * @see FileBasedIndex
 */
public class PhpConstantNameIndex extends FileBasedIndexExtension<String, Void> {

  @NonNls
  public static final ID<String, Void> KEY = ID.create("php.constant.name");

  /**
   * Public and static so the function, method and class-alias indexes share one PHP file-type
   * filter instead of each building its own.
   */
  public static final FileBasedIndex.InputFilter PHP_INPUT_FILTER = new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE);

  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return new DataIndexer<String, Void, FileContent>() {
      @NotNull
      public Map<String, Void> map(@NotNull FileContent inputData) {
        final Map<String, Void> map = new THashMap<>();

        // The cast to `PhpFile` depends on the input filter admitting only PHP file-type content.
        MultiMap<String, PhpNamedElement> containedElements = ((PhpFile)inputData.getPsiFile()).getTopLevelDefs();
        for (PhpNamedElement element : containedElements.values()) {
          if (element instanceof Constant) {
            String name = element.getName();
            // Only the presence of the key matters, so the value is null; two constants with the
            // same name in one file collapse into one key.
            map.put(name, null);
          }
        }

        return map;
      }
    };
  }

  @NotNull
  public DataExternalizer<Void> getValueExternalizer() {
    return VoidDataExternalizer.INSTANCE;
  }

  @NotNull
  public FileBasedIndex.InputFilter getInputFilter() {
    return PHP_INPUT_FILTER;
  }

  @NotNull
  public ID<String, Void> getName() {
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
    // Changing this number makes the platform drop and rebuild the stored index, which is needed
    // whenever `map` produces different output.
    return 1;
  }
}
