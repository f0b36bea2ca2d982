// Stand-in for the IDE platform's RemoteSdkPropertiesHolder: the interpreter path, helpers path,
// roots and path mappings of a remote SDK, saved as attributes and children.
package com.intellij.remote;

import com.intellij.util.PathMappingSettings;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RemoteSdkPropertiesHolder implements RemoteSdkProperties {
  private final String myHelpersDefaultDirName;
  private String myInterpreterPath;
  private String myHelpersPath;
  private boolean myHelpersVersionChecked;
  private String mySdkId;
  private boolean myValid = true;
  private boolean myRunAsRootViaSudo;
  private boolean myInitialized;
  private List<String> myRemoteRoots = new ArrayList<>();
  private PathMappingSettings myPathMappings = new PathMappingSettings();

  public RemoteSdkPropertiesHolder(String helpersDefaultDirName) {
    myHelpersDefaultDirName = helpersDefaultDirName;
  }

  @Override public String getInterpreterPath() { return myInterpreterPath; }
  @Override public void setInterpreterPath(String interpreterPath) { myInterpreterPath = interpreterPath; }
  @Override public String getHelpersPath() { return myHelpersPath; }
  @Override public void setHelpersPath(String helpersPath) { myHelpersPath = helpersPath; }
  @Override public String getDefaultHelpersName() { return myHelpersDefaultDirName; }
  @Override public PathMappingSettings getPathMappings() { return myPathMappings; }

  @Override
  public void setPathMappings(PathMappingSettings pathMappings) {
    myPathMappings = pathMappings == null ? new PathMappingSettings() : pathMappings;
  }

  @Override public boolean isHelpersVersionChecked() { return myHelpersVersionChecked; }
  @Override public void setHelpersVersionChecked(boolean checked) { myHelpersVersionChecked = checked; }
  @Override public void setSdkId(String sdkId) { mySdkId = sdkId; }
  @Override public String getSdkId() { return mySdkId; }
  @Override public boolean isValid() { return myValid; }
  @Override public void setValid(boolean valid) { myValid = valid; }
  @Override public boolean isRunAsRootViaSudo() { return myRunAsRootViaSudo; }
  @Override public void setRunAsRootViaSudo(boolean runAsRootViaSudo) { myRunAsRootViaSudo = runAsRootViaSudo; }
  @Override public void addRemoteRoot(String remoteRoot) { myRemoteRoots.add(remoteRoot); }
  @Override public void clearRemoteRoots() { myRemoteRoots.clear(); }
  @Override public List<String> getRemoteRoots() { return myRemoteRoots; }
  @Override public void setRemoteRoots(List<String> remoteRoots) { myRemoteRoots = new ArrayList<>(remoteRoots); }
  @Override public boolean isInitialized() { return myInitialized; }
  @Override public void setInitialized(boolean initialized) { myInitialized = initialized; }

  public void copyTo(RemoteSdkProperties copy) {
    copy.setInterpreterPath(myInterpreterPath);
    copy.setHelpersPath(myHelpersPath);
    copy.setHelpersVersionChecked(myHelpersVersionChecked);
    copy.setValid(myValid);
    copy.setRunAsRootViaSudo(myRunAsRootViaSudo);
    copy.setRemoteRoots(myRemoteRoots);
    copy.setPathMappings(new PathMappingSettings(myPathMappings.getPathMappings()));
  }

  /**
   * This stub neither writes nor reads the initialized flag, so the flag does not survive a save
   * and load, unlike the platform's holder, which stores it as an attribute.
   */
  public void save(Element element) {
    if (myInterpreterPath != null) element.setAttribute("INTERPRETER_PATH", myInterpreterPath);
    if (myHelpersPath != null) element.setAttribute("HELPERS_PATH", myHelpersPath);
    element.setAttribute("VALID", String.valueOf(myValid));
    element.setAttribute("RUN_AS_ROOT_VIA_SUDO", String.valueOf(myRunAsRootViaSudo));
    for (String root : myRemoteRoots) {
      element.addContent(new Element("remote-root").setText(root));
    }
    for (PathMappingSettings.PathMapping mapping : myPathMappings.getPathMappings()) {
      element.addContent(new Element("mapping").setAttribute("local-root", mapping.getLocalRoot())
                           .setAttribute("remote-root", mapping.getRemoteRoot()));
    }
  }

  public void load(Element element) {
    String path = element.getAttributeValue("INTERPRETER_PATH");
    if (path != null) myInterpreterPath = path;
    myHelpersPath = element.getAttributeValue("HELPERS_PATH");
    myValid = !"false".equals(element.getAttributeValue("VALID"));
    myRunAsRootViaSudo = "true".equals(element.getAttributeValue("RUN_AS_ROOT_VIA_SUDO"));
    myRemoteRoots.clear();
    for (Object root : element.getChildren("remote-root")) {
      myRemoteRoots.add(((Element)root).getText());
    }
    myPathMappings = new PathMappingSettings();
    for (Object m : element.getChildren("mapping")) {
      Element mapping = (Element)m;
      myPathMappings.addMapping(mapping.getAttributeValue("local-root"), mapping.getAttributeValue("remote-root"));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RemoteSdkPropertiesHolder)) return false;
    RemoteSdkPropertiesHolder h = (RemoteSdkPropertiesHolder)o;
    return myValid == h.myValid && myRunAsRootViaSudo == h.myRunAsRootViaSudo &&
           Objects.equals(myInterpreterPath, h.myInterpreterPath) && Objects.equals(myHelpersPath, h.myHelpersPath) &&
           Objects.equals(myRemoteRoots, h.myRemoteRoots) && Objects.equals(myPathMappings.getPathMappings(), h.myPathMappings.getPathMappings());
  }

  @Override
  public int hashCode() {
    return Objects.hash(myInterpreterPath, myHelpersPath, myValid, myRunAsRootViaSudo, myRemoteRoots);
  }
}
