/*
 * Builds a file-based index whose keys are the group names read from group doc tags on PHP classes
 * and their own methods, with no stored values. The indexer walks every class in a file and
 * records tag names from the class comment and each method comment. getGroupsInScope lists all
 * indexed keys and keeps those with at least one containing file inside the scope.
 * getGroupsInClass does not use the index; it reads the tags straight from one resolved class.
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
   * Reported through getVersion; raising it tells the platform that stored data is stale and the
   * index must be rebuilt after the indexer changes.
   */
  private final static int INDEX_VERSION = 4;
  public static final ID<String, Void> KEY =
    ID.create("PhpUnitGroupsIndex");

  @Override
  @NotNull
  public ID<String, Void> getName() {
    return KEY;
  }

  @Override
  @NotNull
  public DataIndexer<String, Void, FileContent> getIndexer() {
    return new DataIndexer<String, Void, FileContent>() {
      @Override
      @NotNull
      public Map<String, Void> map(final FileContent inputData) {
        final Map<String, Void> result = new HashMap<String, Void>();
        // The cast assumes the input filter passes only files whose PSI is a PhpFile; any other
        // PSI type would throw ClassCastException.
        final PhpFile phpFile = (PhpFile)inputData.getPsiFile();

        final Collection<PhpClass> phpClasses = PhpPsiUtil.findAllClasses(phpFile);
        for (PhpClass phpClass : phpClasses) {
          addGroupTagsFromComment(result, phpClass.getDocComment());
          // Only methods declared in this class are read, so tags on inherited methods are indexed
          // under the parent's file instead.
          for (Method method : phpClass.getOwnMethods()) {
            addGroupTagsFromComment(result, method.getDocComment());
          }
        }
        return result;
      }
    };
  }

  /**
   * Set overload used by getGroupsInClass, so repeated group names collapse; a null comment or
   * null tag array adds nothing.
   */
  private static void addGroupTagsFromComment(Set<String> result, PhpDocComment comment) {
    if (comment != null) {
      final PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags == null) return;

      for (PhpDocGroupTag tag : tags) {
        result.add(tag.getName());
      }
    }
  }

  /**
   * Map overload for the indexer: every value is null because only keys are stored, and a repeated
   * name just overwrites the same key.
   */
  private static void addGroupTagsFromComment(Map<String, Void> result, PhpDocComment comment) {
    if (comment != null) {
      final PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags == null) return;

      for (PhpDocGroupTag tag : tags) {
        result.put(tag.getName(), null);
      }
    }
  }

  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return new EnumeratorStringDescriptor();
  }

  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // Keys come from the parsed file text, so the platform must supply content to the indexer.
    return true;
  }

  @Override
  public int getVersion() {
    return INDEX_VERSION;
  }

  @Override
  public DataExternalizer<Void> getValueExternalizer() {
    // Void values carry no data, so nothing is written per key.
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  /**
   * Returns the keys in the index that occur in a file of the given scope, de-duplicated by the processor.
   * The file argument (the chosen file or directory) is not consulted: the scope already covers it.
   */
  public static Collection<String> getGroupsInScope(GlobalSearchScope scope, VirtualFile file) {
    CommonProcessors.CollectUniquesProcessor<String> processor =
      new CommonProcessors.CollectUniquesProcessor<String>();

    final FileBasedIndex index = FileBasedIndex.getInstance();
    // Keys are gathered regardless of scope, so the loop below checks each one against the scope.
    index.processAllKeys(KEY, processor, null);

    final Collection<String> result = new HashSet<String>();
    for (String group : processor.getResults()) {
      // A group whose files all lie outside the scope is dropped; for example, a group tagged only
      // in a file outside the scope never appears.
      if (!index.getContainingFiles(KEY, group, scope).isEmpty()) {
        result.add(group);
      }
    }
    return result;
  }

  @Nullable
  public static Set<String> getGroupsInClass(String className, GlobalSearchScope scope, Project project) {
    final Collection<PhpClass> phpClasses = PhpIndex.getInstance(project).getClassesByNameInScope(className, scope);
    // Returns null when the name matches no class or more than one; two classes with the same name
    // in scope give null rather than a merged set.
    if (phpClasses.size() != 1) {
      return null;
    }

    final PhpClass phpClass = phpClasses.iterator().next();
    final Set<String> groupsNames = new HashSet<String>();

    addGroupTagsFromComment(groupsNames, phpClass.getDocComment());
    for (Method method : phpClass.getOwnMethods()) {
      addGroupTagsFromComment(groupsNames, method.getDocComment());
    }

    return groupsNames;
  }
}
