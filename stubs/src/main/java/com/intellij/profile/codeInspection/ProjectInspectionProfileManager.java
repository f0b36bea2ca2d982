// Stand-in for the IDE platform's ProjectInspectionProfileManager: a project's profiles, which may follow an application profile.
// The project's own profile holds the registered local inspections, each on as registered unless the project's profile file
// (.idea/inspectionProfiles/Project_Default.xml, as the settings screen writes it) switches it on or off and sets its options;
// the project's other profiles there are read alike, each under its own name.
// A project service: the profile the project follows (its own, or an application profile by name) is kept in
// .idea/inspectionProfiles/profiles_settings.xml as the IDE keeps it (<settings> with the options PROJECT_PROFILE and USE_PROJECT_PROFILE).
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.ex.ApplicationInspectionProfileManagerBase;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

@State(name = "InspectionProjectProfileManager", storages = @Storage("inspectionProfiles/profiles_settings.xml"))
public class ProjectInspectionProfileManager extends InspectionProjectProfileManager implements PersistentStateComponent<Element> {
  /** The profile the settings name (PROJECT_PROFILE), and whether it is the project's own (else the application's of that name). */
  private volatile String myProfileName;
  private volatile boolean myUseProjectProfile = true;

  public static ProjectInspectionProfileManager getInstance(Project project) {
    return com.intellij.openapi.components.ServiceManager.getService(project, ProjectInspectionProfileManager.class);
  }

  @Override
  public Element getState() {
    if (myProfileName == null && myUseProjectProfile) return null;
    Element settings = new Element("settings");
    if (myProfileName != null) settings.addContent(new Element("option").setAttribute("name", "PROJECT_PROFILE").setAttribute("value", myProfileName));
    if (!myUseProjectProfile) settings.addContent(new Element("option").setAttribute("name", "USE_PROJECT_PROFILE").setAttribute("value", "false"));
    return new Element("component").addContent(settings.addContent(new Element("version").setAttribute("value", "1.0")));
  }

  @Override
  public void loadState(@NotNull Element state) {
    Element settings = state.getChild("settings");
    for (Object child : settings == null ? java.util.List.of() : settings.getChildren("option")) {
      Element option = (Element)child;
      if ("PROJECT_PROFILE".equals(option.getAttributeValue("name"))) myProfileName = option.getAttributeValue("value");
      if ("USE_PROJECT_PROFILE".equals(option.getAttributeValue("name"))) myUseProjectProfile = !"false".equals(option.getAttributeValue("value"));
    }
    if (myProfileName != null) setRootProfile(myProfileName);
  }

  private ProjectInspectionProfileManager(Project project) {
    java.nio.file.Path file = project == null || project.getBasePath() == null ? null
                              : java.nio.file.Path.of(project.getBasePath(), ".idea", "inspectionProfiles", "Project_Default.xml");
    fill(super.getCurrentProfile(), file == null || !java.nio.file.Files.isRegularFile(file) ? null : file.toUri().toString(), project);
    // The project's other profiles, each under the name its file gives; the one profiles_settings.xml names is current (loadState).
    java.io.File[] others = file == null ? null : file.getParent().toFile().listFiles((dir, name) -> name.endsWith(".xml") &&
      !name.equals("Project_Default.xml") && !name.equals("profiles_settings.xml"));
    for (java.io.File other : others == null ? new java.io.File[0] : others) addProfile(read(other.toURI().toString(), project));
  }

  /** The profile a profile file (its URI) holds, under the name it gives (myName), filled as {@link #fill} fills one. */
  public static InspectionProfileImpl read(String file, Project project) {
    String name = null;
    try {
      org.w3c.dom.NodeList options = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("option");
      for (int i = 0; i < options.getLength(); i++) {
        org.w3c.dom.Element option = (org.w3c.dom.Element)options.item(i);
        if (option.getParentNode().getNodeName().equals("profile") && option.getAttribute("name").equals("myName")) name = option.getAttribute("value");
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read the inspection profile " + file, e);
    }
    InspectionProfileImpl profile = new InspectionProfileImpl(name);
    fill(profile, file, project);
    return profile;
  }

  /** Puts the registered local inspections into the profile, each on as registered unless the profile file (its URI; null: none)
   * switches it on or off and sets its options, their path macros expanded as for the project's (null: the application's) settings. */
  public static void fill(InspectionProfileImpl profile, String file, Project project) {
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
          org.jdom.Element settings = new org.jdom.input.DOMBuilder().build(tool);
          com.intellij.openapi.components.impl.stores.ComponentStore.expandMacros(settings, project);
          profile.setToolSettings(tool.getAttribute("class"), settings);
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
    String name = myUseProjectProfile ? null : myProfileName;
    InspectionProfileImpl profile = name == null ? null : ApplicationInspectionProfileManagerBase.getInstanceBase().getProfile(name, false);
    return profile != null ? profile : super.getCurrentProfile();
  }

  public void useApplicationProfile(String name) {
    myProfileName = name;
    myUseProjectProfile = false;
  }

  public void fireProfileChanged() {
  }
}
