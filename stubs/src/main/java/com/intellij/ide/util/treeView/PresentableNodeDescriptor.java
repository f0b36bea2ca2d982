// Stand-in for the IDE platform's PresentableNodeDescriptor: a tree node that fills a PresentationData.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;

/**
 * update() always returns true and keeps no presentation; getPresentation fills a new one per
 * call, unlike the platform's, which caches it.
 */
public abstract class PresentableNodeDescriptor<E> extends NodeDescriptor<E> {
  public static class ColoredFragment {
    private final String myText;
    private final String myToolTip;
    private final SimpleTextAttributes myAttributes;

    public ColoredFragment(String text, String toolTip, SimpleTextAttributes attributes) {
      myText = text;
      myToolTip = toolTip;
      myAttributes = attributes;
    }

    public String getText() {
      return myText;
    }

    public SimpleTextAttributes getAttributes() {
      return myAttributes;
    }
  }

  protected PresentableNodeDescriptor(Project project, NodeDescriptor parentDescriptor) {
    super(project, parentDescriptor);
  }

  protected abstract void update(PresentationData presentation);

  @Override
  public boolean update() {
    update(new PresentationData());
    return true;
  }

  public abstract PresentableNodeDescriptor getChildToHighlightAt(int index);

  public PresentationData getPresentation() {
    PresentationData data = new PresentationData();
    update(data);
    return data;
  }

  protected java.awt.Color getColor() {
    return null;
  }
}
