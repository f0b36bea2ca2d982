/*
 * Builds a file-based index from each PHP class name in a file to nothing, so a lookup only
 * answers which files declare a class with a given name. The indexer parses the file's PSI,
 * collects every class found by PhpPsiUtil.findAllClasses and stores each non-empty name as a key
 * with a null value. Keys are stored as enumerated strings, and values cost nothing to store.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.io.VoidDataExternalizer;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpClassNameIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls
  public static final ID<String, Void> KEY = ID.create("php.class.name");

  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return new DataIndexer<String, Void, FileContent>() {
      @NotNull
      public Map<String, Void> map(@NotNull final FileContent inputData) {
        final Map<String, Void> map = new THashMap<>();
        final PsiFile file = inputData.getPsiFile();
        if (file instanceof PhpFile) {
          final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile) file);
          for (PhpClass aClass : classes) {
            String name = aClass.getName();
            // Classes whose name has length zero add no key, so an empty string is never indexed.
            if (name.length() > 0) {
              // Only the key matters; a class name declared twice in one file collapses into one
              // entry.
              map.put(name, null);
            }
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
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    // Reuses the input filter of PhpConstantNameIndex, so both indexes consider the same set of
    // files.
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @NotNull
  @Override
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

  public int getVersion() {
    // The platform rebuilds the index when this number changes, so raise it whenever the stored
    // keys change meaning.
    return 4;
  }
}
