/*
 * Represents a PHP class field or class constant declaration in the PSI tree, built either from a
 * parsed AST node or from an index stub. Name accessors strip a leading '$' so callers get bare
 * names, and getFQN puts the '$' back for non-constants. getModifier reads visibility and static
 * flags from the green stub when one is loaded, and otherwise from the modifier list that is the
 * first PSI child of the parent. The static collectors walk the containing class and gather either
 * fields or constants, without descending into function or method bodies.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldImpl extends PhpNamedElementImpl<PhpFieldStub> implements Field, StubBasedPsiElement<PhpFieldStub> {

  public FieldImpl(ASTNode node) {
    super(node);
  }

  public FieldImpl(PhpFieldStub stub, final IStubElementType type) {
    super(stub, type);
  }

  /**
   * PHP-aware visitors get the field-specific callback, and any other visitor falls back to the
   * generic element visit.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpField(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return PhpClassMemberIconProvider.getFieldIcon(this);
  }

  @Override
  @Nullable
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFieldPresentation(this);
  }

  /**
   * A leading '$' is dropped, so "$count" becomes "count"; a name without '$' is returned
   * unchanged, and an empty name stays empty.
   */
  @Override
  @NotNull
  public String getName() {
    final String name = super.getName();
    return name.length() > 0 && name.charAt(0) == '$' ? name.substring(1) : name;
  }

  @Override
  @NotNull
  public CharSequence getNameCS() {
    final CharSequence name = super.getNameCS();
    // Same stripping as getName; an empty name is returned as "" without calling charAt(0).
    return name.length() > 0 ? (name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name) : "";
  }

  /**
   * Returns the first direct child whose token is in NN, or null when the declaration has none.
   */
  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  /**
   * Keyword tokens count as name tokens, in addition to variable and identifier tokens.
   */
  private static final TokenSet NN = TokenSet.orSet(
    TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER),
    PhpTokenTypes.tsKEYWORDS
  );

  /**
   * Builds a throwaway node with the factory (a self constant reference for constants, otherwise a
   * variable) and moves its name node into this tree. Nothing happens when the name node is
   * missing or the new name equals the current one, and this element is returned either way.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!name.equals(getName())) {
        ASTNode newNameNode = this.isConstant() ?
                              PhpPsiElementFactory.createClassConstantReferenceUsingSelf(getProject(), name).getNameNode() :
                              PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
        if (newNameNode != null) {
          ASTNode parent = nameNode.getTreeParent();
          parent.replaceChild(nameNode, newNameNode);
        }
      }
    }
    return this;
  }

  @NotNull
  public PhpModifier getModifier() {
    // Defaults apply when no modifier says otherwise: public and non-static.
    PhpModifier.Access acc = PhpModifier.Access.PUBLIC;
    PhpModifier.State st = PhpModifier.State.DYNAMIC;

    final PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      // On the stub path, protected is checked after private, so if both flags were set, protected
      // would win.
      if (stub.isPrivate()) acc = PhpModifier.Access.PRIVATE;
      if (stub.isProtected()) acc = PhpModifier.Access.PROTECTED;
      if (stub.isStatic()) st = PhpModifier.State.STATIC;
    } else {
      // Assumes the parent is a PhpPsiElement; the modifier list, when present, is its first PSI
      // child.
      PhpPsiElement list = ((PhpPsiElement)this.getParent()).getFirstPsiChild();
      if (PhpPsiUtil.isOfType(list, PhpElementTypes.MODIFIER_LIST)) {
        // Later keywords override earlier ones and 'var' means public, so "private static" yields
        // PRIVATE and STATIC.
        for(ASTNode modifier: list.getNode().getChildren(PhpTokenTypes.tsVARIABLE_MODIFIERS)) {
          IElementType elementType = modifier.getElementType();
          if (elementType == PhpTokenTypes.kwPRIVATE) acc = PhpModifier.Access.PRIVATE;
          else if (elementType == PhpTokenTypes.kwPROTECTED) acc = PhpModifier.Access.PROTECTED;
          else if (elementType == PhpTokenTypes.kwPUBLIC || elementType == PhpTokenTypes.kwVAR) acc = PhpModifier.Access.PUBLIC;
          else if (elementType == PhpTokenTypes.kwSTATIC) st = PhpModifier.State.STATIC;
        }
      }
    }

    // Whatever the modifiers say, a constant is reported as static.
    if (isConstant()) st = PhpModifier.State.STATIC;
    PhpModifier old = PhpModifier.instance(acc, PhpModifier.Abstractness.IMPLEMENTED, st);

    return old;
  }


  /**
   * Always false in this class; getModifier, setName and getFQN branch on it.
   */
  public boolean isConstant() {
    return false;
  }

  /**
   * The default value is taken to be the last child: for "$a = 5" it is the "5" element, and for a
   * bare "$a" the last child is the name node itself, so the result is null.
   */
  @Nullable
  public PsiElement getDefaultValue() {
    final PsiElement last = getLastChild();
    final ASTNode nameNode = getNameNode();
    return nameNode != null && last == nameNode.getPsi() ? null : last;
  }

  @Nullable
  public String getDefaultValuePresentation() {
    return null;
  }

  @Nullable
  public PhpDocComment getDocComment() {
    // The lambda maps an element to its parent when that parent is a PhpPsiElement, and to null
    // otherwise.
    return PhpPsiUtil.getDocCommentFor(this, element -> ObjectUtils.tryCast(element.getParent(), PhpPsiElement.class));
  }

  @Nullable
  public PhpClass getContainingClass() {
    // Walks stub parents when a stub is present, so the class can be found without loading the
    // AST.
    return getStubOrPsiParentOfType(PhpClass.class);
  }

  public boolean isWriteAccess() {
    return true;
  }

  /**
   * With a class FQN of F, field "x" gives "F.$x" and constant "C" gives "F.C"; a field outside
   * any class gives "".
   */
  @NotNull
  public String getFQN() {
    final PhpClass phpClass = getContainingClass();
    return phpClass != null ? phpClass.getFQN() + "." + (this.isConstant() ? "" : "$") + this.getName() : "";
  }

  public static Set<? extends PhpNamedElement> collectFieldDeclarations(@NotNull final PhpPsiElement point) {
    return getCollectDeclarations(point, false);
  }

  /**
   * Returns an empty set when the point has no containing class. The constants flag chooses
   * between constant and non-constant fields, and the set removes duplicate hits.
   */
  private static Set<? extends PhpNamedElement> getCollectDeclarations(final PhpPsiElement point, final boolean constants) {
    final PhpClass clazz = PhpClassImpl.getContainingClass(point);
    if (clazz == null) return Collections.emptySet();

    final Set<Field> fieldSet = new THashSet<>();

    clazz.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        // Only fields whose constant-ness matches the request are kept.
        if (constants == field.isConstant()) fieldSet.add(field);
      }

      @Override
      public void visitPhpFunction(Function function) { /* stop recursion */}

      @Override
      public void visitPhpMethod(Method method) { /* stop recursion */}
    });
    return fieldSet;
  }

  public static Set<? extends PhpNamedElement> collectClassConstDeclarations(@NotNull final PhpPsiElement point) {
    return getCollectDeclarations(point, true);
  }
}
