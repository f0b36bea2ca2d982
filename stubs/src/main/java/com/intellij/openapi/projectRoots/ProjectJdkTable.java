// Stand-in for the IDE platform's ProjectJdkTable: the configured SDKs, kept in a list.
package com.intellij.openapi.projectRoots;

import java.util.ArrayList;
import java.util.List;

public class ProjectJdkTable {
  private static final ProjectJdkTable INSTANCE = new ProjectJdkTable();
  private final List<Sdk> mySdks = new ArrayList<>();

  public static ProjectJdkTable getInstance() {
    return INSTANCE;
  }

  public List<Sdk> getSdksOfType(SdkTypeId type) {
    List<Sdk> result = new ArrayList<>();
    for (Sdk sdk : mySdks) {
      if (sdk.getSdkType() == type) result.add(sdk);
    }
    return result;
  }

  public void addJdk(Sdk sdk) {
    mySdks.add(sdk);
  }
}
