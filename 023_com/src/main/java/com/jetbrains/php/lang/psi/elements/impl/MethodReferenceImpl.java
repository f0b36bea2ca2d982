/*
 * Models a PHP method reference in the parse tree and resolves it to method declarations. Both
 * resolveLocal and resolveGlobal first use the inherited member-reference lookup. Only when that
 * finds nothing and the reference sits directly inside a trait-use rule do they resolve the traits
 * named in the enclosing use list and search each resulting class with resolveMember.
 * resolveMember has a local mode that sees only the class's own methods and a global mode that
 * also sees inherited ones.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference {
  /**
   * Token types accepted as the method name: any keyword or a plain identifier, so a method whose
   * name is spelled like a keyword still yields a name node.
   */
  private static final TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  public MethodReferenceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpMethodReference(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public ParameterList getParameterList() {
    return PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Nullable
  public ASTNode getNameNode() {
    // Returns the first child whose type is in NN, or null when there is none.
    return getNode().findChildByType(NN);
  }

  @NotNull
  public PsiElement[] getParameters() {
    final ParameterList list = getParameterList();
    // Callers always get an array, empty when there is no parameter list.
    return list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
  }

  @Nullable
  public PhpExpression getClassReference() {
    PhpExpression ownReference = super.getClassReference();
    // An explicit qualifier wins; only a reference without one falls back to a trait named by an
    // enclosing trait-use rule.
    if (ownReference != null) {
      return ownReference;
    } else {
      PhpTraitUseRule rule = PhpPsiUtil
        .getParentByCondition(this, true, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF);
      if (rule != null) {
        PhpUse[] declarations = ((PhpUseList) rule.getParent()).getDeclarations();
        // Only a use list naming exactly one trait gives an unambiguous class; with two or more,
        // as in `use A, B { foo as bar; }`, this returns null.
        if (declarations.length == 1) {
          return declarations[0].getTargetReference();
        }
      }
    }
    return null;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    Collection<? extends PhpNamedElement> result = super.resolveLocal();
    if (!result.isEmpty()) {
      return result;
    } else {
      // The local fallback resolves trait references locally and looks only at each trait's own
      // methods.
      return resolveTraitUseRule(false, true);
    }

  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    Collection<? extends PhpNamedElement> results = super.resolveGlobal(incompleteCode);
    if (!results.isEmpty()) {
      return results;
    } else {
      // The global fallback resolves trait references globally and also accepts inherited methods.
      return resolveTraitUseRule(incompleteCode, false);
    }
  }

  @NotNull
  private Collection<? extends PhpNamedElement> resolveTraitUseRule(boolean incompleteCode, boolean localOnly) {
    PsiElement parent = getParent();
    // Unlike getClassReference, only the direct parent is checked here.
    if (parent instanceof PhpTraitUseRule) {
      PhpUseList useList = (PhpUseList)parent.getParent();
      for (PhpUse use : useList.getDeclarations()) {
        PhpReference targetReference = use.getTargetReference();
        if (targetReference != null) {
          Collection<? extends PhpNamedElement> traitClasses = localOnly ? targetReference.resolveLocal()
                                                                         : targetReference.resolveGlobal(incompleteCode);
          // The first trait class with a match wins, in the order the use list declares them;
          // later traits are not searched.
          for (PhpNamedElement traitClass : traitClasses) {
            if (traitClass instanceof PhpClass) {
              Set<PhpNamedElement> element = resolveMember(((PhpClass)traitClass), localOnly);
              if (!element.isEmpty()) {
                return element;
              }
            }
          }
        }
      }
    }
    // Empty when the reference is not in a trait-use rule or no trait has the method.
    return Collections.emptyList();
  }

  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    if (localOnly) {
      // The local path looks only at the class's own methods; a missing own method gives an empty set.
      Method ownMethod = klass.findOwnMethodByName(this.getNameCS());
      if (ownMethod != null) {
        return Collections.singleton(ownMethod);
      }
      return Collections.emptySet();
    }
    else {
      // The global path includes inherited methods, but drops a match whose declaring class is
      // missing or is one for which PhpLangUtil.isObject returns true.
      Method element = klass.findMethodByName(this.getNameCS());
      if (element != null) {
        PhpClass methodClass = element.getContainingClass();
        if (methodClass != null && !PhpLangUtil.isObject(methodClass)) {
          return Collections.singleton(element);
        }
      }
      return Collections.emptySet();
    }
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    // Selects the method kind of type signature for the inherited reference code.
    return PhpTypeSignatureKey.METHOD;
  }
}
