// Stand-in for the IDE platform's InspectionProfileManager: the named inspection profiles and the current one.
package com.intellij.profile.codeInspection;

import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInspection.ex.ApplicationInspectionProfileManagerBase;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InspectionProfileManager {
  public static final String DEFAULT_PROFILE_NAME = "Default";

  private final Map<String, InspectionProfileImpl> myProfiles = new ConcurrentHashMap<>();
  private volatile String myCurrentName = DEFAULT_PROFILE_NAME;

  protected InspectionProfileManager() {
    myProfiles.put(DEFAULT_PROFILE_NAME, new InspectionProfileImpl(DEFAULT_PROFILE_NAME));
  }

  protected void addProfile(InspectionProfileImpl profile) {
    myProfiles.put(profile.getName(), profile);
  }

  public static InspectionProfileManager getInstance() {
    return ApplicationInspectionProfileManagerBase.getInstanceBase();
  }

  public static InspectionProfileManager getInstance(Project project) {
    return ProjectInspectionProfileManager.getInstance(project);
  }

  public InspectionProfileImpl getCurrentProfile() {
    return myProfiles.get(myCurrentName);
  }

  /** The profile with this name; if there is none, the current one when asked for, else null. */
  public InspectionProfileImpl getProfile(String name, boolean returnRootProfileIfNamedIsAbsent) {
    InspectionProfileImpl profile = myProfiles.get(name);
    return profile != null || !returnRootProfileIfNamedIsAbsent ? profile : getCurrentProfile();
  }

  public InspectionProfileImpl getProfile(String name) {
    return getProfile(name, true);
  }

  public void setRootProfile(String name) {
    if (myProfiles.containsKey(name)) myCurrentName = name;
  }

  public SeverityRegistrar getSeverityRegistrar() {
    // Every manager here, a project's too, gets the registrar for a null project, while the
    // platform gives each manager its own registrar.
    return SeverityRegistrar.getSeverityRegistrar(null);
  }

  public SeverityRegistrar getOwnSeverityRegistrar() {
    return getSeverityRegistrar();
  }
}
