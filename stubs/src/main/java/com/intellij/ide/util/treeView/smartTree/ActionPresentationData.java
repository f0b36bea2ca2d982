// Stand-in for the IDE platform's smart-tree ActionPresentationData: a plain holder of a toggle's text, description and icon.
package com.intellij.ide.util.treeView.smartTree;

import javax.swing.Icon;

public class ActionPresentationData implements ActionPresentation {
  private final String myText;
  private final String myDescription;
  private final Icon myIcon;

  public ActionPresentationData(String text, String description, Icon icon) {
    myText = text;
    myDescription = description;
    myIcon = icon;
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon;
  }
}
