// Stand-in for the IDE platform's TypeHierarchyBrowserBase: the class/supertypes/subtypes hierarchy view.
package com.intellij.ide.hierarchy;

import com.intellij.ide.IdeBundle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * Base of the class, subtypes and supertypes views; isInterface answers false where the hierarchy
 * has no base element.
 */
public abstract class TypeHierarchyBrowserBase extends HierarchyBrowserBaseEx {
  public static final String TYPE_HIERARCHY_TYPE = IdeBundle.message("title.hierarchy.class");
  public static final String SUBTYPES_HIERARCHY_TYPE = IdeBundle.message("title.hierarchy.subtypes");
  public static final String SUPERTYPES_HIERARCHY_TYPE = IdeBundle.message("title.hierarchy.supertypes");

  protected TypeHierarchyBrowserBase(Project project, PsiElement element) {
    super(project, element);
  }

  protected abstract boolean isInterface(PsiElement psiElement);

  protected abstract boolean canBeDeleted(PsiElement psiElement);

  protected abstract String getQualifiedName(PsiElement psiElement);

  public boolean isInterface() {
    PsiElement element = getHierarchyBase();
    return element != null && isInterface(element);
  }

  public class BaseOnThisTypeAction extends BaseOnThisElementAction {
  }
}
