// Stand-in for the IDE platform's VagrantBasedCredentialsHolder: the folder and machine of a
// Vagrant box.
package com.intellij.remote;

import org.jdom.Element;

import java.util.Objects;

public class VagrantBasedCredentialsHolder {
  /**
   * In this stub only load sets these two fields, unlike the platform's class, which can also be
   * built with a folder and machine name.
   */
  private String myVagrantFolder;
  private String myMachineName;

  public String getVagrantFolder() {
    return myVagrantFolder;
  }

  public String getMachineName() {
    return myMachineName;
  }

  public void save(Element element) {
    if (myVagrantFolder != null) element.setAttribute("VAGRANT_FOLDER", myVagrantFolder);
    if (myMachineName != null) element.setAttribute("MACHINE_NAME", myMachineName);
  }

  public void load(Element element) {
    myVagrantFolder = element.getAttributeValue("VAGRANT_FOLDER");
    myMachineName = element.getAttributeValue("MACHINE_NAME");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VagrantBasedCredentialsHolder && Objects.equals(myVagrantFolder, ((VagrantBasedCredentialsHolder)o).myVagrantFolder) &&
           Objects.equals(myMachineName, ((VagrantBasedCredentialsHolder)o).myMachineName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myVagrantFolder, myMachineName);
  }
}
