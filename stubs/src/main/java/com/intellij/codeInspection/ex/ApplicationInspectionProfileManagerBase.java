// Stand-in for the IDE platform's ApplicationInspectionProfileManagerBase: the application's named inspection profiles.
package com.intellij.codeInspection.ex;

import com.intellij.profile.codeInspection.InspectionProfileManager;

public class ApplicationInspectionProfileManagerBase extends InspectionProfileManager {
  private static final ApplicationInspectionProfileManagerBase INSTANCE = new ApplicationInspectionProfileManagerBase();

  /** With the profiles that plug-ins bundle (bundledInspectionProfile): each file's profile under the name it gives. */
  private ApplicationInspectionProfileManagerBase() {
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(getClass().getClassLoader(), "bundledInspectionProfile")) {
      String file = getClass().getResource(entry.getAttribute("path")).toString();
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
      com.intellij.profile.codeInspection.ProjectInspectionProfileManager.fill(profile, file);
      addProfile(profile);
    }
  }

  public static ApplicationInspectionProfileManagerBase getInstanceBase() {
    return INSTANCE;
  }
}
