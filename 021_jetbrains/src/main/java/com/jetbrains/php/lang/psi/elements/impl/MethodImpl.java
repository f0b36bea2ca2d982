/*
 * PSI element for a PHP class method, built either from an AST node or from a PhpMethodStub.
 * Modifier queries read the stub when there is one and otherwise scan the modifier tokens of the
 * first PSI child, and getModifier combines them into a single PhpModifier. Documentation is
 * inherited by walking super methods, renaming swaps in a name node built by the PSI factory, and
 * declaration processing offers parameters before the containing file.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpMethodStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodImpl extends FunctionImpl implements Method, StubBasedPsiElement<NamedStub> {

  /**
   * Walks super methods until one has a doc comment without an inheritDoc tag. The array cell lets
   * the anonymous processor hand its last seen comment back, which may still be null or carry an
   * inheritDoc tag if the hierarchy runs out first.
   */
  @Override
  public PhpDocComment getExtraDoc() {
    final PhpDocComment[] docComment = new PhpDocComment[1];
    PhpClassHierarchyUtils.processSuperMethods(this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      public boolean process(
        final Method method,
        PhpClass subClass,
        PhpClass baseClass
      ) {
        docComment[0] = method.getDocComment();
        return docComment[0] == null || docComment[0].hasInheritDocTag();
      }
    }, false);

    return docComment[0];
  }

  public MethodImpl(final ASTNode node) {
    super(node);
  }

  public MethodImpl(final PhpMethodStub stub) {
    super(stub, PhpStubElementTypes.CLASS_METHOD);
  }


  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    if (name == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/MethodImpl.setName must not be null");
    }
    ASTNode nameNode = getNameNode();
    String oldName = getName();

    // Renaming is skipped when there is no name node, when the old name is a new-style
    // constructor, or when the name is unchanged. In each of these cases the element is returned
    // as it is.
    if (nameNode != null && !PhpLangUtil.isNewStyleConstructor(oldName) && (!oldName.equals(name))) {
      // A constant reference built from the new name supplies a ready-made name node to splice
      // into this method's tree.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode newChild = constantReference.getNameNode();
      assert newChild != null;
      nameNode.getTreeParent().replaceChild(nameNode, newChild);
    }

    return this;
  }

  @Nullable
  public Icon getIcon() {
    return PhpPresentationUtil.getIcon(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getMethodPresentation(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/MethodImpl.accept must not be null");
    }
    // PHP visitors get the method-specific callback, and other visitors fall back to the generic
    // dispatch.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpMethod(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  @NotNull
  public PhpModifier getModifier() {
    PhpModifier.Abstractness abstractness = PhpModifier.Abstractness.IMPLEMENTED;
    PhpModifier.State state = PhpModifier.State.DYNAMIC;

    // Abstract takes precedence over final when both are reported, and state is STATIC only when
    // isStatic says so.
    if (isStatic()) {
      state = PhpModifier.State.STATIC;
    }
    if (isAbstract()) {
      abstractness = PhpModifier.Abstractness.ABSTRACT;
    }
    else if (isFinal()) {
      abstractness = PhpModifier.Abstractness.FINAL;
    }

    PhpModifier modifier = PhpModifier.instance(getAccess(), abstractness, state);
    if (modifier != null) return modifier;
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/psi/elements/impl/MethodImpl.getModifier must not return null");
  }

  @Override
  public boolean isFinal() {
    // The stub is preferred so that an indexed method can answer without loading its AST.
    if (getStub() != null) {
      return ((PhpMethodStub)getStub()).isFinal();
    }

    PhpPsiElement modifierList = getFirstPsiChild();
    // This path assumes the first PSI child is the modifier list and scans only its modifier
    // tokens.
    for (ASTNode node : modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS)) {
      if (node.getElementType() == PhpTokenTypes.kwFINAL) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isAbstract() {
    if (getStub() != null) {
      return ((PhpMethodStub)getStub()).isAbstract();
    }

    PhpPsiElement modifierList = getFirstPsiChild();
    for (ASTNode node : modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS)) {
      if (node.getElementType() == PhpTokenTypes.kwABSTACT) {
        return true;
      }
    }

    // interface methods are implicitly abstract
    PhpClass phpInterface = PsiTreeUtil.getParentOfType(this, PhpClass.class);
    if (phpInterface != null && phpInterface.isInterface()) {
      return true;
    }

    return false;
  }

  @Override
  public PhpModifier.Access getAccess() {
    if (getStub() != null) {
      if (((PhpMethodStub)getStub()).isPrivate()) {
        return PhpModifier.Access.PRIVATE;
      }
      if (((PhpMethodStub)getStub()).isProtected()) {
        return PhpModifier.Access.PROTECTED;
      }
      return PhpModifier.Access.PUBLIC;
    }

    PhpPsiElement modifierList = getFirstPsiChild();
    // The first access keyword in the modifier list wins, and no keyword means PUBLIC, as in the
    // stub path.
    for (ASTNode node : modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS)) {
      if (node.getElementType() == PhpTokenTypes.kwPRIVATE) {
        return PhpModifier.Access.PRIVATE;
      }
      if (node.getElementType() == PhpTokenTypes.kwPROTECTED) {
        return PhpModifier.Access.PROTECTED;
      }
      if (node.getElementType() == PhpTokenTypes.kwPUBLIC) {
        return PhpModifier.Access.PUBLIC;
      }
    }

    return PhpModifier.Access.PUBLIC;
  }

  @Override
  public boolean isStatic() {
    if (getStub() != null) {
      return ((PhpMethodStub)getStub()).isStatic();
    }


    // Unlike the other modifier checks, this one looks the modifier list up by class and returns
    // false if there is none.
    PhpModifierList modifierList = (PhpModifierList)findChildByClass(PhpModifierList.class);
    if (modifierList != null) {
      return PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.kwSTATIC) != null;
    }

    return false;
  }

  /**
   * Parameters are offered first, and a false from the processor stops the walk. The file-level
   * processing then runs, but its result is ignored and true is returned.
   */
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    if (processor == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/MethodImpl.processDeclarations must not be null");
    }
    if (state == null) {
      throw new IllegalArgumentException(
        "Argument 1 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/MethodImpl.processDeclarations must not be null");
    }
    if (place == null) {
      throw new IllegalArgumentException(
        "Argument 3 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/MethodImpl.processDeclarations must not be null");
    }

    for (Parameter parameter : getParameters()) {
      if (!processor.execute(parameter, state)) return false;
    }

    place.getContainingFile().processDeclarations(processor, state, lastParent, place);

    return true;
  }

  @Nullable
  public PhpClass getContainingClass() {
    return getParentOfType(PhpClass.class);
  }

  @Override
  public String getFQN() {
    PhpClass phpClass = getContainingClass();
    return phpClass != null ? phpClass.getFQN() + "." + getName() : null;
  }

  @Override
  public boolean isClosure() {
    return false;
  }

  @NotNull
  @Override
  public Set<String> getPredefinedVariables() {
    // Only non-static methods get PhpLangUtil's dynamic predefined set, while static methods get
    // an empty set.
    if (!isStatic()) {
      Set set = PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET;
      if (set != null) return set;
    }
    else {
      Set set = Collections.emptySet();
      if (set != null) return set;
    }
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/psi/elements/impl/MethodImpl.getPredefinedVariables must not return null");
  }
}
