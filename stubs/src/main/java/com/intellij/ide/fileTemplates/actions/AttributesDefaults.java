// Stand-in for the IDE platform's AttributesDefaults: default file name and properties for a create-from-template dialog.
package com.intellij.ide.fileTemplates.actions;

public class AttributesDefaults {
  private final String myDefaultName;
  private boolean myFixedName;

  public AttributesDefaults(String defaultName) {
    myDefaultName = defaultName;
  }

  public AttributesDefaults withFixedName(boolean fixedName) {
    myFixedName = fixedName;
    return this;
  }
}
