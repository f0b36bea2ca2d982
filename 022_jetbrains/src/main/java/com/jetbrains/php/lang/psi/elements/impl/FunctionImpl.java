/*
 * Implements the PSI element for a PHP function or closure, built either from a syntax node or
 * from a stub. Names and parameters come from the stub when one exists, otherwise from the tree. A
 * closure, recognized by its empty name, borrows its doc comment from the assignment, return or
 * statement around it. getLocalType assembles the return type from a declared type and the doc
 * @return tag. Failing those, it runs a bounded walk over nested statements that collects every
 * return and yield it reaches. A lazily created scope backs getControlFlow and is cleared whenever
 * the subtree changes.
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

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FunctionImpl extends PhpNamedElementImpl implements Function, StubBasedPsiElement<NamedStub> {
    /**
     * Created on the first getScope call, then kept for the life of the element and only cleared
     * by subtreeChanged.
     */
    private PhpScope myScope;

    public FunctionImpl(ASTNode node) {
        super(node);
    }

    @Override
    public PhpDocComment getDocComment() {
        if (isClosure()) {
            PsiElement parent = getParent();

            // Only a function wrapped in a CLOSURE node is looked at. The grandparent is the
            // expression the closure sits in.
            if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE) {
                parent = parent.getParent();

                if (parent instanceof AssignmentExpression || parent instanceof PhpReturn) {
                    PhpDocComment docComment = PhpPsiUtil.getDocCommentFor((PhpPsiElement) parent);

                    if (docComment == null) {

                        // When the assignment or return has no doc comment of its own, the
                        // statement enclosing it is tried next.
                        parent = parent.getParent();

                        if (parent instanceof Statement) {
                            docComment = PhpPsiUtil.getDocCommentFor((Statement) parent);
                        }
                    }

                    if (docComment != null) {
                        // Marks this function as the owner of the borrowed comment, because the
                        // comment sits on another element of the tree.
                        docComment.putUserData(PhpDocComment.OWNER_KEY, this);
                        return docComment;
                    }
                }
            }

            // A closure never falls back to the inherited doc comment lookup, so an unmatched
            // closure has none.
            return null;
        }
        else {
            return super.getDocComment();
        }
    }

    protected FunctionImpl(final PhpTypedStub stub, @NotNull IStubElementType nodetype) {
        super(stub, nodetype);
    }

    public FunctionImpl(final PhpTypedStub stub) {
        super(stub, PhpStubElementTypes.FUNCTION);
    }

    @Override
    public ItemPresentation getPresentation() {
        return PhpPresentationUtil.getFunctionPresentation(this);
    }

    @NotNull
    public Parameter[] getParameters() {
        // With a stub present, parameters are read from the stub children; otherwise they come
        // from the ParameterList child in the tree.
        if (getStub() != null) {
            return getStubOrPsiChildren(PhpStubElementTypes.PARAMETER, Parameter.ARRAY_FACTORY);
        }

        ParameterList parameterList = PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
        if (parameterList == null) return Parameter.EMPTY_ARRAY;
        List<Parameter> parameters = PhpPsiUtil.getChildren(parameterList, Parameter.INSTANCEOF);

        // A missing parameter list and a null child list both give the shared empty array.
        return parameters != null ? parameters.toArray(new Parameter[parameters.size()]) : Parameter.EMPTY_ARRAY;
    }

    public boolean hasRefParams() {
        boolean hasRefParams = false;
        Parameter[] parameters = getParameters();

        for (Parameter parameter : parameters) {
            // Stops at the first by-reference parameter. With no parameters the result stays
            // false.
            hasRefParams = parameter.isPassByRef();
            if (hasRefParams) break;
        }

        return hasRefParams;
    }

    @Override
    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
        final ASTNode nameNode = this.getNameNode();
        // Renaming to the current name does nothing. Otherwise the new identifier node is taken
        // from a freshly built constant reference and swapped in place of the old name node.
        if (nameNode != null && !this.getName().equals(name)) {
            final ConstantReference refElementNew = PhpPsiElementFactory.createConstantReference(getProject(), name);
            final ASTNode treeElementNew = refElementNew.getNameNode();
            assert treeElementNew != null;
            nameNode.getTreeParent().replaceChild(nameNode, treeElementNew);
        }
        return this;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) psiElementVisitor).visitPhpFunction(this);
        } else {
            super.accept(psiElementVisitor);
        }
    }

    @Override
    public Icon getIcon() {
        return PhpIcons.FUNCTION;
    }

    @Override
    public boolean isClosure() {
        // getName is dereferenced directly, so a null name would throw here; an empty name marks a
        // closure.
        return this.getName().length() == 0;
    }

    public String getFQN() {
        // The namespace name is joined directly to the function name, with no separator added
        // here.
        return getNamespaceName() + getName();
    }

    @NotNull
    public PhpType getLocalType(boolean interactive) {
        // order is important
        PhpType type = new PhpType();

        PsiElement mayBeReturnType = getReturnTypeDecl();
        // A declared return type goes in first. The doc @return tag is consulted only in
        // non-interactive mode.
        if (mayBeReturnType != null) type.add(mayBeReturnType);

        PhpDocComment phpDocComment = this.getDocComment();
        if (!interactive && phpDocComment != null) {
            PhpDocReturnTag returnTag = phpDocComment.getReturnTag();
            type.add(returnTag);
        }

        if (type.isEmpty()) {
            // The body is scanned only when neither source gave a type. Abstract methods are
            // returned with the empty type.
            if (this instanceof Method && ((Method) this).isAbstract()) return type;

            int count = 0;
            // Up to three scans run. The first is depth-first with up to 20 visits. The second is
            // depth-first with children reversed and runs only if the first found no return or
            // yield. The third is breadth-first with up to 30 visits and runs when interactive or
            // still nothing was found. For example, a lone return met only after 20 visits is
            // missed by the first two and found by the third.
            count += scanTree(this, type, false, true, 20, interactive);
            if (count == 0) count += scanTree(this, type, true, true, 20, interactive);
            if (interactive || count == 0) count += scanTree(this, type, false, false, 30, interactive);
            // A function with no return or yield in the scanned part is taken as returning void.
            if (count == 0 && type.isEmpty()) {
                type.add(PhpType.VOID);
            }
        }

        return type;
    }

    public PsiElement getReturnTypeDecl() {
        return PhpPsiUtil.getChildByCondition(this, ClassReference.INSTANCEOF);
    }

    /**
     * A bare "return;" adds void, and returning $this adds the "$this" marker. A Variable adds the
     * types of its local definitions, and any other expression is added as an element.
     */
    private static void visitReturn(PhpReturn returnStatement, PhpType type) {
        PsiElement v = returnStatement.getArgument();

        if (v != null) {
            if (PhpLangUtil.isThisReference(v)) {
                type.add("$this");
            }
            else if (v instanceof Variable) {
                Collection<? extends PhpNamedElement> defs = ((Variable) v).resolveLocal();
                if (defs.size() > 0) {
                    int count = 0;
                    for (PhpNamedElement def : defs) {
                        type.add(def.getType());
                        // The check after each add breaks once seven definitions have been added,
                        // bounding the work for variables with many assignments.
                        if (count++ > 5) break;
                    }
                }
            }
            else {
                type.add(v);
            }
        }
        else {
            type.add(PhpType.VOID);
        }
    }

    /**
     * Walks statements below root with a deque: queuing children at the front gives depth-first
     * order, at the back breadth-first order. Only Statement children are queued. Returns how many
     * return and yield elements were seen.
     */
    private static int scanTree(PsiElement root, PhpType type, boolean reverse, boolean depthFirst, int stmtLimit, boolean interactive) {
        Deque<PsiElement> queue = new LinkedList<PsiElement>();
        queue.addLast(root);
        int stmtCount = 0, count = 0;

        // stmtCount grows with every element taken from the queue, root included, so stmtLimit
        // caps the total visits.
        while (!queue.isEmpty() && stmtCount++ < stmtLimit) {
            PsiElement e = queue.removeFirst();

            if (e instanceof PhpReturn || e instanceof PhpYield) {
                count++;
                // Both return and yield are added as elements, and a yield also adds \Generator.
                type.add(e);
                if (e instanceof PhpYield) {
                    type.add("\\Generator");
                }
                if (e instanceof PhpReturn) {
                    visitReturn((PhpReturn) e, type);
                    // A non-interactive scan stops at a return once four returns or yields have
                    // been counted.
                    if (!interactive && count > 3) {
                        return count;
                    }
                }
            }

            PsiElement[] children = e.getChildren();

            for (int i = reverse ? children.length - 1 : 0; reverse ? i >= 0 : i < children.length; i += reverse ? -1 : 1) {
                PsiElement child = children[i];

                if (child instanceof Statement) {
                    if (depthFirst) {
                        // Children pushed with addFirst come out last-pushed first. So without
                        // reverse a depth-first scan starts at the last child statement, and with
                        // reverse it starts at the first.
                        queue.addFirst(child);
                    }
                    else {
                        queue.addLast(child);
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
        if (myScope == null) {
            myScope = new PhpScopeImpl(this);
        }
        return myScope;
    }

    @Override
    public void subtreeChanged() {
        super.subtreeChanged();
        // Only a scope that was already created needs clearing; it is kept and cleared rather than
        // replaced.
        if (myScope != null) {
            myScope.clear();
        }
    }

    @Override
    @NotNull
    public Set<CharSequence> getPredefinedVariables() {
        // Functions declare no predefined variables, and the shared empty set cannot be modified.
        return Collections.emptySet();
    }
}
