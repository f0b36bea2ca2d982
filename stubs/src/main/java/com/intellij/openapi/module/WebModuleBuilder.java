// Stand-in for the IDE platform's WebModuleBuilder: builds a web module with a name and a content root (the stand-in host
// makes no modules).
package com.intellij.openapi.module;

public class WebModuleBuilder<T> {
  private String myName;
  private String myContentEntryPath;

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getContentEntryPath() {
    return myContentEntryPath;
  }

  public void setContentEntryPath(String path) {
    myContentEntryPath = path;
  }

  /** Sets the new module up; nothing to do in the stand-in. */
  public void setupModule(Module module) {
  }
}
