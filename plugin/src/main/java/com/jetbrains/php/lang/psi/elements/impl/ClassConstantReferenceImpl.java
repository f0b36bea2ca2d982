/*
 * Represents a class constant access such as Foo::BAR. It finds its name in a keyword or
 * identifier token, and resolves the member against a class by trying enum cases first and then
 * the shared field resolution in FieldReferenceImpl. A class-name literal is handled apart: it
 * gets a class-string type built from its qualifier's types and is marked soft. No FQN is ever
 * available; identity goes through the type signature keyed as a class constant.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.TokenSet;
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
  public ClassConstantReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean hasNullSafeDereference() {
    PhpExpression classReference = getClassReference();
    // Null-safety comes from the qualifier: true only when the class reference is itself a member
    // reference with a null-safe dereference; any other qualifier, or none, gives false.
    return classReference instanceof MemberReference && ((MemberReference)classReference).hasNullSafeDereference();
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpClassConstantReference(this);
  }

  /**
   * If the string is not null, not empty and the first character is "$", remove that character.
   *
   * @return The string without leading "$" or the original string if there wasn't a leading "$" to remove.
   */
  @Override
  public String getName() {
    final String nameText = super.getName();
    return nameText != null && nameText.length() > 0 && nameText.charAt(0) == '$' ? nameText.substring(1) : nameText;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    // Takes the first child whose token is any keyword or an identifier, so a name spelled as a
    // keyword, such as class, is found too; returns null when there is neither.
    return getNode().findChildByType(NN);
  }

  @Override
  @Nullable
  public String getFQN() {
    // Always throws; callers needing identity must use the signature built with
    // getTypeSignatureKey.
    throw new UnsupportedOperationException("Use #getSignature instead");
  }

  @Override
  @NotNull
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean onlySelfMember) {
    // Same resolution with no concrete generic type.
    return resolveMemberWithGenerics(klass, onlySelfMember, null);
  }

  @Override
  @NotNull
  public Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass,
                                                        boolean onlySelfMember,
                                                        @Nullable String concreteTypeFQN) {
    // Enum cases take priority over same-named constants: if the class is an enum and a case
    // matches getName(), lookup stops there, while an empty result falls through to normal member
    // lookup.
    if (klass.isEnum()) {
      Set<PhpNamedElement> enumCase = PhpClassImpl.tryResolveEnumCases(klass, getName());
      if (!enumCase.isEmpty()) {
        return enumCase;
      }
    }
    // Computed for this element on each call and handed to resolveMemberImpl together with the
    // generic type.
    boolean isElementAvailableInCurrentPhpVersion =
      PhpElementIsNotAvailableInCurrentPhpVersionInspection.createDfaReachabilitySupplier(this).get();
    return FieldReferenceImpl.resolveMemberImpl(this, klass, onlySelfMember, isElementAvailableInCurrentPhpVersion, concreteTypeFQN);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    if (FieldReferenceImpl.isClassNameLiteral(this)) {
      PhpExpression classReference = getClassReference();
      // Without a qualifier the literal falls through to the superclass type.
      if (classReference != null) {
        // Unknown parts are dropped first, then each remaining type becomes a parameter: a
        // qualifier typed \Foo|\Bar yields \class-string parametrized with \Foo and \Bar.
        PhpType parametrizedType = classReference.getType().filterUnknown();
        String[] types = parametrizedType.getTypes().stream().map(PhpType::toString).toArray(String[]::new);
        String parametrizedTypeString = PhpType.createParametrizedType("\\class-string", types);
        return PhpType.from(parametrizedTypeString);
      }
    }

    return super.resolveLocalType();
  }

  @Override
  public boolean isSoft() {
    // Class-name literals are marked soft, so failing to resolve one is not reported as an
    // unresolved reference.
    if (FieldReferenceImpl.isClassNameLiteral(this)) {
      return true;
    }

    return super.isSoft();
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.CLASS_CONSTANT;
  }

  /**
   * Token set used by getNameNode: every keyword token plus IDENTIFIER.
   */
  private final static TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));
}
