/*
 * Supplies PHP classes, interfaces, traits and class aliases to the IDE's go-to-class search.
 * getNames lists keys from the class-name and alias-name indexes. getItemsByName chooses a search
 * scope and resolves the name through getClassesByName, which other code can also call directly.
 * Results are shown by fully qualified name with "\" as separator, and tagged with the PHP
 * language.
 */
package com.jetbrains.php.navigation;

import com.intellij.lang.Language;
import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGotoClassContributor implements GotoClassContributor {
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    // Class names and alias names are concatenated without removing duplicates.
    List<String> classCandidates = ContainerUtil.newArrayList();
    FileBasedIndex index = FileBasedIndex.getInstance();
    classCandidates.addAll(index.getAllKeys(PhpClassNameIndex.KEY, project));
    classCandidates.addAll(index.getAllKeys(PhpClassAliasNameIndex.KEY, project));
    return ArrayUtil.toStringArray(classCandidates);
  }

  @NotNull
  public NavigationItem[] getItemsByName(@NonNls String name, String pattern, Project project, boolean includeNonProjectItems) {
    // Non-project items widen the search to the PHP index scope. Otherwise only project files are
    // searched.
    GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() : GlobalSearchScope.projectScope(project);
    List<PhpClass> classes = getClassesByName(name, project, scope);
    // When nothing is found, the shared empty array is returned instead of a new one.
    return classes.size() != 0 ? classes.toArray(NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY) : NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
  }

  @NotNull
  public static List<PhpClass> getClassesByName(@NotNull String name, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    List<PhpClass> classes = new ArrayList<PhpClass>();
    String lowerCaseName = name.toLowerCase();
    classes.addAll(StubIndex.getElements(PhpInterfaceIndex.KEY, lowerCaseName, project, scope, PhpClass.class));
    classes.addAll(StubIndex.getElements(PhpClassIndex.KEY, lowerCaseName, project, scope, PhpClass.class));
    classes.addAll(StubIndex.getElements(PhpTraitIndex.KEY, lowerCaseName, project, scope, PhpClass.class));
    // Unlike the go-to-symbol lookup, the alias query here also gets the lower-cased name.
    classes.addAll(PhpClassAliasIndex.getInstance(project).getAliasesByName(lowerCaseName, null, scope));
    return classes;
  }

  /**
   * Only PhpClass items have a qualified name. Aliases and anything else return null.
   */
  public String getQualifiedName(NavigationItem item){
    if (item instanceof PhpClass) {
      return ((PhpClass)item).getFQN();
    } 
    return null;
  }

  public String getQualifiedNameSeparator(){
    return "\\";
  }

    @Nullable
    @Override
    public Language getElementLanguage() {
        return PhpLanguage.INSTANCE;
    }
}
