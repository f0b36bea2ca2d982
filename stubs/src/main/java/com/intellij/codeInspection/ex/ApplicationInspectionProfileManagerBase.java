// Stand-in for the IDE platform's ApplicationInspectionProfileManagerBase: the application's named inspection profiles.
package com.intellij.codeInspection.ex;

import com.intellij.profile.codeInspection.InspectionProfileManager;

public class ApplicationInspectionProfileManagerBase extends InspectionProfileManager {
  private static final ApplicationInspectionProfileManagerBase INSTANCE = new ApplicationInspectionProfileManagerBase();

  public static ApplicationInspectionProfileManagerBase getInstanceBase() {
    return INSTANCE;
  }
}
