/*
 * PSI element for a reference to a class constant. Its name is taken from the first keyword or
 * identifier child, with one leading '$' dropped. resolveMember searches for the constant
 * breadth-first: it checks the class's own fields, then queues the superclass and implemented
 * interfaces, and returns the first match it finds. Its type signature key marks it as a class
 * constant.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassConstantReferenceImpl extends MemberReferenceImpl implements ClassConstantReference {
  /**
   * Keywords are accepted alongside IDENTIFIER, so getNameNode still finds the name when it was
   * lexed as a keyword token.
   */
  private static final TokenSet NAME_TOKENS =
    TokenSet.orSet(PhpTokenTypes.tsKEYWORDS,
                   TokenSet.create(PhpTokenTypes.IDENTIFIER));

  public ClassConstantReferenceImpl(ASTNode node) {
    super(node);
  }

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
    // Drops exactly one leading '$', so "$X" becomes "X". A null name, an empty name, or a name
    // without '$' is returned unchanged.
    return (name != null && name.length() > 0 && name.charAt(0) == '$') ? name.substring(1) : name;
  }

  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NAME_TOKENS);
  }

  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    // This is a FIFO queue, so the starting class is searched first, then its direct superclass
    // and interfaces, then theirs, level by level. The nearest declaration wins.
    Queue<PhpClass> toGo = new ArrayDeque<PhpClass>();
    toGo.add(klass);

    // This holds the classes already removed and searched. A class already in it is not queued
    // again, which stops the loop on a cyclic hierarchy.
    Set<PhpClass> visited = new THashSet<PhpClass>();

    while (toGo.size() > 0) {
      klass = toGo.remove();
      visited.add(klass);

      // Only fields declared in this class itself are searched here; inherited ones are reached
      // through the queue.
      Field field = klass.findOwnFieldByName(getNameCS(), true);
      if (field != null) {
        return Collections.<PhpNamedElement>singleton(field);
      }

      // With localOnly set, only the starting class is searched.
      if (localOnly) {
        break;
      }

      PhpClass superClass = klass.getSuperClass();
      if (superClass != null && !visited.contains(superClass)) {
        toGo.add(superClass);
      }

      for (PhpClass phpInterface : klass.getImplementedInterfaces()) {
        if (!visited.contains(phpInterface)) {
          toGo.add(phpInterface);
        }
      }
    }

    // Empty when no class in the hierarchy declares the name.
    return Collections.emptySet();
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.CLASS_CONSTANT;
  }
}
