/*
 * Builds a file-based index that records which variable names are declared in each PHP file.
 * getIndexer walks a file's PSI tree and emits each declared name as a key with no value. The Void
 * externalizer stores nothing per entry, and the input filter limits indexing to PHP files. A
 * lookup through KEY can therefore only tell whether, and in which files, a name is declared.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpVariableNameIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls
  public static final ID<String, Void> KEY = ID.create("php.variable.name");
  /**
   * Enumerator-backed string descriptor used to store and compare the name keys.
   */
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    final DataIndexer<String, Void, FileContent> indexer = new DataIndexer<String, Void, FileContent>() {
      @NotNull
      public Map<String, Void> map(FileContent inputData) {
        // Used as a set: a name declared several times in one file still yields a single key.
        final Map<String, Void> result = new THashMap<String, Void>();
        inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpVariable(Variable variable) {
            String name = variable.getName();
            if (name != null) {
              // Only variables whose isDeclaration is true add a key; other uses of a name are
              // skipped.
              if (variable.isDeclaration()) {
                result.put(name, null);
              }
            }
          }

          // Empty bodies replace whatever the inherited visitor does for classes and functions.
          @Override
          public void visitPhpClass(PhpClass clazz) {
          }

          @Override
          public void visitPhpFunction(Function function) {
          }
        });
        return result;
      }
    };

    return indexer;
  }

  @Override
  public DataExternalizer<Void> getValueExternalizer() {
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return new FileBasedIndex.InputFilter() {
      public boolean acceptInput(VirtualFile file) {
        return PhpFileType.INSTANCE == file.getFileType();
      }
    };
  }

  @Override
  @NotNull
  public ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Changing this number makes the platform discard and rebuild the stored data for this index.
   */
  public int getVersion() {
    return 1;
  }
}
