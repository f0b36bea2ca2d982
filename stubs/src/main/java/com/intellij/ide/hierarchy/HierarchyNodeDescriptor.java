// Stand-in for the IDE platform's HierarchyNodeDescriptor: a node of a hierarchy view holding one PSI element.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;
import java.awt.Color;

/**
 * Holds its element and caller-set fields; computes no text, color or icon.
 */
public abstract class HierarchyNodeDescriptor extends NodeDescriptor<PsiElement> {
  private final PsiElement myElement;
  protected final boolean myIsBase;
  private Object[] myCachedChildren;
  protected CompositeAppearance myHighlightedText = new CompositeAppearance();
  protected Color myColor;
  protected String myName;
  private Icon myIcon;

  protected HierarchyNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor, PsiElement element, boolean isBase) {
    super(project, parentDescriptor);
    myElement = element;
    myIsBase = isBase;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  public boolean isBase() {
    return myIsBase;
  }

  public boolean isValid() {
    return myElement != null && myElement.isValid();
  }

  /**
   * Always false without recomputing, where the platform's update refreshes the node and reports a
   * change.
   */
  @Override
  public boolean update() {
    return false;
  }

  protected boolean isMarkReadOnly() {
    return false;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public static TextAttributes getInvalidPrefixAttributes() {
    return new TextAttributes();
  }

  public Object[] getCachedChildren() {
    return myCachedChildren;
  }

  public void setCachedChildren(Object[] cachedChildren) {
    myCachedChildren = cachedChildren;
  }
}
