/*
 * Builds a file-based index of the namespace tree declared in PHP files, keyed by a lower-cased
 * parent namespace path and holding the names of that path's direct child namespaces. The indexer
 * splits each top-level namespace's fully qualified name on backslashes and records every segment
 * under the path formed by the segments before it. Keys use enumerated strings, values use the
 * shared string-set externalizer, and input passes the PHP filter taken from the constant name
 * index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpNamespaceInheritanceIndex extends FileBasedIndexExtension<String, Set<String>> {
  @NonNls
  public static final ID<String, Set<String>> KEY = ID.create("php.namespace.inheritance");

  @NotNull
  public DataIndexer<String, Set<String>, FileContent> getIndexer() {
    final DataIndexer indexer = new DataIndexer<String, Set<String>, FileContent>() {
      @Override
      @NotNull
      public Map<String, Set<String>> map(@NotNull final FileContent inputData) {
        // maps each lower-cased parent namespace to the names of its direct child namespaces
        final Map<String, Set<String>> map = new THashMap<String, Set<String>>();
        // Only top-level definitions are visited; the cast assumes the input filter admits only
        // files whose PSI is a PhpFile.
        for (PhpNamedElement e : ((PhpFile) inputData.getPsiFile()).getTopLevelDefs().values()) {
          if (e instanceof PhpNamespace) {
            String namespaceFQN = e.getFQN();
            // Delimiters are not returned and empty segments are skipped, so the leading backslash
            // yields no token. For \A\B the root key \ receives A and key \a\ receives B.
            StringTokenizer stringTokenizer = new StringTokenizer(namespaceFQN, "\\", false);
            String currentPostfix = "\\";
            while (stringTokenizer.hasMoreTokens()) {
              String childNamespace = stringTokenizer.nextToken();
              // Only the key is lower-cased while child names keep their case, so lookups need a
              // lower-cased path that ends in a backslash.
              Set<String> namespaceChildren = map.get(currentPostfix.toLowerCase());
              if (namespaceChildren == null) {
                namespaceChildren = new THashSet<String>();
                map.put(currentPostfix.toLowerCase(), namespaceChildren);
              }
              namespaceChildren.add(childNamespace);
              // The prefix keeps the original case; lower-casing happens only when it is used as a
              // key.
              currentPostfix = currentPostfix + childNamespace + "\\";
            }
          }
        }
        return map;
      }
    };
    return indexer;
  }

  @NotNull
  @Override
  public DataExternalizer<Set<String>> getValueExternalizer() {
    return StringSetDataExternalizer.INSTANCE;
  }

  @NotNull
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  @NotNull
  public ID<String, Set<String>> getName() {
    return KEY;
  }

  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Must be raised whenever the map output changes so stored index data is rebuilt.
   */
  @Override
  public int getVersion() {
    return 1;
  }
}
