// Stand-in for the IDE platform's ApplicationInspectionProfileManagerBase: the application's named inspection profiles.
package com.intellij.codeInspection.ex;

import com.intellij.profile.codeInspection.InspectionProfileManager;

public class ApplicationInspectionProfileManagerBase extends InspectionProfileManager {
  private static final ApplicationInspectionProfileManagerBase INSTANCE = new ApplicationInspectionProfileManagerBase();

  /** With the profiles that plug-ins bundle (bundledInspectionProfile): each file's profile under the name it gives. */
  private ApplicationInspectionProfileManagerBase() {
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(getClass().getClassLoader(), "bundledInspectionProfile")) {
      addProfile(com.intellij.profile.codeInspection.ProjectInspectionProfileManager.read(getClass().getResource(entry.getAttribute("path")).toString(), null));
    }
  }

  public static ApplicationInspectionProfileManagerBase getInstanceBase() {
    return INSTANCE;
  }
}
