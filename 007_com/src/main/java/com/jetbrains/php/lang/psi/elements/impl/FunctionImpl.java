/*
 * Represents a PHP function or closure (a closure is one whose name is empty) as a PSI element,
 * built either from a syntax node or from a stub. It exposes parameters, renaming, doc comment
 * lookup and an inferred return type. getLocalType merges three sources in turn: an explicit
 * return-type class reference, a PHPDoc return tag, and, if both give nothing, bounded scans of
 * the body made by scanTree, which hands each return it finds to visitReturn. A scope is created
 * on first use, cached in myScope for control-flow queries, and cleared whenever the subtree
 * changes.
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
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FunctionImpl extends PhpNamedElementImpl implements Function, StubBasedPsiElement<NamedStub> {
  private PhpScope myScope;

  public FunctionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpDocComment getDocComment() {
    // A closure has no doc block of its own, so the block is borrowed from the enclosing
    // assignment or return, or failing that from the statement around it. For a closure the result
    // is null when none is found; it never falls back to the superclass lookup.
    if (isClosure()) {
      // assume it returns doc comment block of the closure's backbone elements
      PsiElement owner = getParent();
      if (PhpPsiUtil.isOfType(owner, PhpElementTypes.CLOSURE)) {
        owner = owner.getParent();
        if ((owner instanceof AssignmentExpression) || (owner instanceof PhpReturn)) {
          PhpDocComment result = PhpPsiUtil.getDocCommentFor((PhpPsiElement)owner);
          if (result == null) {
            owner = owner.getParent();
            if (owner instanceof Statement) {
              result = PhpPsiUtil.getDocCommentFor((Statement)owner);
            }
          }
          if (null != result) {
            // Tags the borrowed comment with this function as its owner, since the comment is
            // physically attached to another element.
            result.putUserData(PhpDocComment.OWNER_KEY, this);
            return result;
          }
        }
      }
      return null;
    }
    return super.getDocComment();
  }

  protected FunctionImpl(final PhpTypedStub stub, @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public FunctionImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.FUNCTION);
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFunctionPresentation(this);
  }

  @NotNull
  public Parameter[] getParameters() {
    // With a stub present, parameters come from stub children, so the file's syntax tree does not
    // have to be loaded.
    if (getStub() != null) {
      return getStubOrPsiChildren(PhpStubElementTypes.PARAMETER, Parameter.ARRAY_FACTORY);
    }

    // On the syntax-tree path, only the first ParameterList child is read; if there is none, the
    // result is the shared empty array.
    final ParameterList parameterList = PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
    if (parameterList == null) {
      return Parameter.EMPTY_ARRAY;
    }
    final List<Parameter> params = PhpPsiUtil.getChildren(parameterList, Parameter.INSTANCEOF);
    return params.isEmpty() ? Parameter.EMPTY_ARRAY : params.toArray(new Parameter[params.size()]);
  }

  public boolean hasRefParams() {
    // True as soon as any parameter is passed by reference, stopping at the first one; false when
    // there are no parameters.
    boolean res = false;
    for (Parameter param : getParameters()) {
      res = param.isPassByRef();
      if (res) {
        break;
      }
    }
    return res;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // Renames only when a name node exists and the name actually differs. The new name node is
    // taken from a throwaway constant reference made by the factory, and the assert relies on that
    // factory result carrying a name node.
    if (nameNode != null && !getName().equals(name)) {
      ConstantReference newConstantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      assert newConstantReference.getNameNode() != null;
      nameNode.getTreeParent().replaceChild(nameNode, newConstantReference.getNameNode());
    }
    return this;
  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpFunction(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  public Icon getIcon() {
    return PhpIcons.FUNCTION;
  }

  public boolean isClosure() {
    // The empty name is the only test used for closures, so getDocComment and the other closure
    // checks all depend on it.
    return getName().length() == 0;
  }

  @NotNull
  public String getFQN() {
    // Joins the namespace name and the name directly, with no separator added between them.
    return getNamespaceName() + getName();
  }

  @NotNull
  public PhpType getLocalType(final boolean interactive) {
    PhpType result = new PhpType();

    PsiElement returnType = getReturnType();
    // Primitive type names, as judged by PhpType.isPrimitiveType, are added as written; any other
    // class reference is added by its fully qualified name.
    if (returnType instanceof ClassReference) {
      String type = returnType.getText();
      result.add(PhpType.isPrimitiveType(type) ? type : ((ClassReference)returnType).getFQN());
    }

    PhpDocComment docBlock = getDocComment();
    // The doc return tag is used only in non-interactive mode.
    if (!interactive && docBlock != null) {
      PhpDocReturnTag ret = docBlock.getReturnTag();
      result.add(ret);
    }

    // check function body if still unknown
    if (result.isEmpty()) {

      // An abstract method has no body to scan, so its possibly empty result is returned as is.
      if (this instanceof Method && ((Method)this).isAbstract()) {
        return result;
      }
      else {
        // scan tree
        int count = 0;
        // First pass is depth-first with 20 elements. A second depth-first pass in the opposite
        // direction runs only if the first found nothing. A breadth-first pass with 30 elements
        // runs in interactive mode, or when both earlier passes found nothing. Counts add up
        // across passes.
        count += scanTree(this, result, false, true, 20, interactive);
        if (count == 0) {
          count += scanTree(this, result, true, true, 20, interactive);
        }
        if (interactive || count == 0) {
          count += scanTree(this, result, false, false, 30, interactive);
        }

        if (result.isEmpty()) {
          // Falls back to VOID when no return or yield was seen at all, and to MIXED when some
          // were seen but added no type.
          result.add(count == 0 ? PhpType.VOID : PhpType.MIXED);
        }
      }
    }

    return result;
  }

  public PsiElement getReturnType() {
    // Returns the first ClassReference child, or null when there is none.
    final ClassReference referenceElement = PhpPsiUtil.getChildByCondition(this, ClassReference.INSTANCEOF);
    return referenceElement;
  }

  private static void visitReturn(PhpReturn ret, PhpType result) {
    final PsiElement value = ret.getArgument();
    // A bare return adds VOID. A return of $this adds "$this". A variable adds the types of its
    // local declarations. Any other expression is added as an element.
    if (value != null) {
      if (PhpLangUtil.isThisReference(value)) {
        result.add("$this");
      }
      else if (value instanceof Variable) {
        final Collection<? extends PhpNamedElement> vars = ((Variable)value).resolveLocal();
        if (vars.size() > 0) {

          // infer the result from fetched variable type
          int count = 0;
          for (PhpNamedElement var : vars) {
            result.add(var.getType());

            // The check runs after each add and count starts at 0, so the loop breaks on the
            // seventh declaration: at most seven types are merged.
            if (count++ > 5) {
              break;
            }
          }
        }
      }
      else {
        result.add(value);
      }
    }
    else {
      result.add(PhpType.VOID);
    }
  }

  /**
   * Scan an AST tree to find return statements.
   * @param root     element to start the search from
   * @param result   type to collect the found return types into
   */
  private static int scanTree(PsiElement root, PhpType result, boolean reverse, boolean depthFirst, int limit, boolean visitAll) {
    // The deque serves as a stack when depthFirst pushes children at the front, and as a queue
    // otherwise. Only Statement children are enqueued, so returns or yields inside non-statement
    // children are never reached.
    final Deque<PsiElement> q = new ArrayDeque<PsiElement>();
    q.addLast(root);

    // wind up the AST tree search:
    int c = 0;
    int count = 0;
    // The limit counts removed elements, not returns found. With limit 20 the scan ends after 20
    // elements even if the deque still holds work.
    while (!q.isEmpty() && c++ < limit) {

      // get tree elements
      PsiElement ret = q.removeFirst();
      if (ret instanceof PhpReturn || ret instanceof PhpYield) { // found a return statement
        count++;

        result.add(ret);
        if (ret instanceof PhpYield) {
          // A yield also adds \Generator. Yields raise count but are never checked against the
          // early stop.
          result.add("\\Generator");
        }

        if (ret instanceof PhpReturn) {
          visitReturn((PhpReturn)ret, result);

          // Unless visitAll is set, the scan stops once count exceeds 3, checked only right after
          // a return.
          if (!visitAll && count > 3) {
            return count; // stop searching for more
          }
        }
      }

      // With addFirst, a forward pass over children A, B, C leaves C, B, A at the front, so the
      // last child is explored first. Setting reverse flips this.
      for (int i = reverse ? ret.getChildren().length - 1 : 0; reverse ? i >= 0 : i < ret.getChildren().length; i += reverse ? -1 : 1) {
        final PsiElement l = ret.getChildren()[i];
        if (l instanceof Statement) {
          if (depthFirst) {
            q.addFirst(l);
          } else {
            q.addLast(l);
          }
        }
      }
    }
    return count;
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @NotNull
  public PhpScope getScope() {
    // The scope is built lazily and kept until subtreeChanged clears it.
    if (this.myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    if (this.myScope != null) {
      // Clearing the cached scope makes later control-flow queries reflect the edited body; the
      // scope object itself is reused.
      this.myScope.clear();
    }
  }

  @Override
  @NotNull
  public Set<CharSequence> getPredefinedVariables() {
    // Reports no predefined variables.
    return Collections.emptySet();
  }
}
