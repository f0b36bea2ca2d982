/*
 * Feeds the IDE's go-to-class search with PHP classes, interfaces and traits. Names come from
 * PhpIndex's class-name list, and each chosen name is looked up in the interface, class and trait
 * stub indexes within the requested scope. The resulting items report fully qualified names with a
 * backslash separator.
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

import org.jetbrains.annotations.NotNull;

public class PhpGotoClassContributor implements GotoClassContributor {
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    final ArrayList<String> names = new ArrayList<String>();
    names.addAll(PhpIndex.getInstance(project).getAllClassNames(null));

    final String[] stringsArray = ArrayUtil.toStringArray(names);
    return stringsArray;
  }

  @NotNull
  public NavigationItem[] getItemsByName(final String name, String pattern, Project project, boolean includeNonProjectItems) {
    // Lookups use the lowercased name, so choosing Foo searches the keys for foo; including
    // non-project items widens the scope to PhpIndex's search scope.
    final GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() :
                                    GlobalSearchScope.projectScope(project);
    final ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();
    items.addAll(StubIndex.getInstance().get(PhpInterfaceIndex.KEY, name.toLowerCase(), project, scope));
    items.addAll(StubIndex.getInstance().get(PhpClassIndex.KEY, name.toLowerCase(), project, scope));
    items.addAll(StubIndex.getInstance().get(PhpTraitIndex.KEY, name.toLowerCase(), project, scope));

    final NavigationItem[] navigationItems = items.toArray(new NavigationItem[items.size()]);
    return navigationItems;
  }

  /**
   * Items that are not PhpClass, and classes without an FQN, yield null.
   */
  public String getQualifiedName(NavigationItem item) {
    if (item instanceof PhpClass) {
      PhpClass phpClass = (PhpClass) item;
      String qName = phpClass.getFQN();
      if (qName != null) {
        return qName;
      }
    }
    return null;
  }

  /**
   * PHP namespaces use a backslash, as in Foo\Bar.
   */
  public String getQualifiedNameSeparator() {
    return "\\";
  }
}
