/*
 * Stub-backed PSI for a method declared by an @method doc tag. The static flag, parameters and
 * type come from the green stub when one is present and from the AST otherwise. The containing
 * class is found as the stub or PSI sibling right after the enclosing doc comment. Modifiers and
 * most flags are fixed. Scope and control flow come from one shared empty scope, so those queries
 * return empty results instead of failing.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMethodImpl extends PhpNamedElementImpl<PhpDocMethodStub> implements PhpTokenTypes, PhpDocMethod {
  /**
   * getNameNode uses this set so that both identifiers and keywords count as method names.
   */
  private static final TokenSet NN = TokenSet.orSet(TokenSet.create(IDENTIFIER), PhpDocMethodImpl.tsKEYWORDS);

  /**
   * A single shared empty scope serves both getScope and getControlFlow.
   */
  private static final PhpExpressionCodeFragmentImpl.CodeFragmentEmptyScope EMPTY_SCOPE = new PhpExpressionCodeFragmentImpl.CodeFragmentEmptyScope();

  public PhpDocMethodImpl(ASTNode node) {
    super(node);
  }

  /**
   * Builds the element from an index stub with the phpDocMethod element type, so that no AST is
   * needed.
   */
  public PhpDocMethodImpl(final PhpDocMethodStub stub) {
    super(stub, PhpDocElementTypes.phpDocMethod);
  }

  @Override
  public boolean isClosure() {
    return false;
  }

  @NotNull
  public String getFQN() {
    final PhpClass phpClass = getContainingClass();
    // Same joining as elsewhere: a class FQN "\A\B" and a method "bar" give "\A\B.bar"; with no
    // class the result is ".bar".
    return phpClass != null ? phpClass.getFQN() + "." + getName() : "." + getName();
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    final PhpClass phpClass = getContainingClass();
    // Falls back to a single backslash, not an empty string, when no class follows the comment.
    return phpClass != null ? phpClass.getNamespaceName() : "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  /** A @method tag cannot declare a by-reference return. */
  public boolean isReturningByReference() {
    return false;
  }

  public boolean isInternal() {
    return false;
  }

  public Method.MethodType getMethodType(final boolean allowAmbiguity) {
    return Method.MethodType.REGULAR_METHOD;
  }

  public boolean isStatic() {
    // Reads the stored flag when a stub is available, so no AST has to load; otherwise it tests
    // the parent's text for " static".
    final PhpDocMethodStub stub = getGreenStub();
    return stub != null ? stub.isStatic() : getParent().getText().contains(" static");
  }

  public boolean isFinal() {
    return false;
  }

  public boolean isAbstract() {
    PhpClass clazz = getContainingClass();
    return clazz != null && clazz.isInterface();
  }

  public PhpModifier.Access getAccess() {
    return PhpModifier.Access.PUBLIC;
  }

  public PhpClass getContainingClass() {
    return PhpDocMethodImpl.getContainingClass(this);
  }

  @Nullable
  static PhpClass getContainingClass(@NotNull PhpNamedElement element) {
    final PhpDocComment docComment = element.getDocComment();
    if (docComment != null) {
      PhpDocCommentStub stub = docComment.getStub();
      if (stub != null) {
        StubElement<?> parent = stub.getParentStub();
        if (parent != null) {
          List<? extends StubElement<?>> children = parent.getChildrenStubs();
          int position = children.indexOf(stub);
          // Position -1 means the comment is not in the list, and the last position has no next
          // sibling. For example, children [comment, class] give position 0, so the class at index
          // 1 is returned if it casts to PhpClass.
          if (position != -1 && position < children.size() - 1) {
            return ObjectUtils.tryCast(children.get(position + 1).getPsi(), PhpClass.class);
          }
          // Once the stub path is taken, a miss returns null without trying the PSI route.
          return null;
        }
      }

      // PSI route: the element after the comment, or the first element of a namespace's
      // GroupStatement body.
      PhpPsiElement phpPsiElement = docComment.getNextPsiSibling();
      PsiElement parent = docComment.getParent();
      if (parent instanceof PhpNamespace && phpPsiElement instanceof GroupStatement) {
        phpPsiElement = phpPsiElement.getFirstPsiChild();
      }
      final PhpPsiElement nextParent = phpPsiElement;
      return nextParent instanceof PhpClass ? (PhpClass) nextParent : null;
    }
    return null;
  }

  @NotNull
  public Parameter[] getParameters() {
    // With a stub, parameters come from its PARAMETER child stubs, not from the AST.
    final PhpDocMethodStub stub = getGreenStub();

    if (stub != null) {
      return stub.getChildrenByType(PhpStubElementTypes.PARAMETER, Parameter.ARRAY_FACTORY);
    }

    final ParameterList paramList = findChildByClass(ParameterList.class);

    if (paramList != null) {
      final Parameter[] result = PsiTreeUtil.getChildrenOfType(paramList, Parameter.class);
      if (result != null) {
        return result;
      }
    }

    return Parameter.EMPTY_ARRAY;
  }

  @Override
  public boolean hasRefParams() {
    return false;
  }

  @NotNull
  public PhpModifier getModifier() {
    return isStatic() ? PhpModifier.PUBLIC_IMPLEMENTED_STATIC : PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  public ASTNode getNameNode() {
    PsiElement child = findChildByType(NN);
    return child != null ? child.getNode() : null;
  }

  public PhpDocComment getDocComment() {
    // Nearest ancestor that satisfies the PhpDocComment condition.
    return PhpPsiUtil.getParentByCondition(this, PhpDocComment.INSTANCEOF);
  }

  /**
   * Does nothing: the processor is never called.
   */
  public void processDocs(final Processor<PhpDocComment> processor) {
  }

  @NotNull
  public PhpType getType() {
    // The stub's type is preferred, then the parent's type when the parent is typed, and otherwise
    // the shared PhpType.EMPTY.
    PhpDocMethodStub stub = getGreenStub();
    if (stub != null) {
      return stub.getType();
    }

    PsiElement parent = getParent();
    if (parent instanceof PhpTypedElement) {
      PhpType type = ((PhpTypedElement) parent).getType();
      return type;
    }

    return PhpType.EMPTY;
  }

  @NotNull
  public PhpType getLocalType(boolean interactive) {
    return getType();
  }

  @Nullable
  public PhpReturnType getReturnType() {
    // There is never a declared return-type element.
    return null;
  }

  public PsiElement setName(@NonNls @NotNull final String name) {
    final ASTNode nameNode = getNameNode();

    if(nameNode != null && !name.equals(getName()) ) {
      PhpDocMethod newElement = PhpPsiElementFactory.createFromText(getProject(), PhpDocMethod.class, "/** @method " + name + "()");
      assert newElement != null : name;
      nameNode.getTreeParent().replaceChild(nameNode, newElement.getNameNode());
    }

    return this;
  }

  @NotNull
  public PsiElement getNavigationElement() {
    // Navigation targets the parent element.
    return getParent();
  }

  public Collection<String> getDocExceptions() {
    // No exceptions are declared.
    return Collections.emptyList();
  }

  @NotNull
  public PhpScope getScope() {
    // The shared empty scope is returned for every instance.
    return EMPTY_SCOPE;
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    return EMPTY_SCOPE.getControlFlow();
  }

  public Icon getIcon() {
    // The icon comes from the shared MethodImpl logic.
    return MethodImpl.getIcon(this);
  }

  @NotNull
  @Override
  public Set<CharSequence> getPredefinedVariables() {
    // Always an empty set.
    return Collections.emptySet();
  }

}
