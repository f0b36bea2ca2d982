/*
 * Lazily parsed PSI element for a whole doc comment, answering questions about the tags that are
 * its direct children. Tags are found in two ways: by PSI class through getDocTagByClass, which
 * param and property lookups build on, or by the exact tag-name token through
 * getTagElementsByName, which the @throws lookup uses. getOwner ties the comment to the code
 * element that follows it. processDeclarations lets every child tag take part in resolving before
 * the default behaviour runs.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodsList;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocCommentImpl extends LazyParseablePsiElement implements PhpDocComment {

    /**
     * The text is kept as given and parsed as DOC_COMMENT only when its children are first needed.
     */
    public PhpDocCommentImpl(CharSequence text) {
        super(PhpDocElementTypes.DOC_COMMENT, text);
    }

    public IElementType getTokenType() {
        return getElementType();
    }

    /**
     * Navigation between PHP PSI elements is delegated to the shared PhpPsiElementImpl search,
     * which starts from the raw first child or sibling.
     */
    public PhpPsiElement getFirstPsiChild() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
    }

    public PhpPsiElement getNextPsiSibling() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
    }

    public PhpPsiElement getPrevPsiSibling() {
        return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
    }

    @NonNls
    public String toString() {
        return "PhpDocComment";
    }

    @Nullable
    public PhpDocReturnTag getReturnTag() {
        // Only the first direct child of this type is returned, so a second @return tag is
        // ignored; returns null when there is none.
        return (PhpDocReturnTag) PsiTreeUtil.getChildOfType(this, PhpDocReturnTag.class);
    }

    @Nullable
    public PhpDocGroupTag[] getGroupTags(){
        // PsiTreeUtil.getChildrenOfType gives null rather than an empty array when no child
        // matches, which is why this is marked nullable.
        return PsiTreeUtil.getChildrenOfType(this, PhpDocGroupTag.class);
    }

    @Nullable
    public PhpDocLinkTag[] getLinkTags() {
        return PsiTreeUtil.getChildrenOfType(this, PhpDocLinkTag.class);
    }

    @NotNull
    public List<PhpDocParamTag> getParamTags() {
        // Includes every direct child that implements the param tag interface, in source order,
        // minus named tags with an empty name.
        return getDocTagByClass(PhpDocParamTag.class);
    }

    /**
     * Starts at the first direct child of the class and steps through its following siblings of
     * the same class, so nested tags are not seen and order is kept. For example, two param tags
     * where the second has an empty getName() give a list of one. Returns an empty list, not null,
     * when nothing matches.
     */
    public <T extends PhpDocTag> List<T> getDocTagByClass(Class<T> aClass) {
        final List<T> tags = new ArrayList<T>();
        PhpDocTag tag = PsiTreeUtil.getChildOfType(this, aClass);
        while (tag != null) {
            // named tags without a name are skipped
            if (!(tag instanceof PsiNamedElement) || (StringUtil.isNotEmpty(tag.getName()))) {
                @SuppressWarnings("unchecked")
                T cast = (T) tag;
                tags.add(cast);
            }
            tag = (PhpDocTag) PsiTreeUtil.getNextSiblingOfType(tag, aClass);
        }
        return  tags;
    }

    @NotNull
    public List<PhpDocPropertyTag> getPropertyTags() {
        return getDocTagByClass(PhpDocPropertyTag.class);
    }

    public PhpDocParamTag getVarTag() {
        List<PhpDocParamTag> tags = getParamTags();
        if (tags.size() != 1) return null;

        PhpDocParamTag paramTag = tags.get(0);
        return paramTag.getText().startsWith("@var") ? paramTag : null;
    }

    @NotNull
    public PhpDocMethod[] getMethods() {
        Collection<PhpDocMethod> result = new LinkedList<PhpDocMethod>();
        PhpDocMethodsList[] methodsList = PhpPsiUtil.getChildrenByCondition(this, PhpDocMethodsList.class, PhpDocMethodsList.INSTANCEOF);
        if(methodsList != null) {
            for (PhpDocMethodsList methodList : methodsList) {
                PhpDocMethod[] methods = PhpPsiUtil.getChildrenByCondition(methodList, PhpDocMethod.class, Method.INSTANCEOF);
                if(methods != null) {
                    Collections.addAll(result, methods);
                }
            }
        }
        //noinspection ToArrayCallWithZeroLengthArrayArgument
        return result.toArray(new PhpDocMethod[result.size()]);
    }

    @NotNull
    public PhpDocTag[] getTagElementsByName(String tagName) {
        if(tagName == null) {
            return new PhpDocTag[0];
        }
        List<PhpDocTag> tags = new ArrayList<PhpDocTag>();
        for(PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()){
            ASTNode childNode = child.getNode();
            // getTagName returns "" when the first child is not a tag-name token, so such a tag
            // never matches a non-empty name.
            if(childNode != null && childNode.getElementType() == PhpDocElementTypes.phpDocTag && getTagName(child).equals(tagName)){
                // The cast relies on phpDocTag nodes being given tag classes by PhpDocPsiCreator.
                tags.add((PhpDocTag) child);
            }
        }
        //noinspection ToArrayCallWithZeroLengthArrayArgument
        return tags.toArray(new PhpDocTag[tags.size()]);
    }

    public PhpType[] getExceptionClasses() {
        PhpDocTag[] exceptionTags = getTagElementsByName("@throws");
        List<PhpType> exceptionClasses = new ArrayList<PhpType>();
        for(PhpDocTag exceptionTag : exceptionTags) {
            PhpType exceptionClass = new PhpType();
            PsiElement throwsTagChild = exceptionTag.getFirstChild();
            while(throwsTagChild != null) {
                if(throwsTagChild instanceof PhpDocType) {
                    exceptionClass.add(((PhpDocType) throwsTagChild).getType());
                }
                throwsTagChild = throwsTagChild.getNextSibling();
            }
            exceptionClasses.add(exceptionClass);
        }
        //noinspection ToArrayCallWithZeroLengthArrayArgument
        return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement source) {
        // Each child is offered the processor with a null lastParent. A false return means the
        // processor wants to stop, so the walk ends at once and the superclass is never asked.
        PsiElement[] tags = getChildren();
        for (PsiElement tag : tags) {
            if(!tag.processDeclarations(processor, state, null, source)) {
                return false;
            }
        }

        return super.processDeclarations(processor, state, lastParent, source);
    }

    /**
     * The owner is the next sibling, skipping whitespace. For a grouped field or class-constant
     * declaration it is the CLASS_FIELD child, and for a constants statement the DEFINE child.
     * Otherwise it is the sibling itself, or null when there is none.
     */
    public PsiElement getOwner() {
        PsiElement owner = PhpPsiUtil.getNextSiblingIgnoreWhitespace(this, true);
        if (owner == null) return null;

        IElementType elementType = owner.getNode().getElementType();
        if (elementType == PhpElementTypes.CLASS_FIELDS || elementType == PhpElementTypes.CLASS_CONSTANTS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CLASS_FIELD);
        } else if (elementType == PhpElementTypes.CONSTANTS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.DEFINE);
        }

        return owner;
    }

    /**
     * Yields the first child's text only when that child is a DOC_TAG_NAME token; otherwise "".
     */
    private static String getTagName(PsiElement docTag){
        PsiElement nameElement = docTag.getFirstChild();
        if(nameElement != null && nameElement.getNode().getElementType() == PhpDocTokenTypes.DOC_TAG_NAME){
            return nameElement.getText();
        }
        return "";
    }

    @Nullable
    public PhpDocParamTag getParamTagByName(String name) {
        for(PhpDocParamTag tag : getParamTags()) {
            String tn = tag.getName();
            if(tn != null) {
                if(tn.equals(name)) {
                    return tag;
                }
            }
        }
        return null;
    }

    public boolean hasInheritDocTag(){
        // Case-insensitive substring test over the whole comment text, so "{@inheritDoc}" and
        // "@INHERITDOC" both count, wherever they appear.
        return getText().toLowerCase(Locale.ROOT).contains("@inheritdoc");
    }
}
