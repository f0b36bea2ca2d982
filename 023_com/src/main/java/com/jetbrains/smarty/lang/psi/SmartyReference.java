/*
 * Resolves and completes Smarty variable references. Resolution tries, in order, loop variables
 * declared by enclosing `for`/`foreach` tags whose name equals the whole reference text, then
 * `smarty.config.X` references matched by name against the config variables of the containing
 * `SmartyFile`. `resolve()` accepts a match only when exactly one target is found. Completion
 * builds on the same lookups: it offers loop-variable properties, config names or the `smarty`
 * root, plus every enclosing loop variable name.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.lexer.SmartyCustomDelimiterLexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyReference extends ASTWrapperPsiElement implements PsiPolyVariantReference
{
    public SmartyReference(@NotNull ASTNode node)
    {
        super(node);
    }

    /**
     * Loop variables win: config variables are searched only when no enclosing loop declares a
     * variable named exactly like this reference's full text.
     */
    @Override
    public @NotNull ResolveResult [] multiResolve(boolean incompleteCode)
    {
        Collection<PsiNameIdentifierOwner> possibleDefinition = getPossibleDefinition(getText());
        if (!possibleDefinition.isEmpty())
        {
            return ContainerUtil.map2Array(possibleDefinition, ResolveResult.class, definition -> new PsiElementResolveResult(definition));
        }
        PsiElement firstChild = getFirstChild();
        // Applies to a reference shaped like `smarty.config.name`, whose leading child is itself a
        // reference with the text `smarty.config`; the last child then holds the config variable's
        // name.
        if (firstChild instanceof SmartyReference && "smarty.config".equals(firstChild.getText()))
        {
            PsiFile containingFile = getContainingFile();
            PsiElement lastChild = getLastChild();
            if (containingFile instanceof SmartyFile && lastChild != null)
            {
                final String configVariableName = lastChild.getText();
                Collection<ResolveResult> result = new LinkedList<>();
                ((SmartyFile) containingFile).visitAllConfigVariables(given -> {
                    if (configVariableName.equals(given.getName()))
                    {
                        result.add(new PsiElementResolveResult(given));
                    }
                    return true;
                });
                if (!result.isEmpty())
                {
                    return result.toArray(ResolveResult.EMPTY_ARRAY);
                }
            }
        }
        return ResolveResult.EMPTY_ARRAY;
    }

    /**
     * Walks the ancestors up to the file, innermost first, and for each `for`/`foreach` tag takes
     * the first `SmartyLoopVariable` below it. A null name accepts every such variable, which
     * completion uses; otherwise the variable's name must equal `name` exactly.
     */
    private @NotNull Collection<PsiNameIdentifierOwner> getPossibleDefinition(@Nullable String name)
    {
        Collection<PsiNameIdentifierOwner> definitionOwners = new ArrayList<>();

        for (PsiElement parent = getParent(); !(parent instanceof PsiFile); parent = parent.getParent())
        {
            if (parent instanceof SmartyTag)
            {
                String tagName = ((SmartyTag) parent).getName();
                if ("for".equals(tagName) || "foreach".equals(tagName))
                {
                    SmartyLoopVariable childOfType = PsiTreeUtil.findChildOfType(parent, SmartyLoopVariable.class);
                    if (childOfType != null && (name == null || name.equals(childOfType.getName())))
                    {
                        definitionOwners.add(childOfType);
                    }
                }
            }
        }
        return definitionOwners;
    }

    @Override
    public PsiElement getElement()
    {
        return this;
    }

    @Override
    public TextRange getRangeInElement()
    {
        // The reference spans the element's whole text, from offset 0 to its length.
        return new TextRange(0, this.getElement().getTextLength());
    }

    @Override
    public PsiElement resolve()
    {
        ResolveResult [] results = multiResolve(false);
        // Ambiguity gives null: if two nested `foreach` tags both declare `item`, `multiResolve`
        // returns two results and nothing is resolved.
        if (results.length == 1)
        {
            return results [0].getElement();
        }
        return null;
    }

    @Override
    public @NotNull String getCanonicalText()
    {
        String name = this.getElement().getText();
        return name != null ? name : "";
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException
    {
        // Renaming and rebinding are not supported; both always throw.
        throw new IncorrectOperationException();
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException
    {
        throw new IncorrectOperationException();
    }

    @Override
    public boolean isReferenceTo(PsiElement element)
    {
        // Only loop variables count, so a config-variable target is never reported here even when
        // `multiResolve` finds it.
        if (element instanceof SmartyLoopVariable && ((SmartyLoopVariable) element).getName().equals(getText()))
        {
            return true;
        }
        return false;
    }

    @Override
    public Object @NotNull [] getVariants()
    {
        Collection<Object> result = new ArrayList<>();

        // A nested reference means this one is a qualified access, so completion depends on what
        // the qualifier resolves to.
        SmartyReference childByClass = (SmartyReference) findChildByClass(SmartyReference.class);
        if (childByClass != null)
        {
            PsiElement resolve = childByClass.resolve();
            if (resolve instanceof SmartyLoopVariable)
            {
                String resolveName = ((SmartyLoopVariable) resolve).getName();
                // The nearest enclosing tag of the loop variable decides which property set
                // applies; a tag other than `for`/`foreach` leaves `properties` null and adds
                // nothing.
                SmartyTag variableTag = PsiTreeUtil.getParentOfType(resolve, SmartyTag.class);
                if (variableTag == null)
                {
                    return ArrayUtil.EMPTY_OBJECT_ARRAY;
                }
                String name = variableTag.getName();
                String [] properties = null;
                if ("for".equals(name))
                {
                    properties = SmartyCustomDelimiterLexer.FOR_PROPERTIES();
                }
                else if ("foreach".equals(name))
                {
                    properties = SmartyCustomDelimiterLexer.FOR_EACH_PROPERTIES();
                }
                if (properties != null)
                {
                    // Builds plain strings such as `item@` followed by each property name when the
                    // loop variable is `item`.
                    result.addAll(ContainerUtil.map2List(properties, property -> resolveName + "@" + property));
                }
            }
            else if ("smarty.config".equals(childByClass.getText()))
            {
                PsiFile containingFile = getContainingFile();
                if (containingFile instanceof SmartyFile)
                {
                    ((SmartyFile) containingFile).visitAllConfigVariables(variable -> {
                        result.add(LookupElementBuilder.create("smarty.config." + variable.getName()));
                        return true;
                    });
                }
            }
        }
        else
        {
            // A reference with no children gets the `smarty` root offered as a starting point for
            // `smarty.config`.
            if (this.getChildren().length == 0)
            {
                result.add(LookupElementBuilder.create("smarty"));
            }
        }

        // Enclosing loop variable names are offered in every branch except the early return, with
        // a null name mapped to an empty lookup string.
        Collection<PsiNameIdentifierOwner> possibleDefinition = getPossibleDefinition(null);
        result.addAll(ContainerUtil.map2List(possibleDefinition, definition -> {
            String name = definition.getName();
            return LookupElementBuilder.create(name == null ? "" : name);
        }));

        return result.toArray();
    }

    @Override
    public boolean isSoft()
    {
        return false;
    }

    @Override
    public PsiReference getReference()
    {
        return this;
    }

    @Override
    public String toString()
    {
        // Shows the node's element type rather than its text.
        return this.getNode().getElementType().toString();
    }
}
