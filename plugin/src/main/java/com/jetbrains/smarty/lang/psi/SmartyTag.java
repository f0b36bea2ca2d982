/*
 * PSI element for a Smarty tag. It answers questions about the tag's name and attributes, and it
 * serves as a language-injection host. The injected content is the tag's first
 * `TEMPLATE_HTML_TEXT` child: `isValidHost`, `updateText` and the escaper's relevant range all
 * locate it with `getContentElement`. The escaper maps host text to decoded text one-to-one, with
 * no unescaping.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyRecursiveElementVisitor;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents Smarty tag.
 */
public class SmartyTag extends SmartyCompositeElement implements PsiLanguageInjectionHost
{

    public SmartyTag(@NotNull ASTNode node)
    {
        super(node);
    }

    public boolean isFunction()
    {
        PsiElement firstChild = getFirstChild();

        if (firstChild == null)
        {
            return false;
        }

        // Inspects only the second child, the one right after the opening token; a predefined
        // function name appearing further along does not count.
        PsiElement element = firstChild.getNextSibling();

        if (element == null)
        {
            return false;
        }

        ASTNode astNode = element.getNode();
        if (astNode == null)
        {
            return false;
        }

        return astNode.getElementType() == SmartyTokenTypes.PREDEFINED_FUNCTION;
    }

    /**
     * Returns the name of Smarty function.
     *
     * @return the name of Smarty function or empty string.
     */
    @NotNull
    public String getName()
    {
        String result = "";
        // Unlike `getTagName`, this finds a `PREDEFINED_FUNCTION` token anywhere among the direct
        // children and ignores identifiers, so a tag named by an identifier yields "" here.
        PsiElement element = this.findChildByType(SmartyTokenTypes.PREDEFINED_FUNCTION);
        return element == null ? result : element.getText() == null ? result : element.getText();
    }

    @Nullable
    public String getTagName()
    {
        PsiElement child = getFirstChild();

        // Requires the tag to start with `START_TAG_START` followed directly by a predefined
        // function or identifier; anything else gives null.
        if(PhpPsiUtil.isOfType(child, SmartyTokenTypes.START_TAG_START))
        {
            child = child.getNextSibling();
            if (child != null && PhpPsiUtil.isOfType(child, SmartyTokenTypes.PREDEFINED_FUNCTION, SmartyTokenTypes.IDENTIFIER))
            {
                return child.getText();
            }
        }

        return null;
    }

    @Nullable
    public PsiElement getAttributeValue(@NotNull String attributeName)
    {
        SmartyAttribute [] childrenByClass = findChildrenByClass(SmartyAttribute.class);

        // When an attribute name repeats, the first one wins.
        for (SmartyAttribute child : childrenByClass)
        {
            if (attributeName.equals(child.getName()))
            {
                return child.getValue();
            }
        }

        return null;
    }

    public void accept(@NotNull PsiElementVisitor visitor)
    {
        if (visitor instanceof SmartyRecursiveElementVisitor)
        {
            ((SmartyRecursiveElementVisitor) visitor).visitSmartyTag(this);
        }
        else
        {
            super.accept(visitor);
        }
    }

    @Override
    public boolean isValidHost()
    {
        // Injection is possible only when a content element exists; `updateText` and the escaper
        // assert the same precondition.
        PsiElement contentText = getContentElement(this);
        return contentText != null;
    }

    @Override
    public PsiLanguageInjectionHost updateText(@NotNull String text)
    {
        PsiElement contentText = getContentElement(this);
        assert contentText != null : "No content element for Smarty literal tag: " + getText();

        // The new text replaces the content leaf in place; a content element that is not a
        // `LeafElement` is left unchanged, yet the tag is still returned.
        if (contentText instanceof LeafElement)
        {
            ((LeafElement) contentText).rawReplaceWithText(text);
        }

        return this;
    }

    @NotNull
    @Override
    public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper()
    {
        return new SmartyTextEscaper(this);
    }

    @Nullable
    private static PsiElement getContentElement(@NotNull SmartyTag smartyTag)
    {
        for (PsiElement child = smartyTag.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (PhpPsiUtil.isOfType(child, SmartyElementTypes.TEMPLATE_HTML_TEXT))
            {
                return child;
            }
        }
        return null;
    }

    private static class SmartyTextEscaper extends LiteralTextEscaper<SmartyTag>
    {
        protected SmartyTextEscaper(@NotNull SmartyTag host)
        {
            super(host);
        }

        @Override
        public boolean decode(@NotNull TextRange rangeInsideHost, @NotNull StringBuilder outChars)
        {
            // Decoding copies the host text in the range verbatim and reports success every time.
            outChars.append(rangeInsideHost.substring(myHost.getText()));
            return true;
        }

        @Override
        public int getOffsetInHost(int offsetInDecoded, @NotNull TextRange rangeInsideHost)
        {
            // The mapping is linear: decoded offset 3 in a range starting at 10 maps to host
            // offset 13.
            return rangeInsideHost.getStartOffset() + offsetInDecoded;
        }

        @Override
        public @NotNull TextRange getRelevantTextRange()
        {
            PsiElement content = getContentElement(myHost);
            assert content != null : "No content element for Smarty literal tag: " + myHost.getText();

            // The content is a direct child, so its offset in its parent is its offset within the
            // tag; content at offset 9 of length 20 gives the range [9, 29).
            int contentOffset = content.getStartOffsetInParent();
            TextRange textRange = new TextRange(contentOffset, contentOffset + content.getTextLength());

            return textRange;
        }

        @Override
        public boolean isOneLine()
        {
            // Content may span several lines.
            return false;
        }
    }
}
