// Stand-in for the IDE platform's ProjectInspectionProfileManager: a project's profiles, which may follow an application profile.
// The project's own profile holds the registered local inspections, each on as registered unless the project's profile file
// (.idea/inspectionProfiles/Project_Default.xml, as the settings screen writes it) switches it on or off and sets its options.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.ApplicationInspectionProfileManagerBase;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public class ProjectInspectionProfileManager extends InspectionProjectProfileManager {
  private static final Map<Project, ProjectInspectionProfileManager> ourManagers = new WeakHashMap<>();

  private volatile String myApplicationProfileName;

  public static ProjectInspectionProfileManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, ProjectInspectionProfileManager::new);
    }
  }

  private ProjectInspectionProfileManager(Project project) {
    java.nio.file.Path file = project == null || project.getBasePath() == null ? null
                              : java.nio.file.Path.of(project.getBasePath(), ".idea", "inspectionProfiles", "Project_Default.xml");
    fill(super.getCurrentProfile(), file == null || !java.nio.file.Files.isRegularFile(file) ? null : file.toUri().toString());
  }

  /** Puts the registered local inspections into the profile, each on as registered unless the profile file (its URI; null: none)
   * switches it on or off and sets its options. */
  public static void fill(InspectionProfileImpl profile, String file) {
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(ProjectInspectionProfileManager.class.getClassLoader(), "localInspection")) {
      profile.addTool(entry.getAttribute("shortName"), entry.getAttribute("displayName"), entry.getAttribute("implementationClass"),
                      "true".equals(entry.getAttribute("enabledByDefault")));
    }
    if (file == null) return;
    try {
      org.w3c.dom.NodeList tools = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        .getElementsByTagName("inspection_tool");
      for (int i = 0; i < tools.getLength(); i++) {
        org.w3c.dom.Element tool = (org.w3c.dom.Element)tools.item(i);
        profile.setToolEnabled(tool.getAttribute("class"), "true".equals(tool.getAttribute("enabled")));
        if (tool.getElementsByTagName("option").getLength() > 0) {
          profile.setToolSettings(tool.getAttribute("class"), new org.jdom.input.DOMBuilder().build(tool));
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read the inspection profile " + file, e);
    }
  }

  /** The application profile of that name, once the project follows one; else the project's own. */
  @Override
  public InspectionProfileImpl getCurrentProfile() {
    String name = myApplicationProfileName;
    InspectionProfileImpl profile = name == null ? null : ApplicationInspectionProfileManagerBase.getInstanceBase().getProfile(name, false);
    return profile != null ? profile : super.getCurrentProfile();
  }

  public void useApplicationProfile(String name) {
    myApplicationProfileName = name;
  }

  public void fireProfileChanged() {
  }
}
