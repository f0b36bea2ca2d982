/*
 * Builds a file-based index whose keys are the PHPUnit group names found in PHP files, with no
 * values stored. The indexer walks every class in a file and reads @group tags from the class doc
 * comment and from the doc comment of each of its own methods. Static helpers then query the index
 * for all groups present in a search scope, or read a single class's groups straight from its PSI
 * through the class index.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.HashMap;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitGroupsIndex extends FileBasedIndexExtension<String, Void> {
  /**
   * Must be raised whenever the indexer's output changes, so the platform rebuilds stale index
   * data.
   */
  private static final int INDEX_VERSION = 4;
  public static final ID<String, Void> KEY = ID.create("PhpUnitGroupsIndex");

  @NotNull
  @Override
  public ID<String, Void> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return new DataIndexer<String, Void, FileContent>() {
      @NotNull
      @Override
      public Map<String, Void> map(@NotNull FileContent inputData) {
        Map<String, Void> result = new HashMap<String, Void>();
        // The cast relies on the PHP input filter below admitting only PHP files.
        PhpFile phpFile = (PhpFile) inputData.getPsiFile();
        final Collection<PhpClass> phpClasses = PhpPsiUtil.findAllClasses(phpFile);
        // @group tag could be only at class-level or at method-level
        for (PhpClass phpClass : phpClasses) {
          // Duplicate group names across classes and methods collapse into one map key.
          addGroupTagsFromComment(result, phpClass.getDocComment());
          
          for (Method method : phpClass.getOwnMethods()) {
            addGroupTagsFromComment(result, method.getDocComment());
          }
        }
        return result;
      }
    };
  }

  /**
   * Fills a plain set for the query helpers; it skips the text pre-check used by the map variant.
   */
  private static void addGroupTagsFromComment(Set<String> result, PhpDocComment comment) {
    if (comment != null) {
      final PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags != null) {
        for (PhpDocGroupTag tag : tags) {
          result.add(tag.getName());
        }
      }
    }
  }

  private static void addGroupTagsFromComment(Map<String, Void> result, PhpDocComment comment) {
    // The substring test is a cheap guard that skips the tag lookup for doc comments with no
    // "@group " text.
    if (comment != null && comment.getText().contains("@group ")) {
      final PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags != null) {
        for (PhpDocGroupTag tag : tags) {
          // Only key presence matters, so each value is null; for example "@group slow" on a class
          // and "@group db" on a method give keys slow and db.
          result.put(tag.getName(), null);
        }
      }
    }
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return new EnumeratorStringDescriptor();
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // Group tags come from parsed file text, so the index needs the content, not just the file
    // name.
    return true;
  }

  @Override
  public int getVersion() {
    return INDEX_VERSION;
  }

  @NotNull
  @Override
  public DataExternalizer<Void> getValueExternalizer() {
    // Keys carry no data, so the void externalizer writes nothing for values.
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  /**
   * A key counts only while a file of the scope holds it, so groups that a file has dropped or that
   * lie outside the scope are left out.
   */
  @SuppressWarnings("unchecked")
  public static Collection<String> getGroupsInScope(GlobalSearchScope scope, VirtualFile excludeFile) {
    CommonProcessors.CollectUniquesProcessor<String> processor = new CommonProcessors.CollectUniquesProcessor<String>();
    // This gathers every key stored in the index across all files, before any scope filtering.
    FileBasedIndex.getInstance().processAllKeys(KEY, processor, null);
    // Copied into a mutable set so entries can be removed while keeping the processor's results
    // unchanged.
    Collection<String> result = new HashSet<String>(processor.getResults());
    result.removeIf(group -> FileBasedIndex.getInstance().getContainingFiles(KEY, group, scope).isEmpty());
    return result;
  }

  @Nullable
  public static Set<String> getGroupsInClass(String className, GlobalSearchScope scope, Project project) {
    final Collection<PhpClass> phpClasses = PhpIndex.getInstance(project).getClassesByNameInScope(className, scope);
    // Returns null when the name matches no class or matches several in the scope, e.g. two
    // classes named Foo in different namespaces.
    if (phpClasses.size() != 1) {
      return null;
    }
    final PhpClass phpClass = phpClasses.iterator().next();

    final Set<String> groupsNames = new HashSet<String>();

    // Unlike the indexer, this reads the live PSI, so it reflects unsaved edits to the class.
    addGroupTagsFromComment(groupsNames, phpClass.getDocComment());

    for (Method method : phpClass.getOwnMethods()) {
      addGroupTagsFromComment(groupsNames, method.getDocComment());
    }
    return groupsNames;
  }
}
