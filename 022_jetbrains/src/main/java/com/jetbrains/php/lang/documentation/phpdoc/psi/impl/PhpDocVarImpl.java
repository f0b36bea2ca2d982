/*
 * Models a variable name written inside a PHP doc comment as a PSI element that is also its own
 * reference. The name comes from the first child token of the doc-variable or doc-identifier type,
 * with a leading dollar sign dropped. Renaming swaps that token for one parsed from a fresh "@var"
 * comment. Resolution first looks for a matching parameter of the function right after the
 * enclosing doc comment, then falls back to the declarations collected by VariableImpl. resolve
 * only succeeds when exactly one result comes back.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocVarImpl extends PhpDocPsiElementImpl implements PhpDocVariable {

    /**
     * A distinct anonymous event instance with no state of its own, so it can only be matched by
     * identity.
     */
    public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE = new PsiScopeProcessor.Event() {
    };
    /**
     * Token types accepted as the name: a dollar-prefixed doc variable or a bare doc identifier;
     * getNameNode takes the first direct child of either kind.
     */
    private static final
    TokenSet NAME_TOKENS
            = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

    @Nullable
    @Override
    public Icon getIcon() {
        return PhpIcons.VARIABLE;
    }

    public PhpDocVarImpl(ASTNode node) {
        super(node);
    }

    /**
     * Strips one leading dollar sign, so a name token "$count" yields "count" while "count" stays
     * as it is; with no name token the result is the empty string rather than null.
     */
    @NotNull
    public String getName() {
        ASTNode nameNode = getNameNode();
        if (nameNode != null) {
            String name = nameNode.getText();
            String s = name.charAt(0) == '$' ? name.substring(1) : name;
            if (s == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "getName"));
            } else {
                return s;
            }
        }

        if ("" == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "getName"));
        } else {
            return "";
        }
    }


    /**
     * Sends PHP-aware visitors to their doc-variable hook and leaves all other visitors to the
     * generic element handling.
     */
    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "psiElementVisitor", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "accept"));
        }
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) psiElementVisitor).visitPhpDocVariable(this);
        } else {
            super.accept(psiElementVisitor);
        }
    }

    /**
     * Nothing changes when there is no name token, and the element itself is returned either way.
     */
    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
        if (name == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "name", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "setName"));
        } else {
            ASTNode astNode = this.getNameNode();
            // The token is only replaced when the new name differs from the current one, compared
            // without the dollar sign, so setting the same name leaves the tree untouched.
            if (astNode != null && !name.equals(this.getName())) {
                PhpDocVariable variable = PhpPsiElementFactory
                        .createFromText(this.getProject(), PhpDocVariable.class, "/** @var $" + name);
                assert variable != null : name;

                // The token is swapped in its parent's child list, so this element object stays in
                // place while its text changes.
                astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
            }

            return this;
        }
    }

    /**
     * Same token swap as setName but without the equality check, so the token is rebuilt even when
     * the name is unchanged; a dollar sign is always prepended, so name should come without one.
     */
    public PsiElement handleElementRename(String name) throws IncorrectOperationException {
        ASTNode astNode = this.getNameNode();
        if (astNode != null) {
            PhpDocVariable variable = PhpPsiElementFactory.createFromText(this.getProject(), PhpDocVariable.class, "/** @var $" + name);
            assert variable != null : name;
            astNode.getTreeParent().replaceChild(astNode, variable.getNameNode());
        }

        return this;
    }

    /**
     * Doc variables carry no doc comment of their own, so this returns null and processDocs below
     * visits nothing.
     */
    public PhpDocComment getDocComment() {
        return null;
    }

    public void processDocs(Processor<PhpDocComment> processor) {
    }

    /**
     * With the fixed root namespace, a variable named "count" has the FQN "\count".
     */
    public String getFQN() {
        return this.getNamespaceName() + this.getName();
    }

    @NotNull
    public String getNamespaceName() {
        if ("\\" == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "getNamespaceName"));
        } else {
            return "\\";
        }
    }

    public boolean isDeprecated() {
        return false;
    }

    public boolean isInternal() {
        return false;
    }

    /**
     * The element acts as its own reference, so resolve, getElement, getRangeInElement and the
     * other reference methods run on this same object.
     */
    public PsiReference getReference() {
        return this;
    }

    /**
     * Starts from an empty PhpType and adds the nearest enclosing doc tag, found by walking up the
     * parent chain.
     */
    @NotNull
    public PhpType getType() {
        PhpType type = new PhpType();
        PhpDocTag docTag = PhpPsiUtil.<PhpDocTag>getParentByCondition(this, PhpDocTag.INSTANCEOF);
        type.add(docTag);
        if (type == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "getType"));
        } else {
            return type;
        }
    }

    @NotNull
    public ResolveResult[] multiResolve(boolean incompleteCode) {

        // getParentOfType is called with strict set to false, so the search starts at this element
        // itself.
        PhpDocComment phpDocComment = (PhpDocComment) PsiTreeUtil.getParentOfType(this, PhpDocComment.class, false);
        PhpPsiElement next = phpDocComment.getNextPsiSibling();
        if (next instanceof Function) {
            Function function = (Function) next;
            Parameter[] parameters = function.getParameters();
            for (Parameter parameter : parameters) {
                String name = parameter.getName();
                if (name.equals(getName())) {
                    ResolveResult[] resolveResults = {new PhpResolveResult(parameter)};
                    if (resolveResults == null) {
                        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "multiResolve"));
                    } else {
                        return resolveResults;
                    }
                }
            }
        }

        // Fallback to the declarations gathered by VariableImpl for this element; only the first
        // one is returned and any others are dropped.
        Collection<? extends PhpNamedElement> nodes = VariableImpl.collectDeclarationsWithExternalRef(this, false);
        if (!nodes.isEmpty()) {
            ResolveResult[] resolveResults = {new PhpResolveResult(nodes.iterator().next())};
            if (resolveResults == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "multiResolve"));
            } else {
                return resolveResults;
            }
        }
        // No match yields an empty array, which resolve turns into null.
        ResolveResult[] resultPsiElements = new ResolveResult[0];
        if (resultPsiElements == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "multiResolve"));
        } else {
            return resultPsiElements;
        }
    }

    /**
     * multiResolve returns at most one result, so this is null only when nothing matched.
     */
    public PsiElement resolve() {
        ResolveResult[] resolveResults = this.multiResolve(false);
        return resolveResults.length == 1 ? resolveResults[0].getElement() : null;
    }

    public PsiElement getElement() {
        return this;
    }

    /**
     * The reference covers the whole element text from offset 0 to its length, including the
     * dollar sign.
     */
    public TextRange getRangeInElement() {
        return new TextRange(0, this.getTextLength());
    }

    /**
     * Returns null when neither token type is a direct child; getName, setName and
     * handleElementRename each check for that case.
     */
    @Nullable
    public ASTNode getNameNode() {
        return this.getNode().findChildByType(NAME_TOKENS);
    }

    /**
     * Always reports write access, whichever tag holds the variable.
     */
    public boolean isWriteAccess() {
        return true;
    }

    public PsiElement getNameIdentifier() {
        return this;
    }

    /**
     * Binding to another element is not supported: after the null check it always throws
     * IncorrectOperationException.
     */
    public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
        if (psiElement == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "element", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "bindToElement"));
        } else {
            throw new IncorrectOperationException();
        }
    }

    /**
     * Only parameters and variables can match, and only if resolve returns that very instance;
     * other element kinds are rejected without resolving.
     */
    public boolean isReferenceTo(PsiElement psiElement) {
        return ((psiElement instanceof Parameter) || (psiElement instanceof Variable)) && this.resolve() == psiElement;

    }

    /**
     * This reference offers no completion variants.
     */
    @NotNull
    public Object[] getVariants() {
        Object[] variants = ArrayUtil.EMPTY_OBJECT_ARRAY;
        if (variants == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "getVariants"));
        } else {
            return variants;
        }
    }

    public boolean isSoft() {
        return false;
    }

    /**
     * Uses the raw element text, which can keep the leading dollar sign that getName strips.
     */
    @NotNull
    public String getCanonicalText() {
        String text = this.getText();
        if (text == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocVarImpl", "getCanonicalText"));
        } else {
            return text;
        }
    }

}
