/*
 * Models a PHP class property or class constant, built from either an AST node or a stub. Name
 * accessors drop a leading '$', so "$count" and "MAX" come back as "count" and "MAX". isConstant
 * reads the stub flag when a stub exists and otherwise checks whether the parent is a
 * CLASS_CONSTANTS node. That flag steers renaming (constant-reference versus variable token),
 * forces static state in getModifier, and selects what the static collectors gather from the
 * enclosing class.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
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

public class FieldImpl extends PhpNamedElementImpl implements Field, StubBasedPsiElement<NamedStub> {

  /**
   * The name node is the first child of either token type, so both '$'-prefixed and bare names are
   * found.
   */
  private static final TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER);

  public FieldImpl(ASTNode astNode) {
    super(astNode);
  }

  public FieldImpl(PhpFieldStub phpFieldStub) {
    super(phpFieldStub, PhpStubElementTypes.CLASS_FIELD);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpField(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public Icon getIcon() {
    return PhpClassMemberIconProvider.getFieldIcon(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFieldPresentation(this);
  }

  @NotNull
  public String getName() {
    final String s = super.getName();
    // Requires a non-empty inherited name, since charAt(0) is read unguarded.
    final String result = s.charAt(0) == '$' ? s.substring(1) : s;
    return result;
  }

  @NotNull
  public CharSequence getNameCS() {
    final CharSequence s = super.getNameCS();
    // CharSequence form of getName, trimming the '$' with subSequence.
    final CharSequence result = s.charAt(0) == '$' ? s.subSequence(1, s.length()) : s;
    return result;
  }


  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  /**
   * Skips the edit when the name is unchanged; a constant takes its new token from a constant
   * reference, anything else from a variable, and a null new node leaves the tree untouched.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!name.equals(getName())) {
        ASTNode newNameNode;
        if (isConstant()) {
          newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode();
        }
        else {
          newNameNode = PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
        }
        if (newNameNode != null) {
          nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
        }
      }
    }
    return this;
  }

  @NotNull
  public PhpModifier getModifier() {
    // Defaults when no modifier list exists: public, dynamic, implemented; abstractness is never
    // changed below.
    PhpModifier.Abstractness abstractness = PhpModifier.Abstractness.IMPLEMENTED;
    PhpModifier.State state = PhpModifier.State.DYNAMIC;
    PhpModifier.Access access = PhpModifier.Access.PUBLIC;

    // Modifiers are read from the parent's first child, so every field under the same parent
    // reports the same modifiers.
    PhpPsiElement modifierList = ((PhpPsiElement)this.getParent()).getFirstPsiChild();
    if (modifierList != null && modifierList.getNode().getElementType() == PhpElementTypes.MODIFIER_LIST) {
      ASTNode[] modifierNodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);

      // If several access keywords appear, the last one wins.
      for (ASTNode curNode : modifierNodes) {
        if (curNode.getElementType() == PhpTokenTypes.kwPRIVATE) {
          access = PhpModifier.Access.PRIVATE;
        }
        else if (curNode.getElementType() == PhpTokenTypes.kwPROTECTED) {
          access = PhpModifier.Access.PROTECTED;
        }
        else if (curNode.getElementType() == PhpTokenTypes.kwPUBLIC) {
          access = PhpModifier.Access.PUBLIC;
        }
        else if (curNode.getElementType() == PhpTokenTypes.kwSTATIC) {
          state = PhpModifier.State.STATIC;
        }
      }
    }

    // Constants are always reported static, whatever the modifier list says.
    if (isConstant()) {
      state = PhpModifier.State.STATIC;
    }

    final PhpModifier modifier = PhpModifier.instance(access, abstractness, state);
    return modifier;
  }

  public boolean isConstant() {
    // A stored stub answers directly; otherwise the parent's element type decides, and any
    // exception raised there (for example a null parent) gives false.
    final PhpFieldStub stub = (PhpFieldStub)getStub();
    if (stub != null) {
      return stub.isConstant();
    }
    try {
      return this.getParent().getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS;
    }
    catch (Exception e) {
      return false;
    }
  }

  public PsiElement getDefaultValue() {
    // The default value is taken as the last child, with no check that it is an initializer.
    return getLastChild();
  }

  public PhpDocComment getDocComment() {
    // The doc comment is looked for just before the parent, not before the field itself.
    PsiElement parent = this.getParent();
    if (parent instanceof PhpPsiElement) {
      PsiElement docComment = ((PhpPsiElement)parent).getPrevPsiSibling();
      if (docComment instanceof PhpDocComment) {
        return (PhpDocComment)docComment;
      }
    }
    return null;
  }

  public PhpClass getContainingClass() {
    // Climbs ancestors to the nearest PhpClass; gives null when there is none.
    PsiElement result = this;
    do {
      result = result.getParent();
    }
    while (result != null && !(result instanceof PhpClass));
    return result != null ? (PhpClass)result : null;
  }

  public boolean isWriteAccess() {
    // A declaration always counts as a write.
    return true;
  }

  public String getFQN() {
    PhpClass clazz = getContainingClass();
    // Joins the class FQN and the name with ".$", e.g. class "\A" and field "x" give "\A.$x";
    // constants use the same form, and the result is null outside a class.
    return (clazz != null) ? clazz.getFQN() + ".$" + getName() : null;
  }

  public static Set<? extends PhpNamedElement> collectFieldDeclarations(@NotNull PhpPsiElement point) {
    return getCollectDeclarations(point, false);
  }

  /**
   * Finds the class around point, then gathers only fields whose isConstant equals the flag; an
   * empty set comes back when point is outside any class.
   */
  private static Set<? extends PhpNamedElement> getCollectDeclarations(PhpPsiElement point, final boolean constants) {
    final PhpClass clazz = PhpClassImpl.getContainingClass(point);
    if (clazz == null) {
      return Collections.emptySet();
    }

    final Set<Field> fieldSet = new THashSet<Field>();
    // acceptChildren skips the class node itself; the empty function and method overrides keep the
    // walk out of their bodies.
    clazz.acceptChildren(new PhpRecursiveElementVisitor() {
      public void visitPhpField(Field field) {
        if (constants == field.isConstant()) {
          fieldSet.add(field);
        }
      }

      public void visitPhpFunction(Function function) {
      }

      public void visitPhpMethod(Method method) {

      }
    });

    return fieldSet;
  }

  public static Set<? extends PhpNamedElement> collectClassConstDeclarations(@NotNull PhpPsiElement point) {
    return getCollectDeclarations(point, true);
  }
}
