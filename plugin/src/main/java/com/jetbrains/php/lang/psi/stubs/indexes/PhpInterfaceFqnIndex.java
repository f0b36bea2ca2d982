/*
 * Builds a file-based index of the fully qualified names of the interfaces each PHP file declares,
 * with no value stored per key. The indexer walks the file's PSI tree and adds the FQN of every
 * class that reports itself as an interface. Only files of the PHP file type are indexed, and each
 * one is re-indexed from its content.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * File index of the FQNs of the interfaces each PHP file declares.
 */
public class PhpInterfaceFqnIndex extends ScalarIndexExtension<String> {
  public static final ID<String, Void> KEY = ID.create("php.interface.fqn");

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    return inputData -> {
      // A scalar index keeps only keys, so every value is null. An interface FQN declared twice in
      // one file collapses to one key.
      Map<String, Void> map = new HashMap<>();
      inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpClass(PhpClass phpClass) {
          if (phpClass.isInterface()) map.put(phpClass.getFQN(), null);
          // Calling super keeps the recursive visitor descending into the class's children instead
          // of stopping at it.
          super.visitPhpClass(phpClass);
        }
      });
      return map;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE);
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // The platform rebuilds the index when this number changes, so it has to be raised whenever
    // the indexer's output changes.
    return 1;
  }
}
