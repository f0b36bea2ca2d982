/*
 * Gives a PHP class method its modifiers, type, naming, documentation and scope behaviour, built
 * from either a stub or a parsed tree. isFinal, isAbstract, getAccess and isStatic read the stub
 * when one is present and otherwise scan the modifier keywords in the tree. getModifier combines
 * the answers of these methods. getExtraDoc walks overridden methods to find inherited
 * documentation. processDeclarations offers the parameters before the file's declarations during
 * resolve.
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
import com.intellij.ui.IconDeferrer;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpIcons;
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
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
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
   * The icon is computed through IconDeferrer. PhpIcons.METHOD is shown until the real icon, which
   * depends on the method's modifiers, is ready.
   */
  private static final Function<Method, Icon> METHOD_ICON_EVALUATOR = new Function<Method, Icon>() {
    @Override
    public Icon fun(Method method) {
      return PhpClassMemberIconProvider.getMethodIcon(method);
    }
  };

  public MethodImpl(ASTNode node) {
    super(node);
  }

  public static Icon getIcon(Method method) {
    return IconDeferrer.getInstance().defer(PhpIcons.METHOD, method, METHOD_ICON_EVALUATOR);
  }

  @Override
  public PhpDocComment getExtraDoc() {
    // A one-element array lets the anonymous processor store its result, because Java only lets it
    // capture effectively final locals.
    final PhpDocComment[] docComment = new PhpDocComment[1];

    PhpClassHierarchyUtils.processSuperMembers(this, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember method, PhpClass subClass, PhpClass baseClass) {
        docComment[0] = method.getDocComment();
        // Returning true continues the walk up the hierarchy. The walk stops at the first super
        // method whose doc comment exists and has no inheritDoc tag. If the hierarchy runs out
        // first, the last doc seen is returned, which may be null.
        return docComment[0] == null || docComment[0].hasInheritDocTag();
      }
    });

    return docComment[0];
  }

  public MethodImpl(PhpMethodStub stub) {
    super(stub, PhpStubElementTypes.CLASS_METHOD);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    String oldName = getName();

    // New-style constructors and unchanged names keep their name node
    if (nameNode != null && !(PhpLangUtil.isNewStyleConstructor(oldName) || oldName.equals(name))) {
      // A constant reference is parsed from the new name only to borrow a correctly typed name
      // node, which then replaces the old one in the tree.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode newChild = constantReference.getNameNode();
      assert newChild != null;
      nameNode.getTreeParent().replaceChild(nameNode, newChild);
    }
    return this;
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return getIcon(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getMethodPresentation(this);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) ((PhpElementVisitor)psiElementVisitor).visitPhpMethod(this);
    else super.accept(psiElementVisitor);
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    PhpModifier.Abstractness abs = PhpModifier.Abstractness.IMPLEMENTED;
    PhpModifier.State state = PhpModifier.State.DYNAMIC;

    if (isStatic()) {
      state = PhpModifier.State.STATIC;
    }

    // Abstract wins over final. Static is decided separately, so `abstract static` yields ABSTRACT
    // with STATIC.
    if (isAbstract()) {
      abs = PhpModifier.Abstractness.ABSTRACT;
    } else if (isFinal()) {
      abs = PhpModifier.Abstractness.FINAL;
    }

    PhpModifier modifier = PhpModifier.instance(getAccess(), abs, state);
    return modifier;
  }

  @Override
  public boolean isFinal() {
    if (getStub() != null)
      return ((PhpMethodStub) getStub()).isFinal();

    // This relies on the first PSI child being the modifier list. It answers true as soon as a
    // `final` token is found among the modifier tokens.
    PhpPsiElement modifierList = getFirstPsiChild();
    for(ASTNode node: modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS)) {
      if (node.getElementType() == PhpTokenTypes.kwFINAL) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAbstract() {
    if (getStub() != null)
      return ((PhpMethodStub) getStub()).isAbstract();

    PhpPsiElement modifierList = getFirstPsiChild();
    for(ASTNode node: modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS)) {
      if (node.getElementType() == PhpTokenTypes.kwABSTACT)
        return true;
    }

    // Without a stub, a method declared in an interface counts as abstract even without the
    // keyword.
    PhpClass phpInterface = (PhpClass) PsiTreeUtil.getParentOfType(this, PhpClass.class);
    if (phpInterface != null && phpInterface.isInterface()) {
      return true;
    }

    return false;
  }

  @Override
  public PhpModifier.Access getAccess() {
    if (getStub() != null) {
      if (((PhpMethodStub) getStub()).isPrivate()) {
        return PhpModifier.Access.PRIVATE;
      } else if (((PhpMethodStub) getStub()).isProtected()) {
        return PhpModifier.Access.PROTECTED;
      }
      return PhpModifier.Access.PUBLIC;
    }

    PhpPsiElement modifierList = getFirstPsiChild();
    // The first access keyword found decides the result. A method with no access keyword is
    // PUBLIC, as in PHP.
    for(ASTNode node: modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS)) {
      if (node.getElementType() == PhpTokenTypes.kwPRIVATE) {
        return PhpModifier.Access.PRIVATE;
      }
      else if (node.getElementType() == PhpTokenTypes.kwPROTECTED) {
        return PhpModifier.Access.PROTECTED;
      }
      else if (node.getElementType() == PhpTokenTypes.kwPUBLIC) {
        return PhpModifier.Access.PUBLIC;
      }
    }

    return PhpModifier.Access.PUBLIC;
  }

  @Override
  @Nullable
  public MethodType getMethodType(final boolean allowAmbiguity) {
    final CharSequence methodName = getNameCS();
    if (PhpLangUtil.isNewStyleConstructor(methodName)) {
      return MethodType.CONSTRUCTOR;
    }

    final PhpClass clazz = getContainingClass();
    // A method counts as an old-style constructor only when its name matches its class's name by
    // PHP method-name rules and the class is in the global namespace `\`. With allowAmbiguity the
    // answer is UNDEFINED. Otherwise a global class Foo with method Foo and no own `__construct`
    // yields CONSTRUCTOR, and adding `__construct` makes Foo a REGULAR_METHOD.
    if (clazz != null && "\\".equals(clazz.getNamespaceName()) && PhpLangUtil.equalsMethodNames(methodName, clazz.getNameCS())) {
      return allowAmbiguity ? MethodType.UNDEFINED : clazz.findOwnMethodByName("__construct") == null ? MethodType.CONSTRUCTOR :
        MethodType.REGULAR_METHOD;
    }

    return MethodType.REGULAR_METHOD;
  }

  @Override
  public boolean isStatic() {
    if (getStub() != null)
      return ((PhpMethodStub) getStub()).isStatic();

    // Unlike the other modifier checks, this path looks up the modifier list by type rather than
    // taking the first child. It returns false when there is no list.
    final PhpModifierList modifierList = (PhpModifierList) PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);

    if (modifierList != null) {
      return PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.kwSTATIC) != null;
    }

    return false;
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    for(Parameter parameter: getParameters()) {
      // A processor that returns false for any parameter stops the walk at once, and false is
      // passed back to the caller.
      if (!processor.execute(parameter, state))
        return false;
    }
    // Parameters come first so they shadow file-level declarations. The file's result is returned,
    // so a stop request from the processor is passed on.
    return place.getContainingFile().processDeclarations(processor, state, lastParent, place);
  }

  @Override
  @Nullable
  public PhpClass getContainingClass() {
    return (PhpClass) PhpPsiUtil.getParentByCondition(this, PhpClass.INSTANCEOF);
  }

  @Override
  public String getFQN() {
    PhpClass containingClass = getContainingClass();
    // The result joins the class FQN and the method name with a dot, for example `\Foo.bar`. It is
    // null for a method outside any class.
    return containingClass != null ? containingClass.getFQN() + "." + getName() : null;
  }

  @Override
  public boolean isClosure() {
    return false;
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // Static methods get an empty set. Non-static methods get the predefined set that PhpLangUtil
    // provides for dynamic contexts.
    return !isStatic() ? PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET : Collections.<CharSequence>emptySet();
  }
}
