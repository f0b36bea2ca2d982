/*
 * Represents a PHP function or closure as a syntax-tree element that can be backed either by a
 * stored stub or by the parsed tree, and most getters read the stub when one is loaded. The return
 * type is built in layers: the stub's type if present, else the declared return type plus the doc
 * comment's return tag, else a type inferred by scanning the body for return and yield statements.
 * A closure's doc comment is looked up on the assignment or return that holds it. A lazily created
 * scope supplies the control flow and is cleared whenever the subtree changes.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionImpl extends PhpNamedElementImpl<PhpNamedStub> implements Function, StubBasedPsiElement<NamedStub> {

      /**
       * Created on first use by getScope and cleared, but kept, by subtreeChanged, so the control
       * flow it holds follows edits to the body.
       */
      private PhpScope myScope;

      public FunctionImpl(ASTNode node) {
            super(node);
      }

      protected FunctionImpl(PhpNamedStub stub, @NotNull IStubElementType nodeType) {
            super(stub, nodeType);
      }

      public PhpDocComment getDocComment() {
            if (isClosure()) {
                  PsiElement parent = getParent();
                  if(PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
                        parent = parent.getParent();
                        if (parent instanceof AssignmentExpression || parent instanceof PhpReturn) {
                              PhpDocComment comment = PhpPsiUtil.getDocCommentFor((PhpPsiElement) parent);
                              if (comment == null) {
                                    parent = parent.getParent();
                                    if (parent instanceof Statement) {
                                          comment = PhpPsiUtil.getDocCommentFor((Statement) parent);
                                    }
                              }
                              if (comment != null) {
                                    // The comment belongs to another element, so this closure is
                                    // recorded as its owner before it is handed back.
                                    comment.putUserData(PhpDocComment.OWNER_KEY, this);
                                    return comment;
                              }
                        }
                  }

                  // A closure in any other position gets null and never falls back to the
                  // named-function lookup.
                  return null;
            }
            else return super.getDocComment();
      }

      public FunctionImpl(PhpFunctionStub stub) {
            super(stub, PhpStubElementTypes.FUNCTION);
      }

      public ItemPresentation getPresentation() {
            return PhpPresentationUtil.getFunctionPresentation(this);
      }

      @NotNull
      public Parameter[] getParameters() {
            // With a stub loaded, parameters come from stub children so the file need not be
            // parsed; otherwise they are the Parameter children of the parameter list.
            if (getGreenStub() != null) {
                  return getStubOrPsiChildren(PhpStubElementTypes.PARAMETER, Parameter.ARRAY_FACTORY);
            }
            final ParameterList element = PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
            // A missing parameter list or one with no Parameter children both yield the shared
            // empty array.
            return (element == null) ?
                    Parameter.EMPTY_ARRAY :
                    (PhpPsiUtil.getChildren(element, Parameter.INSTANCEOF).isEmpty()) ?
                            Parameter.EMPTY_ARRAY :
                            PhpPsiUtil.getChildren(element, Parameter.INSTANCEOF).toArray(Parameter.EMPTY_ARRAY);
      }

      /**
       * True once any parameter is passed by reference; false when there are no parameters.
       */
      public boolean hasRefParams() {
            boolean hasRefParams = false;
            final Parameter[] parameters = getParameters();
            for (Parameter parameter : parameters) {
                  hasRefParams = parameter.isPassByRef();
                  if (hasRefParams) {
                        break;
                  }
            }
            return hasRefParams;
      }

      public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
            final ASTNode nameNode = getNameNode();

            // Renaming is a no-op when there is no name node or the name is unchanged; otherwise a
            // throwaway constant reference is parsed only to obtain a name token, which is spliced
            // in place of the old one.
            if (nameNode != null && !getName().equals(name)) {
                  final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
                  final ASTNode nameNode2 = constantReference.getNameNode();
                  assert nameNode2 != null;
                  nameNode.getTreeParent().replaceChild(nameNode, nameNode2);
            }
            return this;
      }

      public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
            if (psiElementVisitor instanceof PhpElementVisitor) ((PhpElementVisitor) psiElementVisitor).visitPhpFunction(this);
            else super.accept(psiElementVisitor);
      }

      public Icon getIcon() {
            return PhpIcons.FUNCTION;
      }

      /**
       * An empty name marks a closure, which is why closure-specific paths elsewhere test this.
       */
      public boolean isClosure() {
            return getName().length() == 0;
      }

      @NotNull
      public String getFQN() {
            // For a closure the name is empty, so the result is the namespace name alone.
            return getNamespaceName() + getName();
      }

      @NotNull
      public PhpType getLocalType(boolean interactive) {
            // A stored stub type wins outright. Without one, a function declared ': int' with
            // '@return string' gives int plus string when not interactive, only int when
            // interactive, and inference runs only when both are empty.
            final PhpTypedStub stub = (PhpTypedStub) getGreenStub();
            if (stub != null) {
                  return stub.getType();
            }

            final PhpType result = new PhpType();
            result.add(getDeclaredType());
            if (!interactive) {
                  result.add(getDocType());
            }
            if (!result.isEmpty()) {
                  return result;
            }
            return getInferredType(interactive);
      }

      @NotNull
      public PhpType getDeclaredType() {
            final PhpReturnType returnType = getReturnType();
            return returnType != null ? returnType.getType() : PhpType.EMPTY;
      }

      @NotNull
      public PhpType getDocType() {
            // The return tag may be absent; whatever it holds is added to a fresh type.
            final PhpDocComment docComment = getDocComment();
            if(docComment != null) {
                  final PhpDocReturnTag returnTag = docComment.getReturnTag();
                  return new PhpType().add(returnTag);
            }
            return PhpType.EMPTY;
      }

      @NotNull
      public PhpType getInferredType() {
            return getInferredType(true);
      }

      @NotNull
      private PhpType getInferredType(boolean interactive) {
            final PhpType result = new PhpType();

            // Abstract methods have no body to scan, so an empty type is returned rather than void
            // or mixed.
            if (this instanceof Method && ((Method) this).isAbstract()) return result;

            // Up to three passes share one result: a depth-first pass, a reversed depth-first pass
            // if nothing was found, then a breadth-first pass of 30 when interactive or still
            // empty. The count only matters for its zero checks, so returns seen by more than one
            // pass do no harm.
            int returnsCounter = 0;
            returnsCounter += scanTree(this, result, false, true, 20, interactive);
            if (returnsCounter == 0) {
                  returnsCounter += scanTree(this, result, true, true, 20, interactive);
            }

            if (interactive || returnsCounter == 0) {
                  // Try to scan whole function for return statements.
                  returnsCounter += scanTree(this, result, false, false, 30, interactive);
            }

            // No returns and no types found means void; void then keeps mixed from being added.
            // Returns that produced no type give mixed instead.
            if (returnsCounter == 0 && result.isEmpty()) {
                  result.add(PhpType.VOID);
            }
            if (result.isEmpty()) {
                  result.add(PhpType.MIXED);
            }

            return result;
      }

      @Nullable
      public PhpReturnType getReturnType() {
            return PhpPsiUtil.getChildByCondition(this, PhpReturnType.INSTANCEOF);
      }

      /**
       * The $this reference is kept as the literal '$this', a local variable is replaced by the
       * types of its definitions, and any other value is added as is; a bare return adds void.
       */
      private static void visitReturn(PhpReturn statement, PhpType container) {
            // return value.
            final PsiElement value = statement.getArgument();
            if (value != null) {
                  {
                        if (PhpLangUtil.isThisReference(value)) {
                              container.add("$this");
                        } else if (value instanceof Variable) {
                              // expand locals
                              final Collection<? extends PhpNamedElement> definitions = ((Variable) value).resolveLocal();
                              if (definitions.size() > 0) {
                                    int counter = 0;
                                    for (final PhpNamedElement definition : definitions) {
                                          container.add(definition.getType());
                                          // The check runs after each add with the count before
                                          // increment, so at most seven definitions are used: the
                                          // seventh sees 6 > 5 and stops.
                                          if (counter++ > 5) break;
                                    }
                              }
                        } else {
                              container.add(value);
                        }
                  }
            } else {
                  container.add(PhpType.VOID);
            }
      }

      /**
       * Returns how many return and yield statements were found; their types are added to the
       * given type as they are met.
       */
      private static int scanTree(final PsiElement scope, PhpType type, final boolean reverseOrder, final boolean depthFirst, final int statementLimit, final boolean interactive) {
            // traverse statements breadth first or depth first, up to statementLimit.
            final Deque<PsiElement> q = new ArrayDeque<PsiElement>();
            q.addLast(scope);
            int statementCounter = 0;
            int returnCounter = 0;
            // The limit counts dequeued elements, the starting scope included, so a limit of 20
            // looks at the scope plus 19 statements at most.
            while (!q.isEmpty() && statementCounter++ < statementLimit) {
                  final PsiElement element = q.removeFirst();
                  if (element instanceof PhpReturn || element instanceof PhpYield) {
                        returnCounter++;

                        // The statement itself is added, then yields also add Generator and
                        // returns add their value's type.
                        type.add(element);

                        if (element instanceof PhpYield) {
                              type.add("\\Generator");
                        }

                        if (element instanceof PhpReturn) {
                              visitReturn((PhpReturn) element, type);

                              // In non-interactive mode the fourth return stops the scan, and that
                              // return's children are not enqueued.
                              if (!interactive && returnCounter > 3) {
                                    // Enough for weak type calculation
                                    break;
                              }
                        }
                  }

                  final PsiElement[] children = element.getChildren();
                  // Only Statement children are queued, so anything under a non-statement child is
                  // never reached. With depthFirst, addFirst reverses the loop's order: children
                  // A, B, C taken forward are processed C first, so reverseOrder=true is the pass
                  // that visits A first.
                  for (int i = reverseOrder ? children.length - 1 : 0; reverseOrder ? i >= 0 : i < children.length; i += reverseOrder ? -1 : 1) {
                        final PsiElement child = children[i];
                        if (child instanceof Statement) {
                              if (depthFirst) {
                                    q.addFirst(child);
                              } else {
                                    q.addLast(child);
                              }
                        }
                  }
            }

            return returnCounter;
      }

      public Collection<String> getDocExceptions() {
            // Exceptions are read from a function stub when one is loaded, else parsed from the
            // doc comment.
            final PhpTypedStub stub = (PhpTypedStub) getGreenStub();
            if (stub instanceof PhpFunctionStub) {
                  return ((PhpFunctionStub) stub).getDocExceptions();
            }
            return getDocExceptions(this);
      }

      @NotNull
      protected static Collection<String> getDocExceptions(@NotNull Function function) {
            final PhpDocComment docComment = function.getDocComment();
            if(docComment != null) {
                  // Case-insensitive hashing merges names that differ only by letter case, so
                  // \Foo\BarException and \foo\barexception count once.
                  Set<String> exceptions = ContainerUtil.newTroveSet(CaseInsensitiveStringHashingStrategy.INSTANCE);
                  for (PhpType classType : docComment.getExceptionClasses()) {
                        exceptions.addAll(classType.getTypes());
                  }
                  return exceptions;
            }

            // No doc comment gives an empty, unmodifiable set.
            return Collections.emptySet();
      }

      @NotNull
      public PhpControlFlow getControlFlow() {
            return getScope().getControlFlow();
      }

      @Override
      @NotNull
      public PhpScope getScope() {
            // Built once per element; the same object is reused after subtreeChanged clears its
            // content.
            if (myScope == null) {
                  myScope = new PhpScopeImpl(this);
            }

            return myScope;
      }

      @Override
      public void subtreeChanged() {
            super.subtreeChanged();
            // Clearing rather than discarding the scope means callers holding it see fresh control
            // flow after an edit.
            if (myScope != null) {
                  myScope.clear();
            }
      }

      @NotNull
      @Override
      public Set<CharSequence> getPredefinedVariables() {
            // A function has no predefined variables, so an empty, unmodifiable set is returned.
            return Collections.emptySet();
      }
}
