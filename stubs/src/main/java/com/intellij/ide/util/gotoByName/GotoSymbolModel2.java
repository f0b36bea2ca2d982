// Stand-in for the IDE platform's GotoSymbolModel2: the go-to-symbol search over the given contributors (holds them; no popup here).
package com.intellij.ide.util.gotoByName;

import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.openapi.project.Project;

public class GotoSymbolModel2 implements ChooseByNameModel {
  private final Project myProject;
  private final ChooseByNameContributor[] myContributors;

  public GotoSymbolModel2(Project project, ChooseByNameContributor[] contributors) {
    myProject = project;
    myContributors = contributors;
  }
}
