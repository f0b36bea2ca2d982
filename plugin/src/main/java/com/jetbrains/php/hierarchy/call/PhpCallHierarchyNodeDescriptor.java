package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the PHP call hierarchy: the function that calls (or is called), how many calls it
 * stands for and the references that make them.
 */
public class PhpCallHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  private final boolean myNavigateToReference;
  private final List<PsiReference> myReferences = new ArrayList<>();
  private int myUsageCount = 1;

  public PhpCallHierarchyNodeDescriptor(Project project, HierarchyNodeDescriptor parentDescriptor, PsiElement element,
                                        boolean isBase, boolean navigateToReference) {
    super(project, parentDescriptor, element, isBase);
    myNavigateToReference = navigateToReference;
  }

  /** The function that holds the element (the element itself when it is one), or null outside any function. */
  public static PhpPsiElement getEnclosingElement(PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, Function.class, false);
  }

  public final PhpPsiElement getEnclosingElement() {
    return getEnclosingElement(getPsiElement());
  }

  public final PsiElement getTargetElement() {
    return getPsiElement();
  }

  public void incrementUsageCount() {
    myUsageCount++;
  }

  public int getUsageCount() {
    return myUsageCount;
  }

  public void addReference(PsiReference reference) {
    myReferences.add(reference);
  }

  public List<PsiReference> getReferences() {
    return myReferences;
  }

  public boolean isNavigateToReference() {
    return myNavigateToReference;
  }
}
