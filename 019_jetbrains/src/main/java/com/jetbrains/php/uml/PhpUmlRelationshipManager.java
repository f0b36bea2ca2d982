/*
 * Reports no relationships: getDependencyInfo returns null for every pair and the category list is
 * empty, so this manager draws no dependency edges.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.diagram.DiagramRelationshipManager;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class PhpUmlRelationshipManager implements DiagramRelationshipManager<PsiElement> {
  /**
   * One empty array is shared by all calls.
   */
  private static final DiagramCategory[] CATEGORIES = {};

  @Override
  public @Nullable DiagramRelationshipInfo getDependencyInfo(PsiElement e1, PsiElement e2, DiagramCategory category) {
    return null;
  }

  @Override
  public DiagramCategory[] getContentCategories() {
    return CATEGORIES;
  }
}
