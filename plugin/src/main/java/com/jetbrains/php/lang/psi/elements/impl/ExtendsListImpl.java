/*
 * PSI node for an extends list, exposing its class reference children and the first of them.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ExtendsListImpl extends PhpPsiElementImpl implements ExtendsList {
  public ExtendsListImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public List<ClassReference> getReferenceElements() {
    // Only direct children that are class references are returned.
    return PhpPsiUtil.getChildren(this, ClassReference.INSTANCEOF);
  }

  @Nullable
  @Override
  public ClassReference getReferenceElement() {
    List<ClassReference> classReferences = getReferenceElements();
    // Yields the first reference, or null when the list has none.
    return ContainerUtil.getFirstItem(classReferences);
  }
}
