/*
 * Builds a tree of namespace segments. Each key is a namespace prefix ending in a backslash, and
 * its value is the set of child segment names declared directly under that prefix in the file. A
 * PSI walk finds PhpNamespace elements, and visitPhpNamespace splits each FQN into segments,
 * adding every segment under the prefix built so far. Because the values are sets of strings, a
 * custom externalizer writes them as a count followed by each string.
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
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Statement;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpNamespaceInheritanceIndex extends FileBasedIndexExtension<String, Set<String>> {
  @NonNls
  public static final ID<String, Set<String>> KEY = ID.create("php.namespace.inheritance");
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
            if (element instanceof PhpNamespace) {
              visitPhpNamespace((PhpNamespace) element);
            }
            // Descent stops at classes, at functions and at any statement other than a
            // GroupStatement, so only namespaces reached without passing through those elements
            // are recorded.
            if (!(element instanceof PhpClass) && !(element instanceof Function) && (!(element instanceof Statement) || (element instanceof GroupStatement))) {
              super.visitElement(element);
            }
          }

          public void visitPhpNamespace(PhpNamespace namespace) {
            // A namespace whose getFQN is null adds nothing to the map.
            final String nsFqn = namespace.getFQN();
            if (nsFqn != null) {
              // Backslashes are dropped as delimiters, and StringTokenizer never returns empty
              // tokens, so leading or doubled backslashes produce no empty segments.
              final StringTokenizer tokenizer = new StringTokenizer(nsFqn, "\\", false);
              // Worked example: for FQN "\A\B" the tokens are "A" and "B". "A" goes into the set
              // under "\", the prefix becomes "\A\", and "B" goes into the set under "\A\".
              String prevKey = "\\";
              while (tokenizer.hasMoreTokens()) {
                final String token = tokenizer.nextToken();
                // Sets are shared across all namespaces in the file, so "\A\B" and "\A\C" together
                // leave "\A\" mapped to {B, C}, and a repeated segment is stored once.
                Set<String> namespaces = map.get(prevKey);
                if (namespaces == null) {
                  namespaces = new THashSet<String>();
                  map.put(prevKey, namespaces);
                }
                namespaces.add(token);
                prevKey += token + "\\";
              }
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
      // Each externalizer instance owns one descriptor, and save and read are synchronized on that
      // instance, so calls through it do not interleave.
      private final EnumeratorStringDescriptor myStringEnumerator = new EnumeratorStringDescriptor();

      public synchronized void save(DataOutput out, Set<String> value) throws IOException {
        // The stored layout is an int count followed by that many strings, and read must consume
        // it in the same order.
        out.writeInt(value.size());
        for (String namespace : value) {
          myStringEnumerator.save(out, namespace);
        }
      }

      public synchronized Set<String> read(DataInput in) throws IOException {
        Set<String> namespaces = new THashSet<String>();
        int numNamespaces = in.readInt();
        // A count of zero, or any non-positive count, yields an empty set.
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
   * Raise this version if the key format or the stored layout changes.
   */
  public int getVersion() {
    return 1;
  }
}
