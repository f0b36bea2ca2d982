/*
 * Maintains a file-based index whose keys are the PHPUnit @group names found in the doc comments
 * of PHP classes and their own methods. The values are Void, so the index only records which files
 * mention which group. The indexer parses each PHP file and collects tags through the map-based
 * helper, which first checks the comment text for "@group ". getGroupsInScope lists the index
 * keys, while getGroupsInClass reads one class's tags straight from its PSI instead of from the
 * index.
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
   * Raising this number makes the platform discard the stored index data and rebuild it, which is
   * required whenever the indexing logic changes.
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
        Map<String, Void> result = new HashMap<>();
        // The cast relies on the input filter below admitting only PHP files.
        PhpFile phpFile = (PhpFile)inputData.getPsiFile();
        Collection<PhpClass> phpClasses = PhpPsiUtil.findAllClasses(phpFile);
        for (PhpClass phpClass : phpClasses) {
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
   * Set variant used by getGroupsInClass. Unlike the map variant, it skips the text check and asks
   * for the group tags directly. Duplicate names collapse in the set.
   */
  private static void addGroupTagsFromComment(Set<String> result, PhpDocComment comment) {
    if (comment != null) {
      PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags != null) {
        for (PhpDocGroupTag tag : tags) {
          result.add(tag.getName());
        }
      }
    }
  }

  /**
   * Map variant used by the indexer. Each group name becomes a key with a null value, so a group
   * tagged twice in one file is stored once.
   */
  private static void addGroupTagsFromComment(Map<String,Void> result, PhpDocComment comment) {
    // cheap text check before collecting the group tags
    if (comment != null && comment.getText().contains("@group ")) {
      PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags != null) {
        for (PhpDocGroupTag tag : tags) {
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
    return true;
  }

  @Override
  public int getVersion() {
    return INDEX_VERSION;
  }

  @NotNull
  @Override
  public DataExternalizer<Void> getValueExternalizer() {
    // Values carry no data, so the void externalizer stores nothing per key.
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }


  /**
   * Processes every key stored in the index with no file-id filter, and CollectUniquesProcessor
   * drops duplicates, so the result is the set of all indexed group names.
   */
  public static Collection<String> getGroupsInScope(GlobalSearchScope scope, VirtualFile file) {
    CommonProcessors.CollectUniquesProcessor<String> processor = new CommonProcessors.CollectUniquesProcessor<>();
    FileBasedIndex.getInstance().processAllKeys(KEY, processor, null);
    return processor.getResults();
  }

  @Nullable
  public static Set<String> getGroupsInClass(String className, GlobalSearchScope scope, Project project) {
    Collection<PhpClass> phpClasses = PhpIndex.getInstance(project).getClassesByNameInScope(className, scope);
    // Zero or several matching classes give null, for example when the scope holds two FooTest
    // classes. Callers must therefore tell an unresolved class apart from a class with no groups.
    if (phpClasses.size() != 1) {
      return null;
    } else {
      PhpClass phpClass = phpClasses.iterator().next();
      Set<String> groupsNames = new HashSet<>();
      addGroupTagsFromComment(groupsNames, phpClass.getDocComment());
      for (Method method : phpClass.getOwnMethods()) {
        addGroupTagsFromComment(groupsNames, method.getDocComment());
      }
      return groupsNames;
    }
  }
}
