/*
 * Models a PHP method reference in the PSI tree and reports its name token, its arguments, its
 * class operand and the methods it resolves to. Resolution first uses the inherited
 * member-reference logic. Local resolution falls back to the traits of the enclosing class when
 * that logic finds nothing and the reference sits directly inside a trait use rule. Global
 * resolution goes straight to those traits when such a rule gives no explicit class reference.
 * Both paths ask resolveMember of each trait, with localOnly choosing between methods declared in
 * the class and inherited ones.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodReferenceImpl extends MemberReferenceImpl implements MethodReference {

  /**
   * Keywords are accepted beside plain identifiers because PHP allows method names that are
   * keywords, such as a method called list.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  public MethodReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpMethodReference(this);
  }

  @Override
  public ParameterList getParameterList() {
    return PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    // Only direct children are searched, and the first matching token wins; null when none is
    // present.
    return this.getNode().findChildByType(NAME_TOKENS);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    final ParameterList list = getParameterList();

    // A reference without a ParameterList child yields an empty array rather than null, so callers
    // can iterate without a check.
    PsiElement[] elements = list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
    return elements;
  }

  @Nullable
  @Override
  public PhpExpression getClassReference() {
    final PhpExpression reference = super.getClassReference();
    if (reference != null) {
      return reference;
    }

    // inside a trait use rule the class is taken from the single used trait
    final PhpTraitUseRule rule = PhpPsiUtil.getParentByCondition(this, true, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF);
    if (rule != null) {
      PhpUse[] declarations = ((PhpUseList) rule.getParent()).getDeclarations();
      // With zero or several traits in the use list the class is ambiguous, so no class reference
      // is returned.
      if (declarations.length == 1) {
        return declarations[0].getTargetReference();
      }
    }

    return null;
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveLocal() {
    Collection<? extends PhpNamedElement> result = super.resolveLocal();
    // A non-empty inherited result wins; the trait lookup runs only when that finds nothing.
    if(!result.isEmpty()) {
        return result;
    }

    return resolveTraitUseRule(true);
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    var targets = resolveLocal();
    // Targets are split with the FunctionReferenceImpl helpers so that a method calling itself
    // does not feed its own type back in; the type from the recursive targets is then extended
    // with the type of the others.
    var targetsWithNonRecursiveCalls = FunctionReferenceImpl.getNonRecursiveTargets(this, targets);

    var res = FunctionReferenceImpl.getTypeFromRecursiveTargets(targets, targetsWithNonRecursiveCalls);
    final PhpType type = res.add(getType(targetsWithNonRecursiveCalls));
    return type;
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // A rule member without a class prefix, such as foo in "foo as bar", names no trait, so every
    // trait used by the enclosing class is searched.
    if (getParent() instanceof PhpTraitUseRule && !(getFirstPsiChild() instanceof ClassReference)) {
      return resolveTraitUseRule(false);
    }
    else {
      Collection collection = super.resolveGlobal(incompleteCode);

      return collection;
    }
  }

  @NotNull
  private Collection<? extends PhpNamedElement> resolveTraitUseRule(boolean localOnly) {
    if (!(getParent() instanceof PhpTraitUseRule)) {
      List list = Collections.emptyList();

      return list;
    }
    else {
      // The set drops a method reached through several traits while keeping trait order; outside a
      // class the result stays empty.
      Collection<PhpNamedElement> res = new LinkedHashSet<>();
      PhpClass containingClass = PhpPsiUtil.getParentByCondition(this, true, PhpClass.INSTANCEOF);
      if (containingClass != null) {
        for (PhpClass trait : containingClass.getTraits()) {
          res.addAll(resolveMember(trait, localOnly));
        }
      }

      return res;
    }
  }

  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    if (localOnly) {
      // Only methods declared in klass itself count here, so inherited ones give an empty set.
      Method method = klass.findOwnMethodByName(this.getName());
      return method != null ? Collections.singleton(method) : Collections.emptySet();
    }
    else {
      Method methodByName = klass.findMethodByName(this.getName());
      if (methodByName != null) {
        PhpClass containingClass = methodByName.getContainingClass();
        // An inherited match is dropped when PhpLangUtil.isObject reports its declaring class,
        // leaving the result empty.
        if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
          return Collections.singleton(methodByName);
        }
      }

      return Collections.emptySet();
    }
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (element instanceof PhpTraitUseRule) {
      List<? extends PsiElement> methods = ((PhpTraitUseRule) element).getMethods();

      // The rule counts as a target when any element from multiResolve(false) is among the methods
      // the rule lists.
      return Arrays.stream(multiResolve(false))
        .map(ResolveResult::getElement)
        .anyMatch(methods::contains);
    }

    return super.isReferenceTo(element);
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.METHOD;
  }
}
