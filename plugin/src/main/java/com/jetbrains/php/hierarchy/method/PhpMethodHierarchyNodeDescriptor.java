/*
 * Describes one class node in a PHP method hierarchy tree. It looks up the hierarchy's base method
 * in that class and builds the node's icon and label. For the root node the icon is the class icon
 * overlaid with a base marker, and it can be preceded by a state icon showing whether the class
 * defines the method, inherits a concrete one, or should define it. The label is the class name
 * followed by its file name. The tree structure supplies the base method and the superclass check,
 * can be replaced through setTreeStructure, and must be set before update runs.
 */
package com.jetbrains.php.hierarchy.method;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.RowIcon;
import com.intellij.usageView.UsageTreeColors;
import com.intellij.usageView.UsageTreeColorsScheme;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import javax.swing.Icon;
import java.awt.Font;

import org.jetbrains.annotations.Nullable;

public class PhpMethodHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  private Icon myRawIcon;
  private Icon myStateIcon;
  private PhpMethodHierarchyTreeStructure myTreeStructure;

  public PhpMethodHierarchyNodeDescriptor(Project project,
                                          HierarchyNodeDescriptor parentDescriptor,
                                          PhpClass aClass,
                                          boolean isBase,
                                          final PhpMethodHierarchyTreeStructure treeStructure
  ) {
    super(project, parentDescriptor, aClass, isBase);
    myTreeStructure = treeStructure;
  }

  public final void setTreeStructure(final PhpMethodHierarchyTreeStructure treeStructure) {
    myTreeStructure = treeStructure;
  }

  /**
   * checkBases is passed through unchanged; calculateState first calls with false for the class's
   * own method, then with true when looking for an inherited one.
   */
  private Method getMethod(final PhpClass aClass, final boolean checkBases) {
    return PhpHierarchyUtils.findBaseMethodInClass(myTreeStructure.getBaseMethod(), aClass, checkBases);
  }

  public final PhpClass getPhpClass() {
    return (PhpClass)getPsiElement();
  }

  /**
   * Yields the class's own method when there is one, otherwise the class itself, and null when the
   * class is missing or invalid.
   */
  public final PsiElement getTargetElement() {
    final PhpClass aClass = getPhpClass();
    if (aClass == null || !aClass.isValid()) {
      return null;
    }
    Method method = getMethod(aClass, false);
    if (method != null) {
      return method;
    } else {
      return aClass;
    }
  }

  @Override
  public final boolean update() {
    // flags starts at 1 and gains 0x2 when read-only nodes are marked; the combined value is
    // passed to the class's getIcon.
    int flags = 1;
    if (isMarkReadOnly()) flags |= 0x2; // Iconable.ICON_FLAG_READ_STATUS
    final boolean changes = super.update();
    final PhpClass jsClass = getPhpClass();
    // When the element is gone, the invalid prefix is added only once, guarded by startsWith, and
    // the node reports a change without rebuilding its icon or text.
    if (jsClass == null) {
      String invalidPrefix = IdeBundle.message("node.hierarchy.invalid");
      if (!myHighlightedText.getText().startsWith(invalidPrefix)) {
        myHighlightedText.getBeginning().addText(invalidPrefix, HierarchyNodeDescriptor.getInvalidPrefixAttributes());
      }
      return true;
    }

    final Icon newRawIcon = jsClass.getIcon(flags);
    final Icon newStateIcon = calculateState(jsClass);
    // Because changed is fixed at true, update reports a change on every call with a class
    // present, whatever the text comparison below finds.
    final boolean changed = true;

    myRawIcon = newRawIcon;
    myStateIcon = newStateIcon;

    Icon newIcon = myRawIcon;
    // For the root node, the base marker is layered over the class icon and shifted left by half
    // of its own width.
    if (myIsBase) {
      LayeredIcon icon = new LayeredIcon(2);
      icon.setIcon(newIcon, 0);
      icon.setIcon(AllIcons.Hierarchy.Base, 1, -AllIcons.Hierarchy.Base.getIconWidth() / 2, 0);
      newIcon = icon;
    }
    // A state icon, when present, is placed in a row before the class icon, which may already
    // carry the base marker.
    if (myStateIcon != null) {
      RowIcon icon = new RowIcon(2);
      icon.setIcon(myStateIcon, 0);
      icon.setIcon(newIcon, 1);
      newIcon = icon;
    }

    setIcon(newIcon);

    // The text is rebuilt from scratch on every call; the old value is kept only for the equality
    // check at the end.
    final CompositeAppearance oldText = myHighlightedText;
    myHighlightedText = new CompositeAppearance();

    TextAttributes classNameAttributes = null;
    // myColor, when set, colors the class name in a plain font; otherwise the name gets default
    // attributes.
    if (myColor != null) {
      classNameAttributes = new TextAttributes(myColor, null, null, null, Font.PLAIN);
    }
    myHighlightedText.getEnding().addText(jsClass.getName(), classNameAttributes);
    String fileName = PhpHierarchyUtils.getFileNameContainingElement(jsClass);

    // The file name is shown in parentheses, in the color the usage tree scheme gives to usage
    // counts.
    myHighlightedText.getEnding().addText(
      " (" + fileName + ")",
      UsageTreeColorsScheme.getInstance().getScheme().getAttributes(UsageTreeColors.NUMBER_OF_USAGES));

    myName = myHighlightedText.getText();
    if (!Comparing.equal(myHighlightedText, oldText)) {
      return true;
    }

    return changed;
  }

  @Nullable
  private Icon calculateState(PhpClass jsClass) {
    // Interfaces get no state icon, and neither does a class whose own method is abstract.
    if (jsClass.isInterface()) {
      return null;
    }

    final Method method = getMethod(jsClass, false);
    if (method != null) {
      if (method.isAbstract()) {
        return null;
      } else {
        return AllIcons.Hierarchy.MethodDefined;
      }
    }

    // A superclass of the base class that lacks its own method is marked as not defining it,
    // without searching further up the hierarchy.
    if (myTreeStructure.isSuperClassForBaseClass(jsClass)) {
      return AllIcons.Hierarchy.MethodNotDefined;
    }

    // Otherwise an inherited concrete method gives MethodNotDefined, while no method or only an
    // abstract one gives ShouldDefineMethod.
    boolean hasBaseImplementation;
    {
      Method baseClassMethod = getMethod(jsClass, true);
      hasBaseImplementation = baseClassMethod != null && !baseClassMethod.getModifier().isAbstract();
    }
    return hasBaseImplementation ? AllIcons.Hierarchy.MethodNotDefined : AllIcons.Hierarchy.ShouldDefineMethod;
  }
}
