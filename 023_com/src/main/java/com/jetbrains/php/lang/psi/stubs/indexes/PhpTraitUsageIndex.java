/*
 * Builds a file-based index from trait name to the fully qualified names of the classes that use
 * that trait. For every top-level class in a PHP file that has trait uses, each of its trait names
 * gets the class name added to its set. The sets are stored through the shared string-set
 * externalizer with enumerated string keys, and only files passing the PHP filter from the
 * constant name index are read.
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
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpTraitUsageIndex extends FileBasedIndexExtension<String, Set<String>> {
  @NonNls
  public static final ID<String, Set<String>> KEY = ID.create("php.trait.usage");

  @NotNull
  public DataIndexer<String, Set<String>, FileContent> getIndexer() {
    final DataIndexer indexer = new DataIndexer<String, Set<String>, FileContent>() {
      @Override
      @NotNull
      public Map<String, Set<String>> map(@NotNull final FileContent inputData) {
        final Map<String, Set<String>> map = new THashMap<String, Set<String>>();
        // Only top-level definitions are scanned, and the cast assumes the filter admits only
        // files whose PSI is a PhpFile.
        for (PhpNamedElement e : ((PhpFile) inputData.getPsiFile()).getTopLevelDefs().values()) {
          if (e instanceof PhpClass) {
            final PhpClass cls = (PhpClass) e;
            // Classes without trait uses are skipped before their trait names are asked for.
            if (cls.hasTraitUses()) {
              for (String traitName: cls.getTraitNames()) {
                // Trait names serve as keys exactly as returned, with no lower-casing, so queries
                // must match their case.
                Set<String> usages = map.get(traitName);
                if (usages == null) {
                  usages = new THashSet<String>();
                  map.put(traitName, usages);
                }
                // If class \Foo uses T1 and T2, the map becomes T1 to {\Foo} and T2 to {\Foo}; a
                // repeated pair collapses in the set.
                final String className = cls.getFQN();
                usages.add(className);
              }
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

  @Override
  public int getVersion() {
    return 1;
  }
}
