/*
 * Implements a PHP function or closure in the syntax tree, built either from a stub or from parsed
 * AST. Parameters come from the stub when one exists, otherwise from the ParameterList child. They
 * feed both scope resolution and the by-reference check. Return-type inference prefers the doc
 * comment's @return tag and otherwise walks this function's return statements. A control-flow
 * graph is built lazily, kept behind a SoftReference, and dropped whenever the subtree changes.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayFactory;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.PhpScopeProcessor;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionImpl extends PhpNamedElementImpl implements Function, StubBasedPsiElement<NamedStub> {
  @Override
  @Nullable
  public PhpDocComment getDocComment() {
    // Closures are detected by an empty name.
    if (!isClosure()) {
      return super.getDocComment();
    } else {
      // function is closure, have to get comment from parent statement
      return getDocCommentFor(getParentOfType(Statement.class));
    }
  }

  public FunctionImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.FUNCTION);
  }
  public FunctionImpl(ASTNode node) {
    super(node);
  }
  protected FunctionImpl(PhpTypedStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFunctionPresentation(this);
  }

  ArrayFactory<Parameter> ARRAY_FACTORY = new ArrayFactory<Parameter>() {
    public Parameter[] create(int count) {
      // A zero count reuses the shared empty array instead of allocating a new one.
      return (count == 0) ? Parameter.EMPTY_ARRAY : new Parameter[count];
    }
  };

  public Parameter[] getParameters() {

     // Stub-backed elements read parameter stubs directly. Otherwise the AST's ParameterList is
     // used, and a missing list or one with no parameters yields the empty array.
     if (getStub() != null) {
      return getStubOrPsiChildren(PhpStubElementTypes.PARAMETER, ARRAY_FACTORY);
     } else {
      ParameterList parameterList = PsiTreeUtil.getChildOfType(this, ParameterList.class);
      if (parameterList == null){
        return Parameter.EMPTY_ARRAY;
      }
      Parameter[] result = PsiTreeUtil.getChildrenOfType(parameterList, Parameter.class);
      if (result != null){
        return result;
      }
      return Parameter.EMPTY_ARRAY;
    }
  }

  @Override
  public boolean hasRefParams() {
    boolean hasRefParams = false;
    // Stops at the first by-reference parameter; a function with no parameters gives false.
    for (Parameter parameter : getParameters()) {
      hasRefParams = parameter.isPassByRef();
      if (hasRefParams) {
        break;
      }
    }
    return hasRefParams;
  }

  public PsiElement setName(@NonNls @NotNull String newElementName) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // getName must be non-null here. The new name leaf is taken from a constant reference built by
    // the factory and replaces the old leaf in place.
    if (nameNode != null && !getName().equals(newElementName)) {
      ConstantReference newName = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      ASTNode nameNodeNew = newName.getNameNode();
      assert nameNodeNew != null;
      nameNode.getTreeParent().replaceChild(nameNode, nameNodeNew);
    }
    return this;  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpFunction(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    boolean mustStop = false;
    // Parameters are offered only to lookups coming from inside the function body.
    if (lastParent != null) {
      for(Parameter parameter : getParameters()) {
        if (!processor.execute(parameter, state)) {
          mustStop = true;
          break;
        }
      }
    }
    // The scope-change event is sent even when the processor asked to stop, so it always sees the
    // function boundary before returning.
    processor.handleEvent(PhpScopeProcessor.PHP_SCOPE_CHANGED, this);
    if (mustStop) {
      return false;
    }
    return super.processDeclarations(processor, state, lastParent, place);
  }



  @Override
  public Icon getIcon() {
    return PhpIcons.FUNCTION;
  }

  public boolean isClosure() {
    // An empty name marks an anonymous function.
    return getName().length() == 0;
  }

  public PhpType[] getExceptionClasses() {
    final Set<PhpType> exceptionClasses = new THashSet<PhpType>();
    accept(new PhpRecursiveElementVisitor(){
        public void visitPhpElement(PhpPsiElement element) {
          // The expression under each THROW becomes one PhpType. Throw nodes are not descended
          // further, and the set merges equal types.
          if (element.getNode().getElementType() == PhpElementTypes.THROW) {
            PhpExpression expression = PsiTreeUtil.getChildOfType(element, PhpExpression.class);
            if (expression != null) {
              PhpType exceptionClass = new PhpType();
              exceptionClass.add(expression);

              exceptionClasses.add(exceptionClass);
            }
          } else {
            super.visitPhpElement(element);
          }
        }
      }
    );
    return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
  }

  public String getFQN() {
    // Plain concatenation with no separator inserted here.
    return getNamespaceName() + getName();
  }

  @NotNull
  public PhpType getLocalType() {
    final PhpType type = new PhpType();
    // try assert return type through annotation
    final PhpDocComment comment = getDocComment();
    if (comment != null) {
      final PhpDocReturnTag tag = comment.getReturnTag();
      type.add(tag);
    }

    // infer return type from return statements
    if (type.isEmpty()) {

      // Abstract methods have no body to infer from, so their type stays empty rather than void.
      if ((this instanceof Method) && ((Method)this).isAbstract()) {
        // just do nothing for abstract methods
      }  else {
        // only from return statements in current
        // function scope!
        final int[] returnCount = {0};
        accept(new PhpRecursiveElementVisitor() {
          public void visitPhpFunction(Function function) {
            // skipping other functions
            if (function == FunctionImpl.this) {
              super.visitPhpFunction(function);
            }
          }

          public void visitPhpReturn(PhpReturn returnStatement) {
            PsiElement value = returnStatement.getArgument();
            // A bare `return;` adds nothing. If no return with a value is found, the type is VOID:
            // a function with only `return;` infers VOID.
            if (value != null) {
              type.add(value);
              returnCount[0]++;
            }
          }
        });

        if (returnCount[0] == 0) type.add(PhpType.VOID);
      }
    }
    return type;
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    // The cache is empty on first call, after the collector cleared the soft reference, or after
    // an edit. In each case the graph is rebuilt and cached again.
    PhpControlFlow myControlFlow = getRefValue(myControlFlowRef);
    if (myControlFlow == null) {
      PhpControlFlowBuilder builder = new PhpControlFlowBuilder(this);
      myControlFlow = builder.build();
      myControlFlowRef = new SoftReference<PhpControlFlow>(myControlFlow);
    }
    return myControlFlow;
  }

  @Nullable
  private static <T> T getRefValue(SoftReference<T> reference) {
    return reference != null ? reference.get() : null;
  }

  public void subtreeChanged() {
    super.subtreeChanged();
    // Any edit inside the function invalidates the cached control flow so the next call rebuilds
    // it.
    if (myControlFlowRef != null) {
      myControlFlowRef.clear();
    }
  }

  /**
   * Null until the first getControlFlow call.
   */
  private SoftReference<PhpControlFlow> myControlFlowRef;
  public static final boolean INFER_FROM_RETURN = true;

  @NotNull
  public Set<String> getPredefinedVariables() {
    // Always returns an empty, immutable set.
    final Set<String> set = Collections.emptySet();
    return set;
  }
}
