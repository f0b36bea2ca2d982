// Stand-in for the IDE platform's GotoClassContributor: offers classes for go-to-class, with their qualified names.
package com.intellij.navigation;

import com.intellij.lang.Language;

public interface GotoClassContributor extends ChooseByNameContributor {
  String getQualifiedName(NavigationItem item);

  String getQualifiedNameSeparator();

  default Language getElementLanguage() {
    return null;
  }
}
