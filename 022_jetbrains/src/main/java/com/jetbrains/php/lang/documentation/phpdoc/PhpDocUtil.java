/*
 * Static helpers that read PhpDoc comment trees and turn them into HTML for documentation, and
 * answer questions about tags, parameters and types. Description text is gathered by
 * getDescription or getTagValue, which walk sibling elements through appendDescription until it
 * signals a stop; inline tags met on the way are rendered by processInlineTag and appendInlineTag.
 * Parameter helpers call one another in a chain: getParamTagValue and getParamType both use
 * getRawParamTypeStrings, which first resolves the parameter name with getParamName so that the
 * name is not mistaken for a type. The only shared state is the tag-name set, filled once in the
 * static initializer.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.PhpNamedElementDocSource;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class PhpDocUtil {

    private PhpDocUtil() {
    }

    public static final String API_TAG = "@api";
    public static final String AUTHOR_TAG = "@author";
    public static final String CATEGORY_TAG = "@category";
    public static final String COPYRIGHT_TAG = "@copyright";
    public static final String DEPRECATED_TAG = "@deprecated";
    public static final String EXAMPLE_TAG = "@example";
    public static final String FILESOURCE_TAG = "@filesource";
    public static final String GLOBAL_TAG = "@global";
    public static final String IGNORE_TAG = "@ignore";
    public static final String INTERNAL_TAG = "@internal";
    public static final String LICENSE_TAG = "@license";
    public static final String LINK_TAG = "@link";
    public static final String METHOD_TAG = "@method";
    public static final String PACKAGE_TAG = "@package";
    public static final String PARAM_TAG = "@param";
    public static final String PROPERTY_TAG = "@property";
    public static final String PROPERTY_READ_TAG = "@property-read";
    public static final String PROPERTY_WRITE_TAG = "@property-write";
    public static final String RETURN_TAG = "@return";
    public static final String SEE_TAG = "@see";
    public static final String SINCE_TAG = "@since";
    public static final String SUBPACKAGE_TAG = "@subpackage";
    public static final String THROWS_TAG = "@throws";
    public static final String THROW_TAG = "@throw";
    public static final String TODO_TAG = "@todo";
    public static final String USES_TAG = "@uses";
    public static final String USED_BY_TAG = "used-by"; // reverse tag for @uses
    public static final String VAR_TAG = "@var";
    public static final String VERSION_TAG = "@version";
    public static final String INHERITDOC_TAG = "@inheritdoc";

    /**
     * Lists every tag constant declared above, 30 in all, and is the source for the lookup set
     * filled in the static block.
     */
    public static final String[] ALL_TAGS = {
            API_TAG,
            AUTHOR_TAG,
            CATEGORY_TAG,
            COPYRIGHT_TAG,
            DEPRECATED_TAG,
            EXAMPLE_TAG,
            FILESOURCE_TAG,
            GLOBAL_TAG,
            IGNORE_TAG,
            INTERNAL_TAG,
            LICENSE_TAG,
            LINK_TAG,
            METHOD_TAG,
            PACKAGE_TAG,
            PARAM_TAG,
            PROPERTY_TAG,
            PROPERTY_READ_TAG,
            PROPERTY_WRITE_TAG,
            RETURN_TAG,
            SEE_TAG,
            SINCE_TAG,
            SUBPACKAGE_TAG,
            THROWS_TAG,
            THROW_TAG,
            TODO_TAG,
            USES_TAG,
            USED_BY_TAG,
            VAR_TAG,
            VERSION_TAG,
            INHERITDOC_TAG
    };

    /**
     * A subset of ALL_TAGS; appendInlineTag does not read this array and picks the link, see and
     * inheritdoc cases by name.
     */
    public static final String[] INLINE_TAGS = new String[]{
            EXAMPLE_TAG,
            INTERNAL_TAG,
            INHERITDOC_TAG,
            LINK_TAG
    };

    private static final Set<String> ALL_TAGS_MAP = new HashSet<String>();

    static {
        Collections.addAll(ALL_TAGS_MAP, ALL_TAGS);
    }

    /**
     * Takes the tag's own value node, then keeps appending following siblings until
     * appendDescription returns false, which happens at the next block tag, a special tag or the
     * comment end. Unlike getDescription, the result is trimmed but not converted from markdown.
     */
    public static String getTagValue(PsiElement tagElement) {
        StringBuilder valueBuf = new StringBuilder();
        final PsiElement lastChild = tagElement.getLastChild();
        // Only a trailing value node is used; the tag name token itself never reaches the buffer.
        if (lastChild != null && lastChild.getNode().getElementType() == PhpDocElementTypes.phpDocTagValue) {
            appendDescription(valueBuf, lastChild);
        }
        PsiElement nextElement = tagElement.getNextSibling();
        while (nextElement != null && appendDescription(valueBuf, nextElement)) {
            nextElement = nextElement.getNextSibling();
        }
        return valueBuf.toString().trim();
    }

    /**
     * Gets description from phpdoc comment except of tag descriptions
     *
     * @param docComment phpdoc comment
     * @return html-text
     */

    @NotNull
    public static String getDescription(@Nullable PhpDocComment docComment) {
        // A null comment yields an empty string, so callers need no null check of their own.
        if (docComment == null) {
            return "";
        }
        StringBuilder descBuf = new StringBuilder();
        PsiElement child = docComment.getFirstChild();
        // Starting at the first child, the walk ends at the first tag not preceded by "{", so only
        // the free text before the block tags is collected.
        while (child != null && appendDescription(descBuf, child)) {
            child = child.getNextSibling();
        }
        String markdown = PhpDocMarkdownUtil.markdown2Html(descBuf.toString().trim());
        assert markdown != null;
        return markdown;
    }

    /**
     * Returns true to let the caller's sibling walk continue and false to end it, appending the
     * element's rendered text when it continues.
     */
    private static boolean appendDescription(StringBuilder buf, PsiElement element) {
        ASTNode childNode = element.getNode();
        if (childNode == null) {
            return false;
        }
        IElementType currType = childNode.getElementType();
        if (currType == PhpDocTokenTypes.DOC_COMMENT_END) {
            return false;
        }
        if (currType == PhpDocElementTypes.phpDocSpecialTag) {
            return false;
        }
        // A tag counts as inline only when its previous sibling is a "{" token; any other tag is a
        // block tag and ends the walk. A tag with no previous sibling or node falls through and is
        // appended as plain text below.
        if (element instanceof PhpDocTag) {
            final PsiElement prevChild = element.getPrevSibling();
            if (prevChild != null) {
                final ASTNode prevNode = prevChild.getNode();
                if (prevNode != null) {
                    if (prevNode.getElementType() != PhpDocTokenTypes.DOC_LBRACE) {
                        return false;
                    }
                    // The "{" was already copied as plain text on the previous step, so it is
                    // dropped before the rendered tag is added, e.g. "See {" becomes "See "
                    // followed by the anchor.
                    buf.deleteCharAt(buf.length() - 1); // removing the "{"
                    buf.append(processInlineTag(element));
                    return true;
                }
            }
        }
        else if (currType == PhpDocElementTypes.phpDocTagValue) {
            // Inside a tag value, "{@name ...}" sequences are rendered in place and every other
            // token is copied verbatim.
            for(PsiElement valueChild = element.getFirstChild(); valueChild != null; valueChild = valueChild.getNextSibling()) {
                boolean atInlineTag = false;
                if (valueChild.getNode().getElementType() == PhpDocTokenTypes.DOC_LBRACE) {
                    PsiElement next = valueChild.getNextSibling();
                    // Only a "{" immediately followed by a tag-name token starts an inline tag; a
                    // lone brace is copied as text.
                    if (next != null && next.getNode().getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
                        atInlineTag = true;
                        String tagName = next.getText();
                        StringBuilder valueBuf = new StringBuilder();
                        // Collects the raw characters between the tag name and the closing brace,
                        // excluding the brace itself.
                        for(next = next.getNextSibling(); next != null && next.getNode().getElementType() != PhpDocTokenTypes.DOC_RBRACE; next = next.getNextSibling()) {
                            valueBuf.append(next.getNode().getChars());
                        }
                        appendInlineTag(buf, tagName, valueBuf.toString().trim());
                        // With no closing brace the rest of the value has been consumed into the
                        // tag, so the value is finished and the outer walk continues.
                        if (next == null) {
                            return true;
                        }
                        // Moves to the closing brace so that the loop step skips past it and the
                        // "}" is never copied.
                        valueChild = next;
                    }
                }
                if (!atInlineTag) {
                    buf.append(valueChild.getNode().getChars());
                }
            }
            return true;
        }
        // The comment opener and leading asterisks are dropped, so the comment markup does not
        // reach the text.
        if (currType != PhpDocTokenTypes.DOC_LEADING_ASTERISK && currType != PhpDocTokenTypes.DOC_COMMENT_START) {
            String elementText = element.getText();
            // Whitespace spanning lines is cut right after its last newline, dropping the
            // indentation before the next asterisk; "\n   " becomes "\n".
            if (childNode.getPsi() instanceof PsiWhiteSpace && childNode.textContains('\n')) {
                int lastEolPos = elementText.lastIndexOf('\n');
                if (lastEolPos >= 0) {
                    elementText = elementText.substring(0, lastEolPos+1);
                }
            }
            buf.append(elementText);
        }
        return true;
    }

    /**
     * Renders a tag element that followed "{". Its name comes from the tag-name child; in its
     * value, text up to a "}" becomes the tag value and text after the last brace is kept and
     * appended afterwards. For value tokens "Foo", " ", "bar", "}", " rest", the value is "Foo
     * bar" and " rest" follows the rendered tag. Without a name or a closing brace, the whole tag
     * text is returned marked as an error.
     */
    private static String processInlineTag(PsiElement tagElement) {
        final ASTNode node = tagElement.getNode();
        StringBuilder outBuf = new StringBuilder();
        if (node != null) {
            String tagName = null;
            String tagValue = null;
            StringBuffer textBuf = new StringBuffer();
            for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
                if (child.getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
                    tagName = child.getText();
                }
                else if (child.getElementType() == PhpDocElementTypes.phpDocTagValue) {
                    for(ASTNode valueChild = child.getFirstChildNode(); valueChild != null; valueChild = valueChild.getTreeNext()) {
                        IElementType valueType = valueChild.getElementType();
                        if (valueType == PhpDocTokenTypes.DOC_RBRACE) {
                            tagValue = textBuf.toString().trim();
                            // Restarting the buffer means only text after the most recent brace
                            // remains as trailing text.
                            textBuf = new StringBuffer();
                        }
                        else {
                            textBuf.append(valueChild.getText());
                        }
                    }
                }
            }
            String textAfter = textBuf.toString();  
            if (tagName != null && tagValue != null) {
                appendInlineTag(outBuf, tagName, tagValue);
                outBuf.append(textAfter);
                return outBuf.toString();
            }
        }
        return markAsError(tagElement.getText());
    }

    /**
     * Link and see tags become anchors and inheritdoc is emitted as its own name; any other tag
     * name appends nothing, so its content is left out of the output.
     */
    private static void appendInlineTag(@NotNull StringBuilder outBuf, @NotNull String tagName, @NotNull String tagValue) {
        if (LINK_TAG.equals(tagName) || SEE_TAG.equals(tagName)) {
            // The first space-separated chunk is the target and the remaining text is the label;
            // the array is empty only for a value made of spaces alone.
            String[] chunks = tagValue.split(" ");
            if (chunks.length > 0) {
                String linkValue = chunks[0].trim();
                // For "Foo::bar the method", the target is "Foo::bar" and the label is "the
                // method".
                String linkDesc = tagValue.replace(linkValue, "").trim();
                // try to create an element link like "psi_element://ClassName"
                StringBuilder linkBuf = new StringBuilder();
                linkBuf.append("<a href='");
                if (!linkValue.startsWith("http://") && !linkValue.startsWith("https://")) {
                    linkBuf.append("psi_element://");
                }
                linkBuf.append(linkValue);
                linkBuf.append("'>");
                // With no label text, the target itself is shown as the link text.
                linkBuf.append(linkDesc.length() > 0 ? linkDesc : linkValue).append("</a>");
                outBuf.append(linkBuf);
            }
        }
        else if (INHERITDOC_TAG.equals(tagName)) {
            outBuf.append(tagName);
        }
    }

    /**
     * Wraps text in an underline styled red; used when an inline tag cannot be parsed into a name
     * and a closed value.
     */
    private static String markAsError(String text) {
        return "<u color='red'>" + text + "</u>";
    }

    /**
     * Extract definition part of a phpdoc statement.
     *
     * @param psiElement a php element
     * @return html definition
     */
    public static String extractDefinition(PhpNamedElement psiElement) {
        // Builds the declaration header from the element's children, stopping at the body, i.e. at
        // a group statement or "{". The identifier becomes a link to the fully qualified name with
        // "." replaced by "::", extends and implements lists become the keyword followed by
        // comma-separated links, and every other child is passed through prepareText.
        StringBuilder buf = new StringBuilder();
        for (PsiElement child = psiElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            ASTNode node = child.getNode();
            if (node != null &&
                    (node.getElementType() == PhpElementTypes.GROUP_STATEMENT || node.getElementType() == PhpTokenTypes.chLBRACE)) {
                break;
            }
            if (child.getNode().getElementType() == PhpTokenTypes.IDENTIFIER) {
                PhpNamedElementDocSource.appendLink(buf, psiElement.getFQN().replace(".", "::"), psiElement.getNamespaceName());
            } else if ((child instanceof ExtendsList) || (child instanceof ImplementsList)) {
                List<ClassReference> elements = child instanceof ExtendsList ? ((ExtendsList)child).getReferenceElements() : ((ImplementsList)child).getReferenceElements();
                // A missing or empty list adds nothing, not even its keyword.
                if (elements != null && !elements.isEmpty()) {
                    buf.append(child instanceof ExtendsList ? "extends " : "implements ");
                    for (ClassReference element : elements) {
                        PhpNamedElementDocSource.appendLink(buf, element.getFQN(), element.getNamespaceName());
                        buf.append(", ");
                    }
                    // Removes the ", " left after the last link; this is reached only when at
                    // least one link was written.
                    buf.delete(buf.length() - 2, buf.length());
                }
            } else {
                buf.append(prepareText(child.getText()));
            }
        }
        return buf.toString().trim();
    }

    /**
     * Turns code tags into pre tags, neutralizes script tags, joins a blank-line run into "<br>"
     * ("x\n  \ny" becomes "x<br>y"), and finally escapes any "<" not followed by a letter or "/",
     * so "a < b" becomes "a &lt; b" while "<br>" is kept. The escaping step runs last so that the
     * "<br>" inserted before it is left intact.
     */
    public static String prepareText(String text) {
        String result = text.replace("<code>", "<pre>").replace("</code>", "</pre>")
                .replace("<script", "&lt;script")
                .replace("</script>", "&lt;/script&gt;")
                .replaceAll("\n\\s*\n", "<br>")
                .replaceAll("<([^a-zA-Z/]|$)", "&lt;$1");
        return result;
    }

    /**
     * Gets associated parameter name from "@param" tag.
     *
     * @param docTag doc tag
     * @return parameter name
     */
    @Nullable
    public static String getParamName(@NotNull PhpDocTag docTag, @NotNull Function function) {
        // Returns null unless the tag's first child is "@param". The tag's children are scanned
        // for the first "$name" or "&$name" token, so "@param int $count" gives "count". Failing
        // that, the element after the tag is accepted only if its text equals one of the
        // function's parameter names exactly.
        PsiElement tagName = docTag.getFirstChild();
        if (tagName == null || !PARAM_TAG.equals(tagName.getText())) {
            return null;
        }
        PsiElement nextElement = tagName;
        while (nextElement != null) {
            String paramName = getParamName(nextElement);
            if (paramName != null) {
                return paramName;
            }
            nextElement = nextElement.getNextSibling();
        }
        // no "$name" inside the tag: try the element following it
        nextElement = docTag.getNextPsiSibling();
        // Only a single whitespace element is skipped before the candidate is read.
        if (nextElement != null && nextElement instanceof PsiWhiteSpace) {
            nextElement = nextElement.getNextSibling();
        }
        if (nextElement != null) {
            String candidateName = nextElement.getText();
            for (Parameter parameter : function.getParameters()) {
                if (candidateName.equals(parameter.getName())) {
                    return candidateName;
                }
            }
        }
        return null;
    }

    /**
     * Strips a leading "$" or "&$" and cuts a ",..." suffix, so "&$items,..." gives "items"; any
     * other text gives null.
     */
    @Nullable
    private static String getParamName(PsiElement element) {
        String text = element.getText();
        if (StringUtil.startsWithChar(text, '$')) {
            text = text.substring(1);
        } else if (text.startsWith("&$")) {
            text = text.substring(2);
        } else {
            return null;
        }
        int unlimitedPos = text.indexOf(",...");
        if (unlimitedPos > 0) {
            text = text.substring(0, unlimitedPos);
        }
        return text;
    }

    /**
     * Gets associated parameter type strings from "@param" tag.
     *
     */
    @NotNull
    public static String[] getRawParamTypeStrings(@NotNull PhpDocTag docTag, @NotNull Function function) {
        // Reads the type part of a "@param" tag: the first non-whitespace token after the tag name
        // is a type unless it is a variable or equals the resolved parameter name, and further
        // tokens are added only when a pipe separates them. For "@param int|string $x", this gives
        // ["int", "string"], and "$x" ends the loop because no pipe precedes it.
        PsiElement tagName = docTag.getFirstChild();
        List<String> typeStrings = new ArrayList<String>();
        if (tagName != null && PARAM_TAG.equals(tagName.getText())) {
            String paramName = getParamName(docTag, function);
            PsiElement nextElement = tagName.getNextSibling();
            if (nextElement != null && nextElement instanceof PsiWhiteSpace) {
                nextElement = nextElement.getNextSibling();
            }
            if (nextElement != null) {
                String text = nextElement.getText();
                if (!StringUtil.startsWithChar(text, '$') && !text.startsWith("&$") &&
                        !(paramName != null && paramName.equals(text))) {
                    typeStrings.add(text);
                    nextElement = nextElement.getNextSibling();
                    boolean typeExpected = false;
                    while (nextElement != null) {
                        final IElementType currType = nextElement.getNode().getElementType();
                        if (currType == PhpDocTokenTypes.DOC_PIPE) {
                            typeExpected = true;
                        } else if (!(nextElement instanceof PsiWhiteSpace)) {
                            if (!typeExpected) {
                                break;
                            }
                            typeStrings.add(nextElement.getText());
                            typeExpected = false;
                        }
                        nextElement = nextElement.getNextSibling();
                    }
                }
            }
        }
        // The result is never empty, since "mixed" stands in when no type was found;
        // getParamTagValue relies on this when it reads the last entry.
        if (typeStrings.isEmpty()) {
            typeStrings.add("mixed");
        }
        String[] strings = ArrayUtil.toStringArray(typeStrings);
        assert strings != null;
        return strings;
    }

    public static PhpType getParamType(@NotNull PhpDocTag docTag, @NotNull Function function) {
        // A param tag containing "$" anywhere uses the type parsed by the tag itself when that
        // type is non-empty; otherwise the raw strings are resolved one by one against the
        // function's scope.
        if (docTag instanceof PhpDocParamTag) {
            // implicit type in param tag
            if (docTag.textContains('$')) { // ignore in the old format
                PhpType docType = docTag.getType();
                if (!docType.isEmpty()) {
                    return docType;
                }
            }
        }
        String[] typeStrings = PhpDocUtil.getRawParamTypeStrings(docTag, function);
        PhpType paramType = new PhpType();
        for (String typeString : typeStrings) {
            paramType.add(getTypeString(typeString, function));
        }
        return paramType;
    }

    public static String getTypeString(final String text, final PhpPsiElement element) {
        String typeString = text;
        // "$this", "self" and "static" are returned unchanged; primitive names get a leading
        // backslash, so "int" becomes "\int", and all other names are resolved through the
        // namespace of the given element.
        if ("$this".equals(text)) {
            typeString = text;
        } else if ("self".equals(text)) {
            typeString = text;
        }  else if ("static".equals(text)) {
            typeString = text;
        } else if (PhpType.isPrimitiveType(typeString) || PhpType.isPluralPrimitiveType(typeString)) {
            typeString = StringUtil.startsWithChar(typeString, '\\') ? typeString : '\\' + typeString;
        } else {
            typeString = PhpReferenceImpl.findNamespaceName(typeString, element);
        }
        return typeString;
    }

    /**
     * "@param int $x  integer value" -> "integer value"
     */
    @NotNull
    public static String getParamTagValue(PhpDocTag paramTag, Function function) {
        // Picks an anchor, which is the parameter name with or without "$" or, when no name is
        // found, the last raw type string, and then joins the text of every child after the
        // anchor's first occurrence. The anchor check runs after appending, so the anchor itself
        // is excluded; for "@param int the count", the anchor is "int" and the result is "the
        // count".
        PsiElement childElement = paramTag.getFirstChild();
        if (childElement != null && PhpDocUtil.PARAM_TAG.equals(childElement.getText())) {
            String afterString = getParamName(paramTag, function);
            String prefixedString = afterString != null ? "$" + afterString : null;
            if (afterString == null) {
                String[] typeStrings = getRawParamTypeStrings(paramTag, function);
                afterString = typeStrings[typeStrings.length - 1];
            }
            final StringBuilder result = new StringBuilder();
            boolean isCollectng = false;
            while (childElement != null) {
                String elementText = childElement.getText();
                if (isCollectng) {
                    result.append(elementText);
                }
                if (elementText.equals(afterString) || elementText.equals(prefixedString)) {
                    isCollectng = true;
                }

                childElement = childElement.getNextSibling();
            }
            String trimmed = result.toString().trim();
            assert trimmed != null;
            return trimmed;
        }
        return "";
    }

    /**
     * Only a return tag or at least one param tag counts; other tags are ignored.
     */
    private static boolean hasPHPDocTags(@NotNull PhpDocComment phpDocComment) {
        if (phpDocComment.getReturnTag() != null) {
            return true;
        } else if (phpDocComment.getParamTags().size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasDocCommentWithPHPDocTags(@NotNull PhpNamedElement phpNamedElement) {
        PhpDocComment phpDocComment = phpNamedElement.getDocComment();
        // An element without a doc comment has no tags to report.
        if (phpDocComment == null) {
            return false;
        }
        return hasPHPDocTags(phpDocComment);
    }

    /**
     * Accepts a tag that starts a line, which means its previous sibling, skipping one whitespace,
     * must be a leading-asterisk token of either kind. A known tag name is then enough. An unknown
     * name qualifies only if nothing follows it, or it is followed by a type, variable or
     * reference, or by a value whose first child is an identifier or text or which is empty. A tag
     * opened by "{" therefore yields false.
     */
    public static boolean isSimpleTag(final PsiElement element) {
        if (!(element instanceof PhpDocTag)) {
            return false;
        }
        PsiElement prev = element.getPrevSibling();
        if (prev instanceof PsiWhiteSpace) {
            prev = prev.getPrevSibling();
        }
        final IElementType prevType = prev != null ? prev.getNode().getElementType() : null;
        if (prevType == PhpDocTokenTypes.DOC_LEADING_ASTERISK || prevType == PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK) {
            PsiElement child = element.getFirstChild();
            if (child instanceof PsiWhiteSpace) {
                child = child.getNextSibling();
            }
            if (child != null && child.getNode().getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
                if (ALL_TAGS_MAP.contains(child.getText())) {
                    return true;
                }
                // Tags with an unknown name are judged by the first non-whitespace element after
                // the name.
                child = PhpPsiUtil.getNextSiblingIgnoreWhitespace(child, true);
                if (child == null) {
                    return true;
                }
                final IElementType childType = child.getNode().getElementType();
                if (childType == PhpDocElementTypes.phpDocType ||
                        childType == PhpDocElementTypes.phpDocVariable ||
                        childType == PhpDocElementTypes.phpDocRef) {
                    return true;
                }
                if (childType == PhpDocElementTypes.phpDocTagValue) {
                    child = child.getFirstChild();
                    if (child == null ||
                            child.getNode().getElementType() == PhpDocTokenTypes.DOC_IDENTIFIER ||
                            child.getNode().getElementType() == PhpDocTokenTypes.DOC_TEXT) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks up from the parent, not from the element itself, and stops at the enclosing doc
     * comment or file. The result is true only if an attribute-list node lies in between.
     */
    public static boolean isInsidePhpDocAttributeList(@NotNull PsiElement element) {
        PsiElement parent = element.getParent();
        while (parent != null && !(parent instanceof PsiFile) && !(parent instanceof PhpDocComment)) {
            if (parent.getNode().getElementType() == PhpDocElementTypes.phpDocAttributeList) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    public static boolean isDocVarType(@Nullable String tagName) {
        return PhpDocUtil.VAR_TAG.equals(tagName) ||
                PhpDocUtil.GLOBAL_TAG.equals(tagName) ||
                "@type".equals(tagName);
    }

    /**
     * Converts the type to its global form. When a scope is given and the PHP code style does not
     * ask for fully qualified names in PhpDoc, the names are shown relative to that scope;
     * otherwise, including for a null scope, the fully resolved string is returned.
     */
    public static String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope) {
        final PhpCodeStyleSettings phpCodeStyleSettings = (PhpCodeStyleSettings) CodeStyleSettingsManager.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
        final PhpType globalType = phpType.global(project);
        return scope != null && !phpCodeStyleSettings.PHPDOC_USE_FQCN ? PhpCodeInsightUtil.toQualifiedPresentation(globalType, scope) : globalType.toStringResolved();
    }

}
