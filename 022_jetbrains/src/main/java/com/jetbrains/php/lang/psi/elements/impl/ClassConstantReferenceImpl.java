/*
 * Represents a reference to a class constant and resolves it by searching the referenced class and
 * then its ancestors. The name may come from an identifier or, failing that, from the `class`
 * keyword. Renaming swaps in the name node of a freshly built constant reference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassConstantReferenceImpl extends MemberReferenceImpl implements ClassConstantReference {
  public ClassConstantReferenceImpl(final ASTNode astNode) {
    super(astNode);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpClassConstantReference(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public String getName() {
    String name = super.getName();
    // A leading `$` is dropped, so `$FOO` becomes `FOO`. Null and empty names are returned
    // unchanged.
    if (name != null && name.length() > 0 && name.charAt(0) == '$') {
      name = name.substring(1);
    }
    return name;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    ASTNode result = super.getNameNode();
    // When there is no regular name node, the `class` keyword child serves as the name node, as in
    // `Foo::class`.
    return result != null ? result : getNode().findChildByType(PhpTokenTypes.kwCLASS);
  }

  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, final boolean localOnly) {
    // Searches breadth-first: the given class first, then its superclass and its implemented
    // interfaces level by level. The visited set stops inheritance cycles from looping forever.
    Queue<PhpClass> toGo = new LinkedList<PhpClass>();
    toGo.add(klass);

    Set<PhpClass> visited = new THashSet<PhpClass>();

    while (toGo.size() > 0) {
      klass = toGo.remove();
      visited.add(klass);

      // Search for constants
      for (Field field : klass.getOwnFields()) {
        if (field != null) {
          CharSequence name = field.getNameCS();
          // A field with a matching name that is not a constant is skipped, and the search goes
          // on.
          if (PhpLangUtil.equalsClassConstantNames(name, getNameCS())) {
            // Constant
            if (field.isConstant()) {
              // Returns the first matching constant found. A nearer class wins over its ancestors.
              return Collections.<PhpNamedElement>singleton(field);
            }
          }
        }
      }

      // With localOnly set, only the given class is searched.
      if (localOnly)
        break;

      // Super class
      PhpClass superClass = klass.getSuperClass();
      if (superClass != null && !visited.contains(superClass)) {
        toGo.add(superClass);
      }

      // Interfaces
      for (PhpClass phpInterface : klass.getImplementedInterfaces()) {
        if (!visited.contains(phpInterface)) {
          toGo.add(phpInterface);
        }
      }
    }

    // Reached when no class in the hierarchy declares the constant.
    return Collections.emptySet();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode node = getNameNode();
    // Nothing changes when the new name equals the current one.
    if (node != null && !getName().equals(newElementName)) {
      ConstantReference reference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      // Only the name node is replaced; the rest of the reference stays as it is.
      node.getTreeParent().replaceChild(node, reference.getNameNode());
    }
    return this;
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.CLASS_CONSTANT;
  }

}
