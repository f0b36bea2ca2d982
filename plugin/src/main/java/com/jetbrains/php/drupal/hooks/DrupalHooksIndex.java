/*
 * A scalar file index over PHP files whose keys pair a hook name with the oldest Drupal version of
 * the invocation method that produced it. The indexer walks each file's PSI and, for every
 * function call and method reference, asks DrupalVersion for the oldest matching invocation
 * method, then records each hook name that method extracts from the call. Keys carry no values, so
 * the index works as a per-file set of keys, serialized through DrupalHookIndexDescription's
 * descriptor.
 */
package com.jetbrains.php.drupal.hooks;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.drupal.DrupalVersion;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * File index of the hooks each PHP file invokes (module_invoke_all('menu'), drupal_alter('form'),
 * $handler->invokeAll('menu'), ...): the hooks a module may implement.
 */
public class DrupalHooksIndex extends ScalarIndexExtension<DrupalHookIndexDescription> {
  /**
   * The same id is returned by getName and used for rebuild requests.
   */
  public static final ID<DrupalHookIndexDescription, Void> KEY = ID.create("drupal.hooks");

  /** The index holds what the chosen version can invoke, so turning Drupal on or changing the version rebuilds it. */
  public static void reindexIfNeeded(DrupalDataService.State newState, DrupalDataService.State oldState) {
    // Disabling Drupal never triggers a rebuild, and neither does a version change while support
    // is off; an enabled project switching, for example, from one version to another does.
    // Versions are compared by identity.
    if (newState.isEnabled() && (!oldState.isEnabled() || newState.getVersion() != oldState.getVersion())) {
      FileBasedIndex.getInstance().requestRebuild(KEY);
    }
  }

  @Override
  public @NotNull ID<DrupalHookIndexDescription, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<DrupalHookIndexDescription, Void, FileContent> getIndexer() {
    // Each file gets a fresh map, so keys found in one file never appear under another.
    return inputData -> {
      Map<DrupalHookIndexDescription, Void> map = new HashMap<>();
      inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpFunctionCall(FunctionReference reference) {
          add(reference);
          // Calling super keeps the recursive visitor descending into this call's children, so
          // nested calls are indexed too.
          super.visitPhpFunctionCall(reference);
        }

        @Override
        public void visitPhpMethodReference(MethodReference reference) {
          add(reference);
          super.visitPhpMethodReference(reference);
        }

        // Method references arrive here as FunctionReference, so one routine serves both kinds of
        // call.
        private void add(FunctionReference reference) {
          // A call that matches no known invocation method, or whose hook names can't be read
          // (null), adds nothing.
          DrupalHookInvocationMethod method = DrupalVersion.findOldestMethod(reference, false);
          if (method == null) return;
          String[] names = method.getHookNamesFromInvocation(reference);
          if (names == null) return;
          // Every name taken from one call shares the version of the method that matched it.
          DrupalVersion oldest = DrupalVersion.findOldestVersion(method);
          for (String name : names) {
            // The map acts as a set; the same hook invoked twice with the same method version
            // gives one key, through DrupalHookIndexDescription equality.
            map.put(new DrupalHookIndexDescription(name, oldest), null);
          }
        }
      });
      return map;
    };
  }

  @Override
  public @NotNull KeyDescriptor<DrupalHookIndexDescription> getKeyDescriptor() {
    return DrupalHookIndexDescription.DESCRIPTOR;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Only files of the PHP file type are indexed, so Drupal's own extensions count only when they
    // are mapped to PHP.
    return new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE);
  }

  @Override
  public boolean dependsOnFileContent() {
    // Keys come from parsed code, so any content change reindexes the file.
    return true;
  }

  @Override
  public int getVersion() {
    // Changing the key format or the indexer's output requires raising this number, so stored data
    // is rebuilt.
    return 1;
  }
}
