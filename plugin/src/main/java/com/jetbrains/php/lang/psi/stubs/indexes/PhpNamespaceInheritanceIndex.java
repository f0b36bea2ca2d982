/*
 * Builds a file-based index from a namespace prefix to the names of the namespaces directly
 * beneath it, so the namespace tree can be walked one level at a time. The indexer splits each
 * namespace FQN in a PHP file into segments and records each segment under the prefix before it.
 * The value externalizer writes and reads those sets of names, and the input filter restricts
 * indexing to PHP files. The key descriptor and the value externalizer must agree with what map
 * produces: string keys and sets of strings.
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
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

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
      public Map<String, Set<String>> map(FileContent inputData) {
        final Map<String, Set<String>> map = new THashMap<String, Set<String>>();
        inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpNamespace(PhpNamespace namespace) {
            // A namespace without an FQN contributes nothing.
            String fqn = namespace.getFQN();
            if (fqn != null) {
              // maps every parent namespace prefix to its direct child segments
              StringTokenizer tok = new StringTokenizer(fqn, "\\", false);
              // Worked example: for \A\B the tokens are A and B, so key "\" gets A and key "\a\"
              // gets B. Only the keys are lower-cased; the segments keep their case. The tokenizer
              // drops the empty segments that leading or doubled backslashes would give.
              String curNS = "\\";
              while (tok.hasMoreTokens()) {
                String ns = tok.nextToken();
                // keys are lower-cased, as every lookup lower-cases the parent it asks for
                Set<String> values = map.get(curNS.toLowerCase());
                if (values == null) {
                  values = new THashSet<String>();
                  map.put(curNS.toLowerCase(), values);
                }
                values.add(ns);
                // The prefix keeps its original case and always ends in a backslash, matching the
                // single backslash used as the root key.
                curNS = curNS + ns + "\\";
              }
            }
          }

          @Override
          public void visitPhpClass(PhpClass clazz) {
          }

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
        out.writeInt(value.size());
        for (String s : value) {
          myStringEnumerator.save(out, s);  
        }
      }

      @Override
      public synchronized Set<String> read(DataInput in) throws IOException {
        Set<String> set = new THashSet<String>();
        // A stored count of zero yields an empty set.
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

  public int getVersion() {
    return 1;
  }
}
