/*
 * Exposes a PhpDoc comment as a lazily parsed PSI element and answers queries about its tags by
 * looking at its direct children in source order. Tag lists by class come from getDocTagByClass,
 * which the param, property and var queries build on, while getTagElementsByName matches tags by
 * exact name and feeds getExceptionClasses. getOwner finds the code element the comment documents
 * by looking past the comment to the next PHP element, and caches the answer in user data.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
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
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocCommentImpl extends LazyParseablePsiElement implements PhpDocComment {

    /**
     * The text is kept as given and turned into child nodes only when the children are first
     * needed, as LazyParseablePsiElement does.
     */
    public PhpDocCommentImpl(CharSequence text) {
        super(PhpDocElementTypes.DOC_COMMENT, text);
    }

    public IElementType getTokenType() {
        return getElementType();
    }

    public PhpPsiElement getFirstPsiChild() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
    }

    public PhpPsiElement getNextPsiSibling() {
        return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
    }

    public PhpPsiElement getPrevPsiSibling() {
        return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
    }

    @Override
    @NonNls
    public String toString() {
        return "PhpDocComment";
    }

    /**
     * Looks up a direct child by the phpDocReturn element type rather than by tag name.
     */
    @Nullable
    public PhpDocReturnTag getReturnTag() {
        return (PhpDocReturnTag) PhpPsiUtil.getChildOfType(this, PhpDocElementTypes.phpDocReturn);
    }

    /**
     * PsiTreeUtil.getChildrenOfType gives null rather than an empty array when no direct child is
     * a group tag, which is why the result is nullable; getLinkTags behaves the same way.
     */
    @Nullable
    public PhpDocGroupTag[] getGroupTags() {
        return PsiTreeUtil.getChildrenOfType(this, PhpDocGroupTag.class);
    }

    @Nullable
    public PhpDocLinkTag[] getLinkTags() {
        return PsiTreeUtil.getChildrenOfType(this, PhpDocLinkTag.class);
    }

    @NotNull
    public List<PhpDocParamTag> getParamTags() {
        List<PhpDocParamTag> docTagByClass = getDocTagByClass(PhpDocParamTag.class);
        if (docTagByClass != null) {
            return docTagByClass;
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocCommentImpl.getParamTags must not return null");
    }

    /**
     * Starts at the first direct child of the given class and follows its siblings, so source
     * order is kept. A tag that is a PsiNamedElement is kept only if its name is non-empty, while
     * a tag that is not a named element is always kept. The result is a new list on each call,
     * empty when nothing matches.
     */
    public <T extends PhpDocTag> List<T> getDocTagByClass(Class<T> aClass) {
        List<T> tags = new ArrayList<>();
        PhpDocTag tag = PsiTreeUtil.getChildOfType(this, aClass);
        while (tag != null) {
            if (!(tag instanceof PsiNamedElement) || StringUtil.isNotEmpty(tag.getName()))
                tags.add((T) tag);
            // getNextSiblingOfType passes over siblings of other classes, so other tags or text
            // between two matches do not end the walk.
            tag = PsiTreeUtil.getNextSiblingOfType(tag, aClass);
        }
        return tags;
    }

    @NotNull
    public List<PhpDocPropertyTag> getPropertyTags() {
        List<PhpDocPropertyTag> docTagByClass = getDocTagByClass(PhpDocPropertyTag.class);
        if (docTagByClass != null) {
            return docTagByClass;
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocCommentImpl.getPropertyTags must not return null");
    }

    /** Every @var or @type tag of the comment, whatever else it holds. */
    @NotNull
    public List<PhpDocParamTag> getVarTags() {
        List<PhpDocParamTag> result = new ArrayList<>();
        // Only tags that passed the name check in getDocTagByClass reach this filter, and the
        // comparison is exact, so a tag named "@VAR" is not taken.
        for (PhpDocParamTag tag : getParamTags()) {
            if ("@var".equals(tag.getName()) || "@type".equals(tag.getName())) result.add(tag);
        }
        return result;
    }

    public PhpDocParamTag getVarTag() {
        final List<PhpDocParamTag> tags = getParamTags();
        if (tags.size() != 1) {
            return null;
        }
        final PhpDocParamTag paramTag = tags.get(0);
        final String name = paramTag.getName();
        return !"@var".equals(name) && !"@type".equals(name) ? null : paramTag;
    }

    @NotNull
    public PhpDocMethod[] getMethods() {
        Collection<PhpDocMethod> result = new LinkedList<>();
        // Methods are gathered in two levels: each methods-list child of the comment, then the
        // method children of each list, kept in that order.
        final List<PhpDocMethodsList> methodsList = PhpPsiUtil.getChildren(this, PhpDocMethodsList.INSTANCEOF);
        if (methodsList != null) {
            for (PhpDocMethodsList methodList : methodsList) {
                final List<PhpDocMethod> methods = PhpPsiUtil.getChildren(methodList, Method.INSTANCEOF);
                if (methods != null) {
                    result.addAll(methods);
                }
            }
        }
        final PhpDocMethod[] methods = result.toArray(new PhpDocMethod[result.size()]);
        if (methods != null) {
            return methods;
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocCommentImpl.getMethods must not return null");
    }

    @NotNull
    public PhpDocTag[] getTagElementsByName(String tagName) {
        if (tagName == null) {
            PhpDocTag[] tags = new PhpDocTag[0];
            if (tags != null) {
                return tags;
            }
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocCommentImpl.getTagElementsByName must not return null");
        }
        List<PhpDocTag> tags = new ArrayList<>();
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (((child instanceof PhpDocTag)) && (getTagName(child).equals(tagName))) {
                tags.add((PhpDocTag) child);
            }
        }
        PhpDocTag[] tagArray = tags.toArray(new PhpDocTag[tags.size()]);
        if (tagArray != null) {
            return tagArray;
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/PhpDocCommentImpl.getTagElementsByName must not return null");
    }

    public PhpType[] getExceptionClasses() {
        final PhpDocTag[] exceptionTags = getTagElementsByName("@throws");
        List<PhpType> exceptionClasses = new ArrayList<>();
        for (PhpDocTag exceptionTag : exceptionTags) {
            final PhpType exceptionClass = new PhpType();
            for (PsiElement throwsTagChild = exceptionTag.getFirstChild(); throwsTagChild != null; throwsTagChild = throwsTagChild
                    .getNextSibling()) {
                if (throwsTagChild instanceof PhpDocType) {
                    exceptionClass.add(((PhpDocType) throwsTagChild).getType());
                }
            }
            exceptionClasses.add(exceptionClass);
        }
        return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
    }

    @Override
    public PsiElement getOwner() {
        PsiElement owner = null;
        owner = getUserData(OWNER_KEY);
        // An owner cached before the tree was edited fails isValid and is computed again instead
        // of being returned.
        if (owner != null && owner.isValid()) {
            return owner;
        }
        final PsiElement next = getNextPsiSibling();
        if (next == null) {
            return null;
        }
        // The candidate comes from PhpPsiUtil.nextPhpPsiElement applied to the next PHP sibling,
        // not from that sibling itself.
        owner = PhpPsiUtil.nextPhpPsiElement(next);
        if (owner == null) {
            return null;
        }
        final IElementType elementType = owner.getNode().getElementType();
        // Declaration lists are narrowed to one declaration: a field list or class constant list
        // to its first CLASS_FIELD child, a constants statement to its first DEFINE child; without
        // such a child the owner becomes null.
        if (elementType == PhpElementTypes.CLASS_FIELDS || elementType == PhpElementTypes.CLASS_CONSTANTS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CLASS_FIELD);
        } else if (elementType == PhpElementTypes.CONSTANTS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.DEFINE);
        } else if (elementType == PhpElementTypes.GROUP_STATEMENT) {
            final PsiElement parent = owner.getParent();
            if (parent != null && parent.getNode().getElementType() == PhpStubElementTypes.NAMESPACE) {
                owner = owner.getFirstChild();
            }
        }
        // A null result is stored too, but the check at the top never reuses null, so that case is
        // worked out again on each call.
        putUserData(OWNER_KEY, owner);
        return owner;
    }

    private static String getTagName(PsiElement docTag) {
        if (docTag instanceof PhpDocTag) {
            return ((PhpDocTag) docTag).getName();
        }
        return "";
    }

    @Nullable
    public PhpDocParamTag getParamTagByName(String name) {
        for (PhpDocParamTag tag : getParamTags()) {
            String tn = tag.getVarName();
            if (tn != null && tn.equals(name)) {
                return tag;
            }
        }
        return null;
    }

    public boolean hasInheritDocTag() {
        return getText().toLowerCase().contains("@inheritdoc");
    }
}
