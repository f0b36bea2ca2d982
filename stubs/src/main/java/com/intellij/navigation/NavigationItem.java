// Stand-in for the IDE platform's NavigationItem: a named thing with a presentation that one can go to.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
  NavigationItem[] EMPTY_NAVIGATION_ITEM_ARRAY = new NavigationItem[0];

  String getName();

  default ItemPresentation getPresentation() {
    return null;
  }
}
