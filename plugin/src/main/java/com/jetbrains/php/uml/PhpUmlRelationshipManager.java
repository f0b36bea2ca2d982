/*
 * Reports no relationships for PHP classes: the dependency lookup always returns null, and the
 * category list is an empty array.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.diagram.DiagramRelationshipManager;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nullable;

public class PhpUmlRelationshipManager implements DiagramRelationshipManager<PhpClass> {

  /**
   * A zero-length array, returned on every call.
   */
  private static final DiagramCategory[] CATEGORIES = new DiagramCategory[0];

  @Nullable
  public DiagramRelationshipInfo getDependencyInfo(PhpClass e1, PhpClass e2, final DiagramCategory category) {
    return null;
  }

  @Override
  public DiagramCategory[] getContentCategories() {
    return CATEGORIES;
  }
}
