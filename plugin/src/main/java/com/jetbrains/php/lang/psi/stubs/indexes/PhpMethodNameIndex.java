/*
 * Indexes PHP method names, each paired with whether the method has reference parameters as
 * reported by hasRefParams. A recursive PSI walk records each Method it meets. Unlike the function
 * index, it does not stop at classes, only at any Function and at statements other than
 * GroupStatement, so the walk can reach into class bodies. The Boolean values are persisted with
 * BooleanDataDescriptor, and only files passing PHP_INPUT_FILTER are indexed.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Statement;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpMethodNameIndex extends FileBasedIndexExtension<String, Boolean> {
  @NonNls public static final ID<String,Boolean> KEY = ID.create("php.method.name");
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @NotNull
  public DataIndexer<String, Boolean, FileContent> getIndexer() {
    final DataIndexer<String, Boolean ,FileContent> indexer = new DataIndexer<String,Boolean, FileContent>() {
      @NotNull
      public Map<String, Boolean> map(final FileContent inputData) {
        Map<String, Boolean> map = new THashMap<String, Boolean>();
        final PsiFile file = inputData.getPsiFile();
        file.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override public void visitElement(PsiElement element){
            if (element instanceof Method) {
              // The method is recorded before the pruning test, so it is indexed whether or not
              // the walk goes on into it.
              visitPhpMethod((Method)element);
            }
            // Statements other than GroupStatement are not entered, so methods are found only
            // along paths made of non-statement elements and group statements.
            if (!(element instanceof Function) && (!(element instanceof Statement) || (element instanceof GroupStatement))) {
              super.visitElement(element);
            }
          }
          public void visitPhpMethod(Method method){
            // Methods with the same name in different classes of one file share a key. For
            // example, if A::run(&$x) is visited before B::run($x), "run" ends up mapped to false,
            // because the method visited last wins.
            map.put(method.getName(), method.hasRefParams());
          }
        });
        return map;
      }
    };
    return indexer;
  }

  public DataExternalizer<Boolean> getValueExternalizer() {
     return BooleanDataDescriptor.INSTANCE;
  }

  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @NotNull
  public ID<String,Boolean> getName() {
    return KEY;
  }

  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Raise this version whenever map's keys or flags change, so stored data is rebuilt.
   */
  public int getVersion() {
    return 1;
  }
}
