/*
 * Implements a PHP class method in the parse tree, built either from a syntax node or from a stub.
 * Modifier checks (final, abstract, static, access), the local type and the documented exceptions
 * read the loaded green stub when there is one and otherwise scan the syntax tree. The two paths
 * must therefore agree. getMethodType decides whether the method acts as a constructor, including
 * a global-namespace method named like its class. getLocalType feeds that result into type
 * inference and, when no return type is written, adds references to the same method in the
 * superclass and interfaces. processDocs walks doc comments up the class hierarchy.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.collect.Lists;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconDeferrer;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.stubs.PhpMethodStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodImpl extends FunctionImpl implements Method, StubBasedPsiElement<NamedStub> {

  public MethodImpl(ASTNode node) {
    super(node);
  }

  /**
   * Computes the real icon lazily; IconDeferrer shows PhpIcons.METHOD until the evaluator has run.
   */
  private static final Function<Method, Icon> METHOD_ICON_EVALUATOR = method -> PhpClassMemberIconProvider.getMethodIcon(method);

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // The method's own doc comment goes first, and a false result from the processor stops the
    // walk before any super member is visited.
    if (!processor.process(getDocComment())) {
      return;
    }
    // Each super member's doc comment is passed on, and the processor's result is handed back to
    // the hierarchy walk.
    PhpClassHierarchyUtils
      .processSuperMembers(this, (method, subClass, baseClass) -> processor.process(method.getDocComment()));
  }

  public static Icon getIcon(final Method method) {
    return IconDeferrer.getInstance().defer(PhpIcons.METHOD, method, METHOD_ICON_EVALUATOR);
  }

  public MethodImpl(PhpMethodStub stub) {
    //noinspection unchecked
    super((PhpNamedStub) stub, PhpStubElementTypes.CLASS_METHOD);
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    String oldName = getName();

    // Renaming is skipped when there is no name node or the current name is a new-style
    // constructor, so a constructor keeps its name.
    if (nameNode != null && !PhpLangUtil.isNewStyleConstructor(oldName)) {
      if (!oldName.equals(name)) {
        // Parses a throwaway method only to get a correctly typed name token, then swaps just that
        // token in; parameters and body stay untouched.
        Method method = PhpPsiElementFactory.createMethod(getProject(), "function " + name + "(){}");
        ASTNode newChild = method.getNameNode();
        assert newChild != null;
        nameNode.getTreeParent().replaceChild(nameNode, newChild);
      }
    }
    // Returns this in every case, including when nothing was renamed.
    return this;
  }

  @Nullable
  public Icon getIcon() {
    return getIcon(this);
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getMethodPresentation(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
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
    PhpModifier.State modifier = PhpModifier.State.DYNAMIC;
    if (isStatic()) {
      modifier = PhpModifier.State.STATIC;
    }
    // Abstract takes precedence over final, so a method marked both reports ABSTRACT.
    if (isAbstract()) {
      abstractness = PhpModifier.Abstractness.ABSTRACT;
    }
    else if (isFinal()) {
      abstractness = PhpModifier.Abstractness.FINAL;
    }
    return PhpModifier.instance(getAccess(), abstractness, modifier);
  }

  public boolean isFinal() {
    PhpTypedStub stub = (PhpTypedStub) getGreenStub();
    if (stub != null) {
      return ((PhpMethodStub)stub).isFinal();
    }
    // The syntax path treats the first PSI child as the modifier list and looks for the final
    // keyword among its modifier tokens.
    PhpPsiElement modifierList = getFirstPsiChild();
    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);

    for (ASTNode node : nodes) {
      if (node.getElementType() == PhpTokenTypes.kwFINAL) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public ASTNode getNameNode() {
    // skip a by-reference marker, whitespace and comments after the "function" keyword
    ASTNode next = getNode().findChildByType(PhpTokenTypes.kwFUNCTION).getTreeNext();
    while(PhpPsiUtil.isOfType(next, PhpTokenTypes.opBIT_AND) || next instanceof PsiWhiteSpace || next instanceof PsiComment) {
      next = next.getTreeNext();
    }
    // Yields null when the token after the skipped ones is an error element.
    return PhpPsiUtil.isOfType(next, TokenType.ERROR_ELEMENT) ? null : next;
  }

  public boolean isAbstract() {
    PhpMethodStub stub = (PhpMethodStub) getGreenStub();
    if (stub != null) {
      return stub.isAbstract();
    }
    PhpPsiElement modifierList = getFirstPsiChild();

    ASTNode[] nodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);

    for (ASTNode node : nodes) {
      if (node.getElementType() == PhpTokenTypes.kwABSTACT) {
        return true;
      }
    }
    // A method inside an interface counts as abstract even without the keyword.
    PhpClass phpInterface = PsiTreeUtil.getParentOfType(this, PhpClass.class);
    if (phpInterface != null && phpInterface.isInterface()) {
      return true;
    }
    return false;
  }

  public PhpModifier.Access getAccess() {
    PhpTypedStub stub = (PhpTypedStub) getGreenStub();
    if (stub != null) {
      if (((PhpMethodStub) stub).isPrivate()) {
        return PhpModifier.Access.PRIVATE;
      }
      if (((PhpMethodStub) stub).isProtected()) {
        return PhpModifier.Access.PROTECTED;
      }
      return PhpModifier.Access.PUBLIC;
    }
    PhpPsiElement modifierList = getFirstPsiChild();
    return getAccess(modifierList.getNode());
  }

  @NotNull
  public static PhpModifier.Access getAccess(ASTNode astNode) {
    // The first access keyword found decides the result.
    ASTNode[] nodes = astNode.getChildren(PhpTokenTypes.tsMODIFIERS);

    for (ASTNode node : nodes) {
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
    // With no access keyword the method is public, e.g. `static function f()` gives PUBLIC.
    return PhpModifier.Access.PUBLIC;
  }

  /**
   * Detects a method type object one of the standard types.
   * The type is chosen based on a set of semantically relevant criteria which exist for
   * the different method types in the PHP semantics.
   *
   * @param allowAmbiguity
   * @return the MethodType object or null, if none of the standard types matches.
   */
  @Override
  @Nullable
  public MethodType getMethodType(boolean allowAmbiguity) {
    CharSequence methodName = getNameCS();

    // A new-style constructor name always gives CONSTRUCTOR, whatever the class.
    if (PhpLangUtil.isNewStyleConstructor(methodName)) {
      return MethodType.CONSTRUCTOR;
    }

    PhpClass clazz = getContainingClass();

    // Name-equals-class constructors are only considered for classes in the global namespace "\\".
    if (clazz != null && "\\".equals(clazz.getNamespaceName())) {
      if (PhpLangUtil.equalsMethodNames(methodName, clazz.getNameCS())) {
        // With ambiguity allowed, a global class Foo with method foo gives UNDEFINED. Without it,
        // foo is the constructor unless Foo also declares its own __construct.
        if (allowAmbiguity) {
          return MethodType.UNDEFINED;
        }
        else {
          // if there is __construct method then constructor is another method
          // if not then it is constructor
          return clazz.findOwnMethodByName("__construct") == null ?
                 MethodType.CONSTRUCTOR : MethodType.REGULAR_METHOD;
        }
      }
    }
    return MethodType.REGULAR_METHOD;
  }

  @Override
  public boolean isStatic() {
    PhpTypedStub stub = (PhpTypedStub) getGreenStub();
    if (stub != null) {
      return ((PhpMethodStub)stub).isStatic();
    }
    // The syntax path counts the method as static when its modifier list has a static keyword
    // child; without a modifier list it is not static.
    PhpModifierList list = PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);
    if (list != null) {
      return PhpPsiUtil.getChildOfType(list, PhpTokenTypes.kwSTATIC) != null;
    }
    return false;
  }

  /** The list of the method's modifiers (empty when none is written). */
  public PhpModifierList getModifierList() {
    return PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);
  }

  @Nullable
  public PhpClass getContainingClass() {
    PsiElement stub = getParent();
    // Only a direct PhpClass parent counts; any other parent gives null.
    return stub instanceof PhpClass ? (PhpClass)stub : null;
  }

  @NotNull
  public String getFQN() {
    PhpClass containingClass = getContainingClass();
    // Joins the class FQN and method name with a dot, e.g. "\A\B" and "run" give "\A\B.run"; a
    // method outside a class gives "".
    return containingClass != null ? containingClass.getFQN() + "." + getName() : "";
  }

  @NotNull
  public PhpType getLocalType(boolean interactive) {
    final PhpTypedStub greenStub = (PhpTypedStub) getGreenStub();
    if (greenStub != null) {
      // A stub's stored type is returned as is, without the constructor and inheritance handling
      // below.
      return greenStub.getType();
    }

    if (getMethodType(false) == MethodType.CONSTRUCTOR) {
      // A constructor's type is its containing class.
      return new PhpType().add(getContainingClass());
    }

    PhpType type = super.getLocalType(interactive);

    //without a declared return type, refer to the same method of the parent class and interfaces
    PhpDocComment comment = getDocComment();
    PhpDocReturnTag returnTag = comment != null? comment.getReturnTag(): null;

    PsiElement returnType = getReturnType();
    // Parent lookups are added only when both the docblock return tag and the declared return type
    // give no type.
    if ((returnTag == null || returnTag.getType().isEmpty()) && PhpTypeInfo.getType(returnType).isEmpty()) {
      PhpClass aClass = getContainingClass();
      assert aClass != null;

      // Puts the superclass FQN first, then the interface names; the superclass entry is null when
      // there is none and is skipped below.
      List<String> names = Lists.asList(aClass.getSuperFQN(), aClass.getInterfaceNames());

      for (String superFQN: names) {
        if (superFQN == null) {
          continue;
        }
        // Appends one signature per parent, e.g. parent "\Base" and method "run" give
        // "#M#C\Base.run".
        type.add("#M#C" + superFQN + "." + getName());
      }
    }

    return type;
  }

  public boolean isClosure() {
    // A named class method is never a closure.
    return false;
  }

  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // Non-static methods get an unmodifiable view of the predefined dynamic fields set; static
    // methods get none.
    return !isStatic() ? Collections.unmodifiableSet(PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET) : Collections.emptySet();
  }

  @Override
  public Collection<String> getDocExceptions() {
    final PhpTypedStub greenStub = (PhpTypedStub) getGreenStub();
    // Uses the exceptions stored in a method stub; otherwise they are computed from the syntax
    // tree through the superclass helper.
    if (greenStub instanceof PhpMethodStub) {
      return ((PhpMethodStub) greenStub).getDocExceptions();
    }
    return super.getDocExceptions(this);
  }
}
