/*
 * Indexes the names of constants in PHP files as keys with Void values, so a lookup yields the
 * files that declare a constant of that name. It also defines PHP_INPUT_FILTER, which the other
 * indexes in this package return from getInputFilter. A recursive PSI walk records each Constant
 * and does not descend into classes, functions or expressions.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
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
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpConstantNameIndex extends FileBasedIndexExtension<String, Void> {
  @NonNls public static final ID<String,Void> KEY = ID.create("php.constant.name");
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();
  /**
   * The shared filter accepts a file only when its file type is the PhpFileType singleton,
   * compared by identity. Changing it changes which files every index that returns it will read.
   */
  public static final FileBasedIndex.InputFilter PHP_INPUT_FILTER = new FileBasedIndex.InputFilter() {
    public boolean acceptInput(VirtualFile file) {
      // Files of any other type never reach the indexers, which is why the walk-based indexers
      // call accept on the PSI file without checking its class.
      return file.getFileType() == PhpFileType.INSTANCE;
    }
  };

  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    final DataIndexer<String,Void,FileContent> indexer = new DataIndexer<String, Void, FileContent>() {
      @NotNull
      public Map<String, Void> map(final FileContent inputData) {
        Map<String, Void> map = new THashMap<String, Void>();
        final PsiFile file = inputData.getPsiFile();
        file.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override public void visitElement(PsiElement element){
            // The constant is recorded before the pruning test, so it is indexed even when it is
            // one of the elements the walk will not enter.
            if (element instanceof Constant) {
              visitPhpConstant((Constant)element);
            }
            // Constants inside class bodies, function bodies or expressions are therefore never
            // reached.
            if (!(element instanceof PhpClass) && !(element instanceof Function) && !(element instanceof PhpExpression)) {
              super.visitElement(element);
            }
          }

          public void visitPhpConstant(Constant constant){
            // The value is null because only the key matters, and a name declared twice in one
            // file is stored once.
            map.put(constant.getName(), null);
          }
        });
        return map;
      }
    };
    return indexer;
  }

  public DataExternalizer<Void> getValueExternalizer() {
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  public FileBasedIndex.InputFilter getInputFilter() {
    return PHP_INPUT_FILTER;
  }

  @NotNull
  public ID<String,Void> getName() {
    return KEY;
  }

  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Raise this version whenever the set of recorded constants changes, so stored data is rebuilt.
   */
  public int getVersion() {
    return 1;
  }
}
