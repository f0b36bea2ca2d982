/*
 * Builds a file-based index keyed by the names of variables declared in each PHP file. Values are
 * Void, so only the presence of a key matters. The indexer walks the file's PSI tree and records
 * each Variable whose isDeclaration() is true. It does not descend into classes, functions, or
 * expressions other than assignments. Files are chosen by the input filter shared with
 * PhpConstantNameIndex.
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
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpVariableNameIndex extends FileBasedIndexExtension<String, Void> {
  /**
   * The identifier that lookups use to query this index.
   */
  @NonNls public static final ID<String, Void> KEY = ID.create("php.variable.name");

  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @NotNull
  @Override
  public DataIndexer<String, Void, FileContent> getIndexer() {
    DataIndexer<String,Void, FileContent> indexer = new DataIndexer<String,Void,FileContent>() {
      @NotNull
      public Map<String, Void> map(final FileContent inputData) {
        // Keys are variable names, so repeated declarations of the same name in one file collapse
        // into a single entry.
        final Map<String, Void> map = new THashMap<String, Void>();
        final PsiFile file = inputData.getPsiFile();
        file.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            // This check runs before the descent decision, so an element is recorded even when its
            // children are skipped.
            if (element instanceof Variable) {
              visitPhpVariable((Variable)element);
            }
            // Descends only into elements that are not classes or functions and that are either
            // not expressions or are assignments. For example, in `$a = 1;` the assignment is
            // entered and $a is found. Variables inside function bodies, method bodies or other
            // expressions such as call arguments are never reached.
            if (!(element instanceof PhpClass) && !(element instanceof Function) &&
                (!(element instanceof PhpExpression) || element instanceof AssignmentExpression)) {
              super.visitElement(element);
            }
          }

          public void visitPhpVariable(Variable v) {
            final String varName = v.getName();
            if (varName != null) {
              // Variables for which isDeclaration() is false are not indexed.
              if (v.isDeclaration()) {
                map.put(varName, null);
              }
            }
          }
        });
        return map;
      }
    };

    return indexer;
  }

  @Override
  public DataExternalizer<Void> getValueExternalizer() {
    // No per-key payload is stored, so the void externalizer is enough.
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @NotNull
  @Override
  public ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  @Override
  public boolean dependsOnFileContent() {
    // Index data is computed from the parsed content, so a file is reindexed whenever its content
    // changes.
    return true;
  }

  @Override
  public int getVersion() {
    // Changing what the indexer records needs a higher version number so that stored data is
    // rebuilt.
    return 1;
  }
}
