package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.xml.util.XmlTagUtilBase;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedElementDocSource extends PhpDefaultDocSource {
    /**
     * The same element handed to the superclass, kept here with its named-element type so the
     * getters can call its PHP-specific methods.
     */
    protected PhpNamedElement myElement;

    public PhpNamedElementDocSource(PhpNamedElement element) {
        super(element);
        myElement = element;
        // The doc comment is read once here. Later edits to the element are not seen by the
        // getters, which all use this field and check it for null.
        myDocComment = myElement.getDocComment();
    }

    @Override
    @NotNull
    public String getTitle() {
        // The element's full source text is XML-escaped. The null fallback keeps the @NotNull
        // contract of the title.
        String title = XmlTagUtilBase.escapeString(myElement.getText(), false);
        String s = title == null ? "" : title;
        return s;
    }

    @Override
    @NotNull
    public String getDescription() {
        // A one-element array, so the anonymous processor below can replace the accumulated text.
        final String description[] = {""};
        // Trace: the first comment is "See @inheritdoc" and the next is "Base text". The result is
        // "See Base text". With no marker left the processor returns false, so the walk stops.
        myElement.processDocs(new Processor<PhpDocComment>() {
            @Override
            public boolean process(PhpDocComment comment) {
                String superDesc = PhpDocUtil.getDescription(comment);
                if (!superDesc.isEmpty()) {
                    // The walk ends once the collected description no longer contains "@inheritdoc",
                    // because the processor then returns false. Comments with an empty description are skipped.
                    description[0] = description[0].isEmpty() ? superDesc : StringUtil.replace(description[0], "@inheritdoc", superDesc);
                    return description[0].contains("@inheritdoc");
                }
                return true;
            }
        });


        StringBuilder descBuilder = new StringBuilder();

        // The values of the @var and @xglobal tags come before the main description, one per line,
        // in this order.
        appendTagDescriptions("@var", descBuilder);
        appendTagDescriptions("@xglobal", descBuilder);
        descBuilder.append(description[0]);

        String s = descBuilder.toString();
        return s;
    }

    /**
     * Appends the value of every tag with the given name, each followed by a newline. Nothing is
     * appended when there is no doc comment.
     */
    private void appendTagDescriptions(String tagName, StringBuilder descBuilder) {
        if (myDocComment == null) {
            return;
        }
        final PsiElement[] tags = myDocComment.getTagElementsByName(tagName);
        for (PsiElement tag : tags) {
            final String tagDesc = PhpDocUtil.getTagValue(tag);
            descBuilder.append(tagDesc).append('\n');
        }
    }

    @Override
    public String getReturnType() {
        return getReturnType(myElement);
    }

    /**
     * Renders the element's type as text with "|" separators and links. Namespace-relative names
     * are shortened against the element's namespace.
     */
    protected static String getReturnType(final PhpNamedElement element) {
        StringBuilder buffer = new StringBuilder();
        if (buffer.length() != 0) {
            buffer.append(": ");
        }
        PhpType type = element.getType();
        final Project project = element.getProject();
        // The location-aware conversion is skipped while indexing runs, because index-based
        // resolution is unavailable in dumb mode.
        if (!DumbService.getInstance(project).isDumb()) {
            type = type.globalLocationAware(element);
        }

        appendType(buffer, type, element.getNamespaceName(), project);
        return buffer.toString();
    }

    /**
     * Appends nothing for an empty type. The same dumb-mode check guards the conversion to global
     * names.
     */
    protected static void appendType(StringBuilder buffer, PhpType type, @Nullable String ns, Project project) {
        if (!type.isEmpty()) {
            type = DumbService.getInstance(project).isDumb() ? type : type.global(project);
            // Records where this type's output begins, so only its own trailing "|" is removed
            // later.
            final int start = buffer.length();

            for (String s : type.getTypes()) {
                if (StringUtil.startsWithChar(s, '?')) { //unresolved class names
                    continue;
                }
                if (PhpType.isPrimitiveType(s) || PhpType.isPluralPrimitiveType(s)) {
                    buffer.append(PhpType.toString(s));
                    buffer.append("|");
                } else {
                    appendLink(buffer, s, ns);
                    buffer.append("|");
                }
            }

            // When every entry was skipped as unresolved, nothing was appended, so nothing is
            // deleted.
            if (buffer.length() > start) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }
    }

    @Override
    public String getReturnDescription() {
        return null;
    }

    @Override
    public String getSince() {
        if (myDocComment == null) {
            return null;
        }

        final PsiElement[] sinceTags = myDocComment.getTagElementsByName("@since");
        if (sinceTags.length == 0) {
            return null;
        }

        // Only the first @since tag is used. Any others are ignored.
        return PhpDocUtil.getTagValue(sinceTags[0]);
    }

    @Override
    public String getUses() {
        return getSeeItemsInternal("@uses");
    }

    @Override
    public String getLinks() {
        if (myDocComment == null) {
            return null;
        }

        final StringBuilder buf = new StringBuilder();

        PhpDocLinkTag[] linkTags = myDocComment.getLinkTags();

        if (linkTags == null) {
            return null;
        }

        for (PhpDocLinkTag linkTag : linkTags) {
            // Link tags whose text contains "}" are left out of the list.
            if (!linkTag.getText().contains("}")) {

                final String url = linkTag.getURL();
                String value = linkTag.getTagValue();
                // A link tag with no value text shows its URL as the anchor text.
                if (StringUtil.isEmpty(value)) {
                    value = url;
                }

                // Entries are separated by "<br>", with none before the first.
                if (buf.length() > 0) {
                    buf.append("<br>");
                }

                buf.append("<a href='").append(linkTag.getURL()).append("'>").append(value).append("</a>");
            }
        }

        return buf.toString();
    }

    @Override
    public String getSeeItems() {
        return getSeeItemsInternal("@see");
    }

    private String getSeeItemsInternal(String name) {
        if (myDocComment == null) {
            return null;
        }

        final StringBuilder buf = new StringBuilder();

        PhpDocTag[] seeTags = myDocComment.getTagElementsByName(name);

        for (PhpDocTag seeTag : seeTags) {
            List<PsiElement> types = PhpPsiUtil.getChildren(seeTag, new Condition<PsiElement>() {
                @Override
                public boolean value(PsiElement element) {
                    return element.getNode().getElementType() == PhpDocElementTypes.phpDocRef;
                }
            });
            if (types != null) {
                for (PsiElement child : types) {
                    appendLink(buf, child.getText(), null);
                    buf.append(", ");
                }
                // Drops the ", " left after the last reference link.
                buf.delete(buf.length() - 2, buf.length());
                buf.append(" ").append(seeTag.getTagValue()); // constants, props, methods & etc.
            }
            else {
                PsiElement value = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);
                if (value != null) {
                    PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);
                    if (url != null) {
                        String urlText = url.getText();
                        buf.append("<a href='").append(urlText).append("'>");
                        // The anchor text is whatever follows the URL in the tag value, trimmed.
                        // When nothing follows, the URL itself is shown.
                        String valueText = value.getText().substring(urlText.length()).trim();
                        if (valueText.isEmpty()) {
                            valueText = url.getText();
                        }
                        buf.append(valueText).append("</a>");
                    }
                }
            }

            // Every tag adds "<br>". After the loop, the last four characters, which are the final
            // "<br>", are removed.
            buf.append("<br>");
        }

        if (seeTags.length > 0) {
            buf.delete(buf.length() - 4, buf.length());
        }

        return buf.toString();
    }


    /**
     * A null or blank link appends nothing. Otherwise the trimmed link is used for both the href
     * and the display name.
     */
    public static void appendLink(final StringBuilder buf, String link, @Nullable final String ns) {
        if (link != null && link.trim().length() != 0) {
            link = link.trim();
            buf.append("<a href='").append(getLinkUrl(link)).append("'>");

            // When the link starts with ns, that prefix is cut off. Otherwise only the first
            // character, a leading backslash, is dropped. Example: "\A\B" with null ns gives
            // "A\B".
            final String name = (ns == null || !link.startsWith(ns)) ? link.substring(1) : link.substring(ns.length());
            // The shortened name is shown only for links that start with a backslash. Any other
            // link is shown as written.
            buf.append(StringUtil.startsWithChar(link, '\\') ? name : link);
            buf.append("</a>");
        }
    }

    private static String getLinkUrl(String link) {
        String linkPrefix = "";
        if (!link.startsWith("http://")) {
            linkPrefix = "psi_element://";
        }
        return linkPrefix + link.trim();
    }

    @Override
    public String getVersion() {
        if (myDocComment == null) {
            return null;
        }

        final PsiElement[] verTags = myDocComment.getTagElementsByName("@version");
        if (verTags.length == 0) {
            return null;
        }

        // Only the first @version tag is used.
        return PhpDocUtil.getTagValue(verTags[0]);
    }

    @Override
    public String getNamespace() {
        return myElement.getNamespaceName();
    }
}
