/*
 * PSI for a method declared by an @method tag in a doc comment, exposed through the Method
 * interface. Name, parameters and type come from the tag's own children and its parent element.
 * The containing class is the code element that follows the enclosing doc comment. Most other
 * Method queries give fixed answers, and the control-flow and predefined-variable queries throw.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpDocMethodImpl extends PhpDocPsiElementImpl implements PhpTokenTypes, PhpDocMethod {

    // a method name may be an identifier or a keyword
    private static final TokenSet NN = TokenSet.orSet(new TokenSet[]{
            TokenSet.create(new IElementType[]{IDENTIFIER}),
            tsKEYWORDS
    });

    public PhpDocMethodImpl(ASTNode node) {
        super(node);
    }

    public boolean isClosure() {
        return false;
    }

    public PhpType[] getExceptionClasses() {
        return new PhpType[0];
    }

    /**
     * Joins the class FQN and the method name with a dot: a class whose getFQN() is "\A\B" and a
     * method "bar" give "\A\B.bar". With no containing class the result is ".bar".
     */
    public String getFQN() {
        PhpClass containingClass = getContainingClass();
        return (containingClass != null ? (containingClass.getFQN() + "." + getName()) : ("." + getName()));
    }

    @NotNull
    public String getNamespaceName() {
        PhpClass containingClass = getContainingClass();
        // Empty string when no class follows the doc comment.
        return containingClass != null ? containingClass.getNamespaceName() : "";
    }

    public boolean isDeprecated() {
        return false;
    }

    public boolean isStatic() {
        // Pure text test on the parent: any " static" with a leading space in the parent's text,
        // such as "@method static int foo()", makes this true.
        return getParent().getText().contains(" static");
    }

    public boolean isFinal() {
        return false;
    }

    public boolean isAbstract() {
        // Counted as abstract only when the containing class is an interface.
        PhpClass currentClass = getContainingClass();
        return currentClass != null && currentClass.isInterface();
    }

    public PhpModifier.Access getAccess() {
        return PhpModifier.Access.PUBLIC;
    }

    /**
     * Takes the PHP element right after the enclosing doc comment. When the comment sits in a
     * namespace whose body is a GroupStatement, the first element of that group is used instead.
     * The result is null if there is no comment or the element is not a class.
     */
    public PhpClass getContainingClass() {
        PhpDocComment docComment = getParentOfType(PhpDocComment.class);
        PhpPsiElement next = docComment != null ?docComment.getNextPsiSibling() : null;
        PsiElement parent = docComment != null ? docComment.getParent() : null;

        if (parent instanceof PhpNamespace && next instanceof GroupStatement) {
            next = next.getFirstPsiChild();
        }

        return next instanceof PhpClass ? (PhpClass) next : null;
    }

    /**
     * Parameters are the Parameter children of the ParameterList child. An empty array, never
     * null, is returned when either is missing.
     */
    public Parameter[] getParameters() {
    ParameterList paramsList = (ParameterList)findChildByClass(ParameterList.class);
    if(paramsList != null) {
      Parameter[] params = PsiTreeUtil.getChildrenOfType(paramsList, Parameter.class);
      if(params != null) {
        return params;
      }
    }

    return Parameter.EMPTY_ARRAY;
  }

    public boolean hasRefParams() {
        return false;
    }

    @NotNull
    public PhpModifier getModifier() {
        // Always public and implemented; only the static-or-dynamic part follows isStatic.
        return isStatic() ? PhpModifier.PUBLIC_IMPLEMENTED_STATIC : PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
    }
    
    /**
     * The first child that is an identifier or a keyword token; null if there is none.
     */
    public ASTNode getNameNode() {
        PsiElement methodName = findChildByType(NN);
        return methodName != null ? methodName.getNode() : null;
    }

    public PhpDocComment getDocComment() {
        return getParentOfType(PhpDocComment.class);
    }

    public PhpDocComment getExtraDoc() {
        return null;
    }
    
    public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentType) {
    return (ParentType) PsiTreeUtil.getParentOfType(this, parentType);
  }

    @NotNull
    public PhpType getType() {
        PsiElement parent = getParent();
        if(parent instanceof PhpTypedElement) {
            return ((PhpTypedElement) parent).getType();
        }
        return new PhpType();
    }

    @NotNull
    public PhpType getLocalType() {
        return getType();
    }

    public PsiElement getNameIdentifier() {
        // Matches IDENTIFIER only, so a method named by a keyword has a name node but no name
        // identifier.
        return findChildByType(IDENTIFIER);
    }

    public PsiElement setName(@NonNls @NotNull String name) {
        ASTNode nameNode = getNameNode();
        if(nameNode != null && !name.equals(this.getName())) {
            PhpDocMethod method = (PhpDocMethod) PhpPsiElementFactory.createFromText(this.getProject(), PhpDocMethod.class, "/** @method " + name + "()");
            //noinspection ConstantConditions
            assert method != null : name;

            nameNode.getTreeParent().replaceChild(nameNode, method.getNameNode());
        }

        return this;
    }

    @NotNull
    public String getName() {
        ASTNode nameNode = getNameNode();
        // Empty string when there is no name token.
        return nameNode != null ? nameNode.getText() : "";
    }

    @NotNull
    public CharSequence getNameCS() {
        return getName();
    }

    @NotNull
    public PsiElement getNavigationElement() {
        // Navigation goes to the parent element rather than to the name token.
        return getParent();
    }

    @NotNull
    public PhpControlFlow getControlFlow() {
        // Throws for every call.
        throw new IncorrectOperationException("Operation not supported in: " + getClass());
    }

    public Icon getIcon() {
        return PhpPresentationUtil.getIcon(this);
    }

    @NotNull
    public Set<String> getPredefinedVariables() {
        throw new IncorrectOperationException("Operation not supported in: " + getClass());
    }
}
