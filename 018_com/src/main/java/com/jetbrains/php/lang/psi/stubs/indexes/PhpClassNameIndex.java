/*
 * Maintains a file-based index whose keys are the names of classes declared in PHP files and whose
 * values are empty, so a lookup only tells which files contain a class of a given name. For each
 * file accepted by the shared PHP_INPUT_FILTER from PhpConstantNameIndex, the indexer asks
 * PhpPsiUtil.findAllClasses for the classes and stores each name. Values are Void and are
 * persisted with the void externalizer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpClassNameIndex extends FileBasedIndexExtension<String, Void> {
  /**
   * Lookups against this index must pass this ID, and getName returns the same instance.
   */
  @NonNls public static final ID<String,Void> KEY = ID.create("php.class.name");
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    final DataIndexer<String,Void,FileContent> indexer = new DataIndexer<String, Void, FileContent>() {
      @NotNull
      public Map<String, Void> map(final FileContent inputData) {
        // The map holds keys only, so two classes with the same name in one file collapse into a
        // single entry.
        Map<String, Void> map = new THashMap<String, Void>();
        final PsiFile file = inputData.getPsiFile();
        // A file whose PSI is not a PhpFile yields an empty map, so the file contributes no keys.
        if (file instanceof PhpFile) {
          final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile) file);
          for(PhpClass aClass: classes) {
            // The value is null because the value type is Void, and only the presence of the key
            // matters.
            map.put(aClass.getName(), null);
          }
        }
        return map;
      }
    };
    return indexer;
  }

  public DataExternalizer<Void> getValueExternalizer() {
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @NotNull
  public ID<String,Void> getName() {
    return KEY;
  }

  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  /**
   * Returning true makes the platform rerun map whenever the file's content changes.
   */
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * The platform rebuilds stored data when this number changes, so raise it whenever map produces
   * different keys.
   */
  public int getVersion() {
    return 3;
  }
}
