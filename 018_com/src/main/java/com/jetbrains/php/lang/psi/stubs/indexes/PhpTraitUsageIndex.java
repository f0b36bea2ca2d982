/*
 * Inverts trait use. Each key is a trait name, and its value is the set of FQNs of the classes in
 * the file that use that trait. A PSI walk finds PhpClass elements without descending into
 * classes, functions or statements other than GroupStatement, and visitPhpClass adds the class FQN
 * to the set of every trait it names. The values are persisted with the same count-then-strings
 * externalizer layout as the namespace index.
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
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpTraitUsageIndex extends FileBasedIndexExtension<String, Set<String>> {
  @NonNls
  public static final ID<String, Set<String>> KEY = ID.create("php.trait.usage");
  private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

  @NotNull
  public DataIndexer<String, Set<String>, FileContent> getIndexer() {
    final DataIndexer<String, Set<String>, FileContent> indexer = new DataIndexer<String, Set<String>, FileContent>() {
      @NotNull
      public Map<String, Set<String>> map(final FileContent inputData) {
        Map<String, Set<String>> map = new THashMap<String, Set<String>>();
        final PsiFile file = inputData.getPsiFile();
        file.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            // The class is handled before the pruning test below, which then keeps the walk out of
            // the class body.
            if (element instanceof PhpClass) {
              visitPhpClass((PhpClass) element);
            }
            // Classes reached only through functions, other classes or non-group statements are
            // never visited, so their trait uses are not indexed.
            if (!(element instanceof PhpClass) && !(element instanceof Function) && (!(element instanceof Statement) || (element instanceof GroupStatement))) {
              super.visitElement(element);
            }
          }

          public void visitPhpClass(PhpClass clazz) {
            // A class without trait uses adds no key, not even an empty set.
            if (!clazz.hasTraitUses()) {
              return;
            }
            // Each trait name shares one set across all classes in the file.
            for (String traitName : clazz.getTraitNames()) {
              Set<String> classes = map.get(traitName);
              if (classes == null) {
                classes = new THashSet<String>();
                map.put(traitName, classes);
              }
              // Worked example: if classes \A and \B both use trait T, the key "T" maps to {"\A",
              // "\B"}. Because the set ignores duplicates, naming T twice in one class stores the
              // class once.
              final String className = clazz.getFQN();
              classes.add(className);
            }
          }
        });
        return map;
      }
    };
    return indexer;
  }

  public DataExternalizer<Set<String>> getValueExternalizer() {
    return new DataExternalizer<Set<String>>() {
      // One descriptor per externalizer instance, guarded by the synchronized save and read below.
      private final EnumeratorStringDescriptor myStringEnumerator = new EnumeratorStringDescriptor();

      // Writes the set size as an int, then each class name through the descriptor, in the order
      // that read expects.
      public synchronized void save(DataOutput out, Set<String> value) throws IOException {
        out.writeInt(value.size());
        for (String namespace : value) {
          myStringEnumerator.save(out, namespace);
        }
      }

      // Reads the count, then that many strings, and a non-positive count gives an empty set.
      public synchronized Set<String> read(DataInput in) throws IOException {
        Set<String> namespaces = new THashSet<String>();
        int numNamespaces = in.readInt();
        while (numNamespaces > 0) {
          namespaces.add(myStringEnumerator.read(in));
          --numNamespaces;
        }
        return namespaces;
      }
    };
  }

  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @NotNull
  public ID<String, Set<String>> getName() {
    return KEY;
  }

  public KeyDescriptor<String> getKeyDescriptor() {
    return myKeyDescriptor;
  }

  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Raise this version when the keys, values or stored layout change.
   */
  public int getVersion() {
    return 1;
  }
}
