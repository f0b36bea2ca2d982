/*
 * Builds a file-based index that maps each named top-level function in a PHP file to whether it
 * has reference parameters. The indexer walks the file's top-level definitions and keeps only
 * Function entries with a non-empty name. Keys are serialized by the enumerating string descriptor
 * and values by the Boolean descriptor. Files are selected by the input filter shared with the
 * constant-name index, and raising getVersion makes the platform rebuild the stored data.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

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

public class PhpFunctionNameIndex extends FileBasedIndexExtension<String, Boolean> {
  @NonNls
  public static final ID<String, Boolean> KEY = ID.create("php.function.name");
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @Override
  @NotNull
  public DataIndexer<String, Boolean, FileContent> getIndexer() {
    return new DataIndexer<String, Boolean, FileContent>() {
      @Override
      @NotNull
      public Map<String, Boolean> map(@NotNull final FileContent inputData) {
        final Map<String, Boolean> map = new THashMap<String, Boolean>();

        // The cast relies on the shared input filter admitting only files whose PSI is a PhpFile;
        // any other file would throw ClassCastException here.
        final PhpFile file = (PhpFile) inputData.getPsiFile();
        for (PhpNamedElement def : file.getTopLevelDefs().values()) {
          if (def instanceof Function) {
            final String name = def.getName();
            // Unnamed functions are skipped, and if two definitions share a name, the one iterated
            // later overwrites the earlier flag.
            if (name.length() > 0) {
              map.put(name, ((Function) def).hasRefParams());
            }
          }
        }
        return map;
      }
    };
  }

  @Override
  @NotNull
  public DataExternalizer<Boolean> getValueExternalizer() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  @NotNull
  public ID<String, Boolean> getName() {
    return KEY;
  }

  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  @Override
  public int getVersion() {
    return 3;
  }
}
