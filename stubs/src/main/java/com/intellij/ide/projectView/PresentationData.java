// Stand-in for the IDE platform's PresentationData: the icon, text fragments and tooltip of a tree node.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.PresentableNodeDescriptor;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class PresentationData {
  private final List<PresentableNodeDescriptor.ColoredFragment> myFragments = new ArrayList<>();
  private Icon myIcon;
  private Icon myClosedIcon;
  private String myTooltip;
  private boolean myChanged;

  public void setChanged(boolean changed) {
    myChanged = changed;
  }

  public void setIcons(Icon icon) {
    myIcon = icon;
  }

  public void setClosedIcon(Icon icon) {
    myClosedIcon = icon;
  }

  public void addText(PresentableNodeDescriptor.ColoredFragment fragment) {
    myFragments.add(fragment);
  }

  public void addText(String text, SimpleTextAttributes attributes) {
    myFragments.add(new PresentableNodeDescriptor.ColoredFragment(text, null, attributes));
  }

  public void setTooltip(String tooltip) {
    myTooltip = tooltip;
  }

  public List<PresentableNodeDescriptor.ColoredFragment> getColoredText() {
    return myFragments;
  }

  public String getTooltip() {
    return myTooltip;
  }
}
