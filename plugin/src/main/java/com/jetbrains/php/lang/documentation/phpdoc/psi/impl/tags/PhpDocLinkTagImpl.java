/*
 * Treats a link doc tag's first PSI child as a URL followed by a description. The text before the
 * first space is the URL and the rest is the tag value. Navigating opens that URL in the browser
 * through BrowserUtil, and does nothing when the tag has no content.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.ide.BrowserUtil;
import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.pom.Navigatable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocLinkTagImpl extends PhpDocTagImpl implements PhpDocLinkTag, Navigatable {
    /**
     * The boolean argument is ignored; the only effect is opening the browser when a URL exists.
     */
    public void navigate(boolean b) {
        String url = getURL();
        if (url != null) {
            BrowserUtil.browse(url);
        }
    }

    public PhpDocLinkTagImpl(ASTNode astNode) {
        super(astNode);
    }

    public PhpDocLinkTagImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
    }

    /**
     * With no space, or a space only at index 0, the whole text is the URL; for example "page.html
     * see this" gives "page.html".
     */
    @Nullable
    public String getURL() {
        PhpPsiElement content = getFirstPsiChild();
        if (content == null) return null;
        String text = content.getText();
        int i = text.indexOf(" ");
        return i > 0 ? text.substring(0, i) : text;
    }

    /**
     * Mirror of getURL: "page.html see this" gives "see this", while text with no later space
     * gives "", so the URL never appears in the value.
     */
    @NotNull
    @Override
    public String getTagValue() {
        PhpPsiElement content = getFirstPsiChild();
        if (content == null) {
            if ("" == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocLinkTagImpl", "getTagValue"));
            } else {
                return "";
            }
        }
        String text = content.getText();
        int i = text.indexOf(" ");
        String s = i > 0 ? text.substring(i + 1) : "";
        if (s == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocLinkTagImpl", "getTagValue"));
        } else {
            return s;
        }
    }
}
