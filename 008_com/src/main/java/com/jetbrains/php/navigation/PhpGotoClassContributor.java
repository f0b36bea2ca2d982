/*
 * Feeds PHP classes, interfaces and traits into the go-to-class popup. Names come from PhpIndex.
 * For a chosen name, the three class-like stub indices are searched with the lower-cased name, in
 * a scope set by includeNonProjectItems. Qualified names use the class FQN and a backslash
 * separator.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;

import java.util.ArrayList;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpGotoClassContributor implements GotoClassContributor {
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    final ArrayList<String> names = new ArrayList<String>();
    // These names are copied as they are, with no removal of duplicates.
    names.addAll(PhpIndex.getInstance(project).getAllClassNames(null));
    return ArrayUtil.toStringArray(names);
  }

  @NotNull
  public NavigationItem[] getItemsByName(@NonNls final String name, String pattern, Project project, boolean includeNonProjectItems) {
    final GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() : GlobalSearchScope.projectScope(project);

    final ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();

    // The lower-cased name is used for all three indices, so matching ignores case; interfaces
    // come first, then classes, then traits.
    items.addAll(StubIndex.getElements(PhpInterfaceIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpClassIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpTraitIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class));
    // With no match, the shared empty constant is returned instead of a new zero-length array.
    if (items.size() == 0) return NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
    return items.toArray(new NavigationItem[items.size()]);
  }

  /**
   * Only PhpClass items have a qualified name; any other item gives null.
   */
  public String getQualifiedName(NavigationItem item) {
    if (item instanceof PhpClass) {
      PhpClass phpClass = (PhpClass) item;
      return phpClass.getFQN();
    }
    return null;
  }

  /**
   * A backslash separates PHP namespace parts within an FQN.
   */
  public String getQualifiedNameSeparator() {
    return "\\";
  }
}
