// Stand-in for the IDE platform's ProjectJdkTable: the configured SDKs (none here).
package com.intellij.openapi.projectRoots;

import java.util.ArrayList;
import java.util.List;

public class ProjectJdkTable {
  private static final ProjectJdkTable INSTANCE = new ProjectJdkTable();

  public static ProjectJdkTable getInstance() {
    return INSTANCE;
  }

  public List<Sdk> getSdksOfType(SdkTypeId type) {
    return new ArrayList<>();
  }
}
