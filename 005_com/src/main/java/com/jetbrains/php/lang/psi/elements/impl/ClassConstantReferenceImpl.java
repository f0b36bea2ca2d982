/*
 * Models a class constant access such as Foo::BAR and turns it into a name, a type and resolved
 * members. Resolution checks enum cases first when the target class is an enum, then falls back to
 * the shared field lookup, passing in a reachability value taken from the version-availability
 * inspection. The local type is string for '::class' and otherwise comes from the parent
 * implementation.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassConstantReferenceImpl extends MemberReferenceImpl implements ClassConstantReference {

  /**
   * Keyword tokens count as names as well as identifiers, so a constant spelled like a keyword
   * still has a name node.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  public ClassConstantReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean hasNullSafeDereference() {
    PhpExpression classReference = getClassReference();
    // True only when the qualifier is itself a member reference that used a null-safe dereference;
    // any other qualifier, null included, gives false.
    return classReference instanceof MemberReference && ((MemberReference)classReference).hasNullSafeDereference();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpClassConstantReference(this);
  }

  @Override
  public String getName() {
    String name = super.getName();
    // Drops one leading '$', so "$X" becomes "X"; null and empty names come back unchanged.
    return (name != null && name.length() > 0 && name.charAt(0) == '$') ? name.substring(1) : name;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NAME_TOKENS);
  }

  @Override
  @Nullable
  public String getFQN() {
    // Every call throws, so callers must identify the constant by its signature.
    throw new UnsupportedOperationException("Use #getSignature instead");
  }

  @Override
  @NotNull
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    return resolveMemberWithGenerics(klass, localOnly, null);
  }

  @Override
  @NotNull
  public Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass,
                                                        boolean localOnly,
                                                        @Nullable String genericInstantiationType) {
    // A matching enum case wins; an empty result falls through to the ordinary constant lookup.
    if (klass.isEnum()) {
      Set<PhpNamedElement> enumCase = PhpClassImpl.tryResolveEnumCases(klass, getName());
      if (!enumCase.isEmpty()) {
        return enumCase;
      }
    }

    var dfaReachabilitySafeChecker = PhpElementIsNotAvailableInCurrentPhpVersionInspection.createDfaReachabilitySupplier(this);
    // The supplier is evaluated once here, and its value is handed to the shared lookup.
    var dfaReachabilitySafe = dfaReachabilitySafeChecker.get();
    return FieldReferenceImpl.resolveMemberImpl(this, klass, localOnly, dfaReachabilitySafe, genericInstantiationType);
  }


  @NotNull
  @Override
  public PhpType resolveLocalType() {
    // '::class' (in any letter case) always evaluates to a string
    return PhpLangUtil.equalsIgnoreCase("class", getName()) ? PhpType.STRING : super.resolveLocalType();
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    // Marks the type signatures this element builds as class-constant ones.
    return PhpTypeSignatureKey.CLASS_CONSTANT;
  }
}
