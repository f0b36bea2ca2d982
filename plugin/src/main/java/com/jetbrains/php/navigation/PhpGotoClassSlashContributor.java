/*
 * Adds no names or items to class search. It only declares "/" as a qualified-name separator, so
 * class patterns may be written like "Foo/Bar". Qualified names are always null.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpGotoClassSlashContributor implements GotoClassContributor {
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems){
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @NotNull
  public NavigationItem[] getItemsByName(@NonNls String name, String pattern, Project project, boolean includeNonProjectItems){
    return NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
  }

  public String getQualifiedName(NavigationItem item){
    return null;
  }

  public String getQualifiedNameSeparator(){
    return "/";
  }
}
