/*
 * Feeds the IDE's go-to-symbol search from PHP indexes. getNames gathers the keys of the use,
 * constant, function, method, field, class-constant and variable stub indexes plus all class
 * names. getItemsByName looks the chosen name up in the same kinds of index, with classes split
 * into class, interface and trait indexes. Each lookup's results are appended in a fixed order and
 * returned as navigation items.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class PhpGoToSymbolContributor implements ChooseByNameContributor {
  /**
   * Keys are concatenated with no deduplication, so a name that is, say, both a function and a
   * method appears twice in the array.
   */
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    final ArrayList<String> names = new ArrayList<String>();
    names.addAll(StubIndex.getInstance().getAllKeys(PhpUseIndex.KEY, project));
    names.addAll(StubIndex.getInstance().getAllKeys(PhpCaseSensitiveConstantIndex.KEY, project));
    names.addAll(StubIndex.getInstance().getAllKeys(PhpFunctionIndex.KEY, project));
    // Class names come from PhpIndex rather than from a direct query of a stub index's keys.
    names.addAll(PhpIndex.getInstance(project).getAllClassNames(null));
    names.addAll(StubIndex.getInstance().getAllKeys(PhpMethodIndex.KEY, project));
    names.addAll(StubIndex.getInstance().getAllKeys(PhpFieldIndex.KEY, project));
    names.addAll(StubIndex.getInstance().getAllKeys(PhpClassConstantIndex.KEY, project));
    names.addAll(StubIndex.getInstance().getAllKeys(PhpVariableIndex.KEY, project));

    final String[] stringsArray = ArrayUtil.toStringArray(names);
    return stringsArray;
  }

  @NotNull
  public NavigationItem[] getItemsByName(final String name, String pattern, Project project, boolean includeNonProjectItems) {
    // Including non-project items widens the search to PhpIndex's own scope; otherwise only
    // project content is searched.
    final GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() :
                                    GlobalSearchScope.projectScope(project);
    final ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();
    items.addAll(StubIndex.getInstance().get(PhpUseIndex.KEY, name, project, scope));
    items.addAll(StubIndex.getInstance().get(PhpCaseSensitiveConstantIndex.KEY, name, project, scope));
    items.addAll(StubIndex.getInstance().get(PhpFunctionIndex.KEY, name, project, scope));
    // Class, interface and trait keys are queried with the lowercased name, so choosing MyClass
    // looks up myclass, while every other kind uses the name exactly as given.
    items.addAll(StubIndex.getInstance().get(PhpClassIndex.KEY, name.toLowerCase(), project, scope));
    items.addAll(StubIndex.getInstance().get(PhpInterfaceIndex.KEY, name.toLowerCase(), project, scope));
    items.addAll(StubIndex.getInstance().get(PhpTraitIndex.KEY, name.toLowerCase(), project, scope));
    items.addAll(StubIndex.getInstance().get(PhpMethodIndex.KEY, name, project, scope));
    items.addAll(StubIndex.getInstance().get(PhpFieldIndex.KEY, name, project, scope));
    items.addAll(StubIndex.getInstance().get(PhpClassConstantIndex.KEY, name, project, scope));
    items.addAll(StubIndex.getInstance().get(PhpVariableIndex.KEY, name, project, scope));

    // An element found under several indexes appears more than once, since results are appended
    // without deduplication.
    final NavigationItem[] navigationItems = items.toArray(new NavigationItem[items.size()]);
    return navigationItems;
  }

}
