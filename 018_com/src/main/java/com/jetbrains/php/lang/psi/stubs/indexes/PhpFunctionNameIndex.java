/*
 * Indexes the names of PHP functions, each paired with whether the function has reference
 * parameters as reported by hasRefParams. A recursive PSI walk records every Function it meets.
 * The walk stops at classes, functions and expressions, so methods inside class bodies, functions
 * nested in other functions and anything inside an expression are not recorded. The Boolean values
 * are persisted with BooleanDataDescriptor, and only files passing PHP_INPUT_FILTER are indexed.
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
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpFunctionNameIndex extends FileBasedIndexExtension<String, Boolean> {
  @NonNls public static final ID<String,Boolean> KEY = ID.create("php.function.name");
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @NotNull
  public DataIndexer<String, Boolean, FileContent> getIndexer() {
    final DataIndexer<String, Boolean ,FileContent> indexer = new DataIndexer<String,Boolean, FileContent>() {
      @NotNull
      public Map<String, Boolean> map(final FileContent inputData) {
        Map<String, Boolean> map = new THashMap<String, Boolean>();
        final PsiFile file = inputData.getPsiFile();
        // There is no PhpFile check here, because the input filter already limits the files the
        // indexer sees.
        file.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override public void visitElement(PsiElement element){
            if (element instanceof Function) {
              // The function is recorded before the pruning test below, so it is indexed even
              // though its body is never walked.
              visitPhpFunction((Function)element);
            }
            // Descending into classes, functions or expressions would also pick up methods, nested
            // functions and functions inside expressions.
            if (!(element instanceof PhpClass) && !(element instanceof Function) && !(element instanceof PhpExpression)) {
              super.visitElement(element);
            }
          }
          public void visitPhpFunction(Function function){
            // The walk runs depth-first in document order, so if two functions in one file share a
            // name, the one visited last overwrites the earlier flag.
            map.put(function.getName(), function.hasRefParams());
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
   * Raise this version whenever the keys or the Boolean flag produced by map change, so stored
   * data is rebuilt.
   */
  public int getVersion() {
    return 1;
  }
}
