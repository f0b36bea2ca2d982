/*
 * Backs a PhpDoc comment with either a stub or an AST node and answers tag queries from whichever
 * it holds. getDocTagByClass and getTagElementsByName read the child tag stubs when the element
 * has a stub, so tags can be listed without building the tree, and walk the direct AST children
 * otherwise, keeping source order on both paths. The param, property, var, method, return, throws
 * and inheritdoc queries are built on these two. getOwner finds the code element the comment
 * documents from the next PHP element and caches it in user data.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocCommentImpl extends PhpPsiElementImpl<PhpDocCommentStub> implements PhpDocComment {

    /**
     * Used when the comment comes from a stub; the element type is fixed to the stub DOC_COMMENT
     * type.
     */
    public PhpDocCommentImpl(final PhpDocCommentStub stub) {
        super(stub, PhpDocStubElementTypes.DOC_COMMENT);
    }

    public PhpDocCommentImpl(final ASTNode n) {
        super(n);
    }

    @Override
    public IElementType getTokenType() {
        return getElementType();
    }

    @Override
    @Nullable
    public PhpDocReturnTag getReturnTag() {
        // Takes the first tag named exactly "@return" in source order, or null when there is none;
        // later return tags are ignored.
        return (PhpDocReturnTag) ArrayUtil.getFirstElement(getTagElementsByName("@return"));
    }

    @Nullable
    public PhpDocGroupTag[] getGroupTags() {
        // Returns an empty array, not null, when the comment has no group tags.
        return getDocTagByClass(PhpDocGroupTag.class).toArray(new PhpDocGroupTag[0]);
    }

    @Override
    @Nullable
    public PhpDocLinkTag[] getLinkTags() {
        return getDocTagByClass(PhpDocLinkTag.class).toArray(new PhpDocLinkTag[0]);
    }

    @Override
    @NotNull
    public List<PhpDocParamTag> getParamTags() {
        final List<PhpDocParamTag> docTagByClass = getDocTagByClass(PhpDocParamTag.class);

        return docTagByClass;
    }

    /**
     * Both paths skip tags with an empty name and keep source order, so a stub-backed and a
     * tree-backed comment list the same tags. The list is new on each call and empty when nothing
     * matches.
     */
    public <T extends PhpDocTag> List<T> getDocTagByClass(final Class<T> aClass) {
        List<T> tags = new ArrayList<T>();
        // Non-null only while the element holds a stub; otherwise the tags are found in the AST.
        PhpDocCommentStub stub = getGreenStub();

        if (stub != null) {
            for (StubElement child : stub.getChildrenStubs()) {
                if (child instanceof PhpDocTagStub) {
                    final PhpDocTagStub tagStub = (PhpDocTagStub) child;
                    if (StringUtil.isNotEmpty(tagStub.getName())) {
                        // The cast is unchecked; the isInstance test below is what keeps only tags
                        // of the requested class.
                        final T psi = (T) tagStub.getPsi();
                        if (aClass.isInstance(psi)) {
                            tags.add(psi);
                        }
                    }
                }
            }
        } else {
            for (T tag = PsiTreeUtil.getChildOfType(this, aClass); tag != null; tag = PsiTreeUtil.getNextSiblingOfType(tag, aClass)) {
                if (StringUtil.isNotEmpty(tag.getName())) {
                    tags.add(tag);
                }
            }
        }

        return tags;
    }

    @Override
    @NotNull
    public List<PhpDocPropertyTag> getPropertyTags() {
        final List<PhpDocPropertyTag> docTagByClass = getDocTagByClass(PhpDocPropertyTag.class);

        return docTagByClass;
    }

    /** Every @var or @type tag of the comment, whatever else it holds. */
    @NotNull
    public List<PhpDocParamTag> getVarTags() {
        List<PhpDocParamTag> result = new ArrayList<>();
        for (PhpDocParamTag tag : getParamTags()) {
            if ("@var".equals(tag.getName()) || "@type".equals(tag.getName())) result.add(tag);
        }
        return result;
    }

    @Override
    @Nullable
    public PhpDocParamTag getVarTag() {
        // Returns the tag only when exactly one param tag exists and it is named @var or @type; an
        // @var next to any other param tag gives null.
        List<PhpDocParamTag> tags = getParamTags();
        if(tags.size() != 1) {
            return null;
        }

        PhpDocParamTag paramTag = tags.get(0);
        String name = paramTag.getName();
        return "@var".equals(name) || "@type".equals(name) ? paramTag : null;
    }

    @NotNull
    @Override
    public PhpDocMethod[] getMethods() {
        Collection<PhpDocMethod> result = ContainerUtil.newSmartList();
        // Each method tag contributes the PhpDocMethod held as its stub child; a tag without one
        // adds nothing through addIfNotNull.
        final List<PhpDocMethodTag> tags = getDocTagByClass(PhpDocMethodTag.class);
        for (PhpDocMethodTag tag : tags) {
            ContainerUtil.addIfNotNull(result, PsiTreeUtil.getStubChildOfType(tag, PhpDocMethod.class));
        }
        // The shared empty array is returned when no method is found, so nothing new is allocated.
        return result.isEmpty() ? PhpDocMethod.EMPTY_ARRAY : result.toArray(PhpDocMethod.EMPTY_ARRAY);
    }

    @Override
    @NotNull
    public PhpDocTag[] getTagElementsByName(final String tagName) {
        if (tagName == null) {
            return PhpDocTag.EMPTY_ARRAY;
        }

        final List<PhpDocTag> tags = new ArrayList<PhpDocTag>();

        PhpDocCommentStub stub = getGreenStub();
        if (stub != null) {
            for (StubElement child : stub.getChildrenStubs()) {
                if (child instanceof PhpDocTagStub) {
                    final PhpDocTagStub tagStub = (PhpDocTagStub) child;
                    // Names are compared exactly and case-sensitively, so "@Return" is not found
                    // by "@return".
                    if (tagName.equals(tagStub.getName())) {
                        tags.add(tagStub.getPsi());
                    }
                }
            }
        } else {
            for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof PhpDocTag && tagName.equals(((PhpDocTag)child).getName())) {
                    tags.add((PhpDocTag) child);
                }
            }
        }

        return tags.toArray(PhpDocTag.EMPTY_ARRAY);
    }

    @Override
    public PhpType[] getExceptionClasses() {
        List<PhpType> exceptionClasses = new ArrayList<PhpType>();

        // One PhpType per @throws tag, taken from the tag's own getType, so the array length
        // equals the number of @throws tags.
        for (PhpDocTag exceptionTag : getTagElementsByName("@throws")) {
            exceptionClasses.add(exceptionTag.getType());
        }

        return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
    }

    @Override
    public PsiElement getOwner() {
        // A cached owner is reused only while it is non-null and still valid; otherwise it is
        // found again.
        PsiElement owner = getUserData(OWNER_KEY);
        if (owner != null && owner.isValid()) {
            return owner;
        }

        final PsiElement next = getNextPsiSibling();

        if (next == null) {
            return null;
        }

        // The candidate is the next PHP PSI element searched from the comment's next PHP sibling.
        owner = PhpPsiElementImpl.findNextPhpPsiElement(next);
        if (owner == null) {
            return null;
        }
        final IElementType elementType = owner.getNode().getElementType();
        // Declaration lists are narrowed to their first declaration: a field list to its first
        // CLASS_FIELD, a class constant list to its first CLASS_CONST, and a constants statement
        // to its first CONST; without such a child the owner becomes null.
        if (elementType  == PhpElementTypes.CLASS_FIELDS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CLASS_FIELD);
        } else if (elementType == PhpElementTypes.CLASS_CONSTANTS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CLASS_CONST);
        } else if (elementType == PhpElementTypes.CONSTANTS) {
            owner = PhpPsiUtil.getChildOfType(owner, PhpStubElementTypes.CONST);
        } else if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(elementType)) {
            final PsiElement parent = owner.getParent();
            if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.NAMESPACE)) {
                owner = owner.getFirstChild();
            }

        }

        // A null owner is stored too, but the check at the top never reuses it, so it is computed
        // again on the next call.
        putUserData(OWNER_KEY, owner);

        return owner;
    }

    @Override
    public @Nullable PhpDocParamTag getParamTagByName(String name) {
        // The first param tag whose variable name equals name wins; tags without a variable name,
        // and a null name, never match.
        for (PhpDocParamTag tag : getParamTags()) {
            String tn = tag.getVarName();
            if (tn != null && tn.equals(name)) {
                return tag;
            }
        }

        return null;
    }

    @Override
    public boolean hasInheritDocTag() {
        // Only tags named exactly @inheritdoc or @inheritDoc count, so another casing such as
        // @INHERITDOC, or the word in plain text, does not.
        return getTagElementsByName("@inheritdoc").length != 0 ||
               getTagElementsByName("@inheritDoc").length != 0;
    }

}
