/*
 * Adds no names or items to symbol search. It only declares "->" as a qualified-name separator,
 * and every item's qualified name is null.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGoToSymbolQualifiedNonStaticMethodContributor implements GotoClassContributor {
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @NotNull
  public NavigationItem[] getItemsByName(@NonNls String name, String pattern, Project project, boolean includeNonProjectItems) {
    return NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
  }

  @Nullable
  public String getQualifiedName(NavigationItem item) {
    return null;
  }

  @Nullable
  public String getQualifiedNameSeparator() {
    return "->";
  }
}
