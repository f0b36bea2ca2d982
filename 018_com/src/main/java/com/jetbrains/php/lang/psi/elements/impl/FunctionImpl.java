/*
 * Represents a PHP function or closure as a syntax-tree element, built either from a parse-tree
 * node or from a stored stub. Parameters are read from the stub when one exists, and otherwise
 * from the parameter list in the tree. A scope object is created on first use and supplies the
 * control flow graph. getExceptionClasses walks that graph backward from the exit to collect
 * thrown types that no matching catch handles, and subtreeChanged clears the scope so the graph is
 * rebuilt after edits. getLocalType prefers the doc comment's return tag and otherwise infers the
 * type from return statements in this function's own body.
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
import com.intellij.util.ArrayFactory;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.PhpScopeProcessor;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FunctionImpl extends PhpNamedElementImpl implements Function, StubBasedPsiElement<NamedStub> {
  public FunctionImpl(ASTNode node) {
    super(node);
  }

  protected FunctionImpl(PhpTypedStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public PhpDocComment getDocComment(){
    if (isClosure()) {
      return PhpPsiUtil.getDocCommentFor(getParentOfType(Statement.class));
    }
    return super.getDocComment();
  }

  public FunctionImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.FUNCTION);
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFunctionPresentation(this);
  }

  /**
   * For a count of zero it hands back the shared empty array instead of allocating a new one;
   * getStubOrPsiChildren calls it to size the result.
   */
  ArrayFactory<Parameter> ARRAY_FACTORY = new ArrayFactory<Parameter>() {
    public Parameter[] create(int count) {
      return count == 0 ? Parameter.EMPTY_ARRAY:new Parameter[count];
    }
  };

  public Parameter[] getParameters() {
    // With a stub, parameters come from stub children without loading the tree; otherwise the
    // first ParameterList child is scanned, and if there is none the result is empty.
    if (getStub() != null) {
      return getStubOrPsiChildren(PhpStubElementTypes.PARAMETER, ARRAY_FACTORY);
    }
    final ParameterList element = (ParameterList)PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
    if (element == null) {
      return Parameter.EMPTY_ARRAY;
    }
    final List<Parameter> childrenOfType = PhpPsiUtil.getChildren(element, Parameter.INSTANCEOF);
    return childrenOfType != null ? childrenOfType.toArray(new Parameter[childrenOfType.size()]) : Parameter.EMPTY_ARRAY;
  }

  /**
   * The flag is overwritten on each pass, so the break is what keeps a true value: without it, a
   * by-value parameter after a by-reference one would reset the result to false.
   */
  public boolean hasRefParams() {
    boolean hasRefParams = false;
    Parameter[] parameters = getParameters();
    for (Parameter parameter : parameters) {
      hasRefParams = parameter.isPassByRef();
      if(hasRefParams){
        break;
      }
    }
    return hasRefParams;
  }

  public static final boolean INFER_FROM_RETURN = true;
  private PhpScope myScope;

  /**
   * The new name token is taken from a freshly parsed constant reference and swapped in for the
   * old name node; nothing changes if the name is the same or there is no name node, and the
   * element itself is returned either way.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !getName().equals(name)) {
      final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      final ASTNode node = constantReference.getNameNode();
      assert node != null;
      nameNode.getTreeParent().replaceChild(nameNode, node);
    }

    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpFunction(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    boolean found = false;
    // Parameters are offered only when lastParent is non-null, meaning resolution started inside
    // this function; a false return from the processor means it found its target, so delegation to
    // the superclass is skipped and false is returned.
    if (lastParent != null) {
      for (Parameter parameter : getParameters()) {
        if (!processor.execute(parameter, state)) {
          found = true;
          break;
        }
      }
    }
    // The scope-change event is sent whether or not a parameter matched, before any delegation.
    processor.handleEvent(PhpScopeProcessor.PHP_SCOPE_CHANGED, this);
    return found ? false : super.processDeclarations(processor, state, lastParent, place);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.FUNCTION;
  }

  @Override
  public boolean isClosure() {
    // An empty name marks an anonymous function, which is also why getDocComment and getFQN depend
    // on this check.
    return getName().length() == 0;
  }

  @Override
  public PhpType[] getExceptionClasses() {
    // Each throw becomes its own PhpType built from the thrown argument; the set drops equal
    // types, so two throws of the same class give one entry.
    final Set<PhpType> exceptionClasses = new THashSet<PhpType>();
    // The walk starts at the exit point and moves backward over predecessors, ignoring initial
    // back edges; returning true from the callback keeps it going until every reachable throw has
    // been seen.
    PhpControlFlowUtil
      .processPredecessorsIgnoreInitialBackEdges(getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
        @Override
        public boolean processThrowInstruction(PhpThrowInstruction instruction) {
          final PhpType exceptionClass = new PhpType();
          exceptionClass.add(instruction.getArgument());
          if (!(isExceptionCaught(instruction, exceptionClass)))
            exceptionClasses.add(exceptionClass);
          return true;
        }
      });

    return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);

  }

  /**
   * A throw counts as caught when any catch target leads directly to a catch condition whose
   * declared class type accepts the thrown type, with the project index used for the class
   * hierarchy; catch conditions without a class reference are skipped.
   */
  private boolean isExceptionCaught(PhpThrowInstruction throwInstruction, PhpType exceptionClass) {
    Collection<PhpHostInstruction> hostInstructions = throwInstruction.getCatchTargets();
    for (PhpHostInstruction host : hostInstructions) {
      for (PhpInstruction successor : host.getSuccessors()) {
        if (successor instanceof PhpCatchConditionInstruction) {
          ClassReference classRef = ((PhpCatchConditionInstruction)successor).getExceptionType();
          if (classRef != null) {
            if (classRef.getType().isConvertibleFrom(exceptionClass, PhpIndex.getInstance(getProject())))
              return true;
          }
        }
      }
    }
    return false;
  }

  public String getFQN() {
    // The namespace name and the function name are joined directly, with no separator added here.
    return getNamespaceName() + getName();
  }

  @NotNull
  public PhpType getLocalType() {
    PhpType type = new PhpType();
    PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      PhpDocReturnTag returnTag = docComment.getReturnTag();
      type.add(returnTag);
    }
    // The body is inferred from only when the doc comment gave no type; an abstract method has no
    // body, so it returns the empty type rather than void.
    if (type.isEmpty()) {
      if (this instanceof Method && ((Method)this).isAbstract()) {
        return type;
      }
      // A one-element array lets the anonymous visitor increment the count, since a captured local
      // must be effectively final.
      final int[] returnCount = {0};
      final com.jetbrains.php.lang.psi.elements.Function function = this;
      accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpFunction(com.jetbrains.php.lang.psi.elements.Function aFunction) {
          // The visitor descends only into this function, so return statements inside nested
          // closures or functions do not add to its type.
          if (aFunction == function) {
            super.visitPhpFunction(aFunction);
          }
        }

        @Override
        public void visitPhpReturn(PhpReturn returnStatement) {
          final PsiElement value = returnStatement.getArgument();
          if (value != null) {
            // `return $this;` is recorded as the literal type "$this" rather than being resolved.
            if (PhpLangUtil.isThisReference(value)) {
              type.add("$this");
            }
            else {
              type.add(value);
            }
            returnCount[0]++;
          }
        }
      });
      // Only returns with a value are counted, so a body with just `return;` is typed void, while
      // one with `return 1;` and `return;` gets count 1 and no void.
      if (returnCount[0] == 0) {
        type.add(PhpType.VOID);
      }
    }

    return type;
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @NotNull
  public PhpScope getScope() {
    // The scope is created on first request and kept; subtreeChanged clears its contents instead
    // of dropping it.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    // Clearing the cached scope after any edit in the subtree makes the next getControlFlow call
    // rebuild the graph from the current code.
    super.subtreeChanged();
    if (myScope != null) {
      myScope.clear();
    }
  }

  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // A plain function or closure declares no predefined variables, so the set is always empty
    // here.
    return Collections.emptySet();
  }
}
