/*
 * Builds a file-based index from a trait name to the FQNs of the classes in PHP files that use it,
 * so callers can find which classes pull in a given trait. map visits each class, skips those
 * without trait uses, and adds the class FQN under every name from getTraitNames. The externalizer
 * then stores each set as a count followed by the strings. The input filter passes only PHP files
 * to the indexer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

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
      public Map<String, Set<String>> map(FileContent inputData) {
        final Map<String, Set<String>> map = new THashMap<String, Set<String>>();

        inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpClass(PhpClass clazz) {
            // Classes with no trait uses return before touching the map, so they create no empty
            // sets.
            if (!clazz.hasTraitUses()) {
              return;
            }
            // Example: class \X using T1 and T2 in one file yields T1 -> {\X} and T2 -> {\X}; a
            // second class \Y using T1 turns that into T1 -> {\X, \Y}.
            for (String trait : clazz.getTraitNames()) {
              // Keys are taken exactly as getTraitNames returns them, with no lower-casing, unlike
              // the namespace inheritance index.
              Set<String> values = map.get(trait);
              if (values == null) {
                values = new THashSet<String>();
                map.put(trait, values);
              }
              String usage = clazz.getFQN();
              values.add(usage);
            }
          }

          // The empty body replaces the inherited handling of functions for this visitor.
          @Override
          public void visitPhpFunction(Function function) {

          }
        });
        return map;
      }
    };

    return indexer;
  }

  @Override
  public DataExternalizer<Set<String>> getValueExternalizer() {
    return new DataExternalizer<Set<String>>() {

      private final EnumeratorStringDescriptor myStringEnumerator = new EnumeratorStringDescriptor();

      @Override
      public synchronized void save(DataOutput out, Set<String> value) throws IOException {
        // The int count written first tells read how many strings to consume.
        out.writeInt(value.size());
        for (String s : value) {
          myStringEnumerator.save(out, s);
        }
      }

      @Override
      public synchronized Set<String> read(DataInput in) throws IOException {
        Set<String> set = new THashSet<String>();
        for (int size = in.readInt(); size > 0; size--) {
          set.add(myStringEnumerator.read(in));
        }
        return set;
      }
    };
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
  public ID<String, Set<String>> getName() {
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
   * Changing this version makes the platform rebuild the stored index.
   */
  public int getVersion() {
    return 1;
  }
}
