/*
 * Builds a file-based index whose keys are the names in @group doc tags on PHP classes and on
 * their own methods, with no values stored. For each accepted PHP file, the indexer walks every
 * class and reads the class doc comment and then each method's doc comment. The platform persists
 * the names with the string key descriptor and the void externalizer. Two static lookups read the
 * names back: one lists every key the index holds, and the other re-reads the doc comments of a
 * single class found by name.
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
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitGroupsIndex extends FileBasedIndexExtension<String, Void> {
  /**
   * Returned by getVersion; raising it makes the platform drop stored data and reindex, which is
   * needed whenever the map output or key format changes.
   */
  private static final int INDEX_VERSION = 4;

  @NotNull
  public static final ID<String, Void> KEY = ID.create("PhpUnitGroupsIndex");
  public static final String myKeyValue = "group";

  /**
   * Only PHP-type files reach the indexer, which is what lets the PhpFile cast in map hold.
   */
  private final FileBasedIndex.InputFilter myFilter = new FileBasedIndex.InputFilter() {
    @Override
    public boolean acceptInput(VirtualFile file) {
      return file.getFileType() == PhpFileType.INSTANCE;
    }
  };

  @NotNull
  @Override
  public ID<String, Void> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public com.intellij.util.indexing.DataIndexer<String, Void, FileContent> getIndexer() {
    final DataIndexer<String, Void, FileContent> indexer = new DataIndexer<String, Void, FileContent>() {
      @NotNull
      @Override
      public Map<String, Void> map(FileContent inputData) {
        // Only keys matter here: each group name maps to null, so a name tagged in several doc
        // comments of one file is stored once.
        final Map<String, Void> result = new HashMap<String, Void>();
        final PhpFile phpFile = (PhpFile)inputData.getPsiFile();
        final Collection<PhpClass> phpClasses = PhpPsiUtil.findAllClasses(phpFile);
        for (PhpClass phpClass : phpClasses) {
          addGroupTagsFromComment(result, phpClass.getDocComment());
          for (Method method : phpClass.getOwnMethods()) {
            addGroupTagsFromComment(result, method.getDocComment());
          }
        }
        return result;
      }
    };
    return indexer;
  }

  /**
   * Set variant, used by getGroupsInClass; a null comment or a null tag array adds nothing.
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

  /**
   * Map variant that feeds the indexer; it handles null the same way as the Set variant and uses
   * null as the value for every key.
   */
  private static void addGroupTagsFromComment(Map<String, Void> result, PhpDocComment comment) {
    if (comment != null) {
      final PhpDocGroupTag[] tags = comment.getGroupTags();
      if (tags != null) {
        for (PhpDocGroupTag tag : tags) {
          result.put(tag.getName(), null);
        }
      }
    }
  }

  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return new EnumeratorStringDescriptor();
  }

  public FileBasedIndex.InputFilter getInputFilter() {
    return myFilter;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    return INDEX_VERSION;
  }

  public DataExternalizer<Void> getValueExternalizer() {
    return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
  }

  /**
   * Collects every distinct key the index holds; the uniques processor drops repeats, so a group
   * such as slow tagged in two test files comes back once.
   */
  public static Collection<String> getGroupsInScope(GlobalSearchScope scope, VirtualFile file) {
    final CommonProcessors.CollectUniquesProcessor<String> processor = new CommonProcessors.CollectUniquesProcessor<String>();
    FileBasedIndex.getInstance().processAllKeys(PhpUnitGroupsIndex.KEY, processor, null);
    return processor.getResults();
  }

  @Nullable
  public static Set<String> getGroupsInClass(String className, GlobalSearchScope scope, Project project) {
    final Collection<PhpClass> phpClasses = PhpIndex.getInstance(project).getClassesByNameInScope(className, scope);
    // Returns null unless exactly one class matches in the scope, so an unknown or ambiguous name
    // gives null; an empty set means the class was found but has no group tags.
    if (phpClasses.size() != 1) return null;
    final PhpClass phpClass = phpClasses.iterator().next();
    Set<String> groupsNames = new HashSet<String>();
    addGroupTagsFromComment(groupsNames, phpClass.getDocComment());
    for (Method method : phpClass.getOwnMethods()) {
      addGroupTagsFromComment(groupsNames, method.getDocComment());
    }
    return groupsNames;
  }
}
