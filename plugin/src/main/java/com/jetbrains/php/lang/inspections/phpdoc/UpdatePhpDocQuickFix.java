/*
 * Rewrites a PHPDoc comment so that its @param, @throws and @return tags agree with the function
 * that follows it. applyFix finds the comment, and constructUpdatedComment copies its children in
 * order into a StringBuilder template. Along the way it drops old param and throws tags and, at
 * the anchor chosen by findParameterPlace, inserts regenerated param lines (reusing descriptions
 * gathered beforehand), throws lines and, where needed, a return tag. The template is parsed back
 * into a PhpDocComment that replaces the original. The helpers all append to or trim the tail of
 * the same builder, so the order in which they run decides the resulting layout.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpDocCommentGenerator
 */
public class UpdatePhpDocQuickFix implements LocalQuickFix {
    /**
     * Used as both the name and the family name, so every instance of this fix falls into one
     * family.
     */
    public static final String NAME = "Update PHPDoc Comment";

    @NotNull
    public String getName() {
        return NAME;
    }

    @NotNull
    public String getFamilyName() {
        return NAME;
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement element = descriptor.getPsiElement();

        // The problem is on the comment, one of its tags or a parameter: the search starts at the
        // element itself, else falls back to the comment of the enclosing function.
        // constructUpdatedComment returns null, leaving the comment untouched, when no function
        // follows it.
        PhpDocComment original = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
        if (original == null) {
            Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
            original = function != null ? function.getDocComment() : null;
        }
        if (original == null) {
            return;
        }
        PhpDocComment newComment = constructUpdatedComment(original.getProject(), original);

        if (newComment == null) {
            return;
        }
        original.replace(newComment);
    }

    @Nullable
    private static PhpDocComment constructUpdatedComment(Project project, PhpDocComment original) {
        StringBuilder template  = new StringBuilder();

        final Function function = PhpPsiUtil.findNextSiblingOfClass(original, Function.class);

        if (function == null) {
            return null;
        }

        // When there are no param or return tags and no comment end is found, the first PSI child
        // becomes the anchor; the assert requires the comment to have at least one.
        PsiElement paramPlace = findParameterPlace(original);

        if (paramPlace == null) {
            paramPlace = original.getFirstPsiChild();
            assert paramPlace != null;
        }

        // Collected before the loop because the loop drops the original param tags; this map is
        // what carries their descriptions through to addParametersAndReturnTag.
        Map<Parameter, String> paramDocMap = collectExistingParamDoc(original, function);
        Map<String, String> throwsDocMap = new HashMap<String, String>();
        collectThrowsDoc(original, throwsDocMap);

        PsiElement nextChild = original.getFirstChild();

        boolean skipTag = false;

        while (nextChild != null) {
            boolean skipElement = false;

            // reached end of multiline tag
            if (isMultilineTagEnd(nextChild)) {
                // Cleared at each tag boundary so that the checks below decide afresh for the tag
                // starting here.
                skipTag = false;
            }

            // Tags starting with "@global" are PhpDocParamTag instances too, but they are copied
            // as written.
            if (nextChild instanceof PhpDocParamTag && !nextChild.getText().startsWith("@global")) { // filter param tags
                if (escapeParameterWithInternal(template, nextChild, function)) {
                    // this param tag was rewritten as an "@internal param" line
                    skipElement = true;
                }
                else {
                    // skip it. All parameters will be handled by addParametersAndReturnTag method
                    skipTag = true;
                }
            } else if (nextChild instanceof PhpDocReturnTag) {
                final PhpDocReturnTag returnTag = (PhpDocReturnTag)nextChild;
                // updateReturnTag always writes "\n* " itself, and it returns true only when it
                // wrote a new @return line, so that the old tag and its continuation are skipped.
                skipTag = updateReturnTag(template, returnTag, function);
            } else if (nextChild instanceof PhpDocTag && nextChild.getText().startsWith("@throws")) {
                // Throws tags are dropped here and regenerated from function.getExceptionClasses,
                // with their descriptions taken from throwsDocMap.
                skipTag = true;
            } else if (nextChild.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END) {
                // drop a trailing empty line and terminate the last line before the comment end
                truncateEmptyLine(template);
                ensurePrevLineTerminated(template);
            }

            if (!skipTag && !skipElement) {
                template.append(nextChild.getText());
            }

            // add parameters doc and return tag to the right place
            if (nextChild == paramPlace) {
                boolean needsRetTag = false;
                String retType = function.getType().toStringResolved();

                // The comparison with "void" ignores case, and a function named "__construct"
                // never gets a return tag.
                if (!"void".equalsIgnoreCase(retType) && !"__construct".equals(function.getName())) {
                    PsiElement[] returnTags = PhpPsiUtil.findChildrenByClass(original, PhpDocReturnTag.class);

                    // A return tag is added only when the comment has none at all; an existing one
                    // is handled by updateReturnTag instead.
                    needsRetTag = returnTags.length == 0;
                }

                addParametersAndReturnTag(template, function, paramDocMap, throwsDocMap, needsRetTag);
            }

            nextChild = nextChild.getNextSibling();
        }

        return PhpPsiElementFactory.createFromText(project, PhpDocComment.class, template.toString());
    }

    private static void collectThrowsDoc(PhpDocComment comment, Map<String, String> throwsDocMap) {
        PsiElement child = comment.getFirstChild();

        while (child != null) {
            if (child instanceof PhpDocTag && child.getText().startsWith("@throws")) {
                PsiElement throwsChild = child.getFirstChild();

                while (throwsChild != null) {
                    if (throwsChild instanceof PhpDocType) {
                        String typeText = throwsChild.getText();

                        if (!StringUtil.startsWithChar(typeText, '\\')) {
                            typeText = '\\' + typeText;
                        }
                        throwsDocMap.put(typeText, ((PhpDocTag)child).getTagValue());
                    }
                    throwsChild = throwsChild.getNextSibling();
                }
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Ensure that PHPDoc block has no empty line at the end. Truncate any newlines and asterisks before
     * current position.
     */
    private static void truncateEmptyLine(StringBuilder template) {
        String templateString = template.toString();

        if (!templateString.endsWith("\n")) {
            templateString = templateString.trim();
            if (templateString.endsWith("*")) {
                templateString = templateString.substring(0, templateString.length() - 1).trim();
            }
            template.delete(0, template.length());
            template.append(templateString);
        }
    }

    /**
     * @return true if we escaped given PhpDocTag element
     */
    private static boolean escapeParameterWithInternal(StringBuilder template, PsiElement element, Function function) {
        // The cast holds because the caller passes only PhpDocParamTag elements.
        PhpDocParamTag docParamTag = (PhpDocParamTag)element;
        Parameter parameter = getMatchingParameter(docParamTag, function);

        // A tag that matches no parameter keeps its own name and type, and only the first line of
        // its description.
        if (parameter == null) {
            truncateEmptyLine(template);
            template.append("\n* @internal param ");
            appendParamInfo(template, docParamTag.getName(), docParamTag.getType(), function);
            appendValue(template, docParamTag.getTagValue());
            return true;
        }

        return false;
    }

    /**
     * Collect all existing doc comments of parameters into a map
     */
    private static Map<Parameter, String> collectExistingParamDoc(PhpDocComment original, Function function) {
        // A matched param tag opens an entry, and the siblings that follow are appended to it
        // until the next tag or the comment end. When the documented type still fits, the original
        // text is kept; otherwise a fresh "@param type $name first-line" is written. Each entry
        // starts with "* ", and a second tag for the same parameter overwrites the first.
        Map<Parameter, String> paramDocMap = new HashMap<Parameter, String>();

        PsiElement nextChild = original.getFirstChild();
        Parameter currParameter = null;
        StringBuilder paramDocBuilder = new StringBuilder();

        while (nextChild != null) {
            if (currParameter != null && isMultilineTagEnd(nextChild)) {
                paramDocMap.put(currParameter, getParamDoc(paramDocBuilder));
                currParameter = null;
                paramDocBuilder = new StringBuilder();
            }

            if (nextChild instanceof PhpDocParamTag) {
                PhpDocParamTag docParamTag = (PhpDocParamTag)nextChild;

                // An unmatched tag sets this to null, so its continuation text is not collected.
                currParameter = getMatchingParameter(docParamTag, function);

                if (currParameter != null) {
                    paramDocBuilder.append("* ");

                    PhpType parameterType = PhpDocUtil.getParameterType(currParameter);
                    if (PhpDocSignatureInspection.typesMatch(docParamTag.getType(), parameterType)) {
                        paramDocBuilder.append(nextChild.getText());
                    } else {
                        paramDocBuilder.append("@param ");
                        appendParamInfo(paramDocBuilder, currParameter.getName(), parameterType, function);
                        appendValue(paramDocBuilder, PhpDocUtil.getParamTagValue(docParamTag, function));
                        paramDocBuilder.append('\n');
                    }
                }
            } else if (currParameter != null) {
                paramDocBuilder.append(nextChild.getText());
            }
            nextChild = nextChild.getNextSibling();
        }

        // Closes an entry that ran up to the last child without meeting a tag or comment end.
        if (currParameter != null) {
            paramDocMap.put(currParameter, getParamDoc(paramDocBuilder));
        }

        return paramDocMap;
    }


    private static String getParamDoc(StringBuilder builder) {
        String result = builder.toString().trim();

        if (result.endsWith("*")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.trim();
    }

    private static boolean isMultilineTagEnd(final PsiElement nextChild) {
        // Null also counts as an end, so a sibling chain that simply runs out closes the current
        // tag.
        return nextChild == null || nextChild instanceof PhpDocTag || nextChild.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END;
    }

    private static void ensurePrevLineTerminated(StringBuilder template) {
        int lastLFPos = template.lastIndexOf("\n");
        String lineStart = lastLFPos >= 0 ? template.toString().substring(lastLFPos) : template.toString();

        if (!lineStart.trim().isEmpty()) {
            template.append('\n');
        }
    }

    private static void appendParamInfo(StringBuilder template, String paramName, PhpType paramType, Function function) {
        // When the resolved type string is empty, only "$name " is written; a trailing space
        // always follows the name.
        String typeString = paramType.global(function.getProject()).toStringResolved();

        // add parameter type
        if (!typeString.isEmpty()) {
            template.append(typeString).append(' ');
        }
        template.append('$').append(paramName).append(' ');
    }

    /**
     * Update return tag to the template
     *
     * @return true if previous return tag should be skipped and replaced with new one
     */
    private static boolean updateReturnTag(StringBuilder template, PhpDocReturnTag returnTag, Function function) {
        // Any dangling blank line is removed first so that the return line follows the previous
        // content directly.
        truncateEmptyLine(template);
        template.append("\n* ");

        // When the documented type still matches, "\n* " is written and false is returned, so the
        // old @return text is copied after it unchanged.
        // The function's own return type (declared, else inferred), not one that the old tag adds to.
        PhpType returnType = PhpDocUtil.getReturnType(function);
        if (PhpDocSignatureInspection.typesMatch(returnTag.getType(), returnType)) {
            return false;
        }
        template.append("@return").append(' ');
        // When the function's return type is empty, "mixed" is written.
        template.append(returnType.isEmpty() ? "mixed" : returnType.toStringResolved()).append(' ');

        appendValue(template, returnTag.getTagValue());
        return true;
    }

    /**
     * An empty value yields just a newline. Otherwise only the text before the first newline is
     * kept, with no newline after it; when the value has no newline, or starts with one, the whole
     * value is appended.
     */
    private static void appendValue(StringBuilder template, String value) {
        if (value.isEmpty()) {
            template.append('\n');
        } else {
            int eolPos = value.indexOf('\n');

            template.append(value.substring(0, eolPos > 0 ? eolPos : value.length()));
        }
    }

    @Nullable
    private static Parameter getMatchingParameter(PhpDocParamTag paramTag, Function function) {
        // A name match wins at once. Type matching is used only when the tag has no name: for
        // "@param int" against ($a int, $b string) exactly one parameter matches and $a is
        // returned, but with two int parameters the count is 2 and the result is null.
        final String docParamName = PhpDocUtil.getParamName(paramTag, function);
        final PhpType docParamType = PhpDocUtil.getParamType(paramTag, function);

        Parameter paramMatchedByType = null;
        int typeMatches = 0;

        for (Parameter param : function.getParameters()) {
            // a match by name wins immediately
            if (param.getName().equals(docParamName)) {
                return param;
            }
            if (docParamName == null && PhpDocSignatureInspection.typesMatch(docParamType, param.getType())) {
                paramMatchedByType = param;
                typeMatches ++;
            }
        }

        // if only single parameter is matched by type then probably this is the one
        if (paramMatchedByType != null && typeMatches == 1) {
            return paramMatchedByType;
        }

        return null;
    }

    @Nullable
    private static PsiElement findParameterPlace(PhpDocComment docComment) {
        // Walks back from the first param tag over whitespace, its leading asterisk and the line
        // break, reaching the element that ends the previous line, so regenerated params appear
        // where the old ones began. Without param tags it steps back the same way from the first
        // return tag or the comment end, where the final whitespace step does not require a
        // newline. The walk can end at null.
        PsiElement place = null;
        PsiElement[] paramTags = PhpPsiUtil.findChildrenByClass(docComment, PhpDocParamTag.class);

        if (paramTags.length > 0) {
            // calculate the place to put the parameter
            place = paramTags[0];
            place = place.getPrevSibling();

            if (place instanceof PsiWhiteSpace) {
                place = place.getPrevSibling();
            }
            if (place != null && place.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
                place = place.getPrevSibling();
            }
            if (place instanceof PsiWhiteSpace && place.textContains('\n')) {
                place = place.getPrevSibling();
            }
            return place;
        }

        PsiElement[] returnTags = PhpPsiUtil.findChildrenByClass(docComment, PhpDocReturnTag.class);

        if (returnTags.length > 0) {
            place = returnTags[0];
        }

        if (place == null) {
            place = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
        }

        if (place != null) {
            place = place.getPrevSibling();
            if (place instanceof PsiWhiteSpace) {
                place = place.getPrevSibling();
            }
            if (place != null && place.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
                place = place.getPrevSibling();
            }
            if (place instanceof PsiWhiteSpace) {
                place = place.getPrevSibling();
            }
        }

        return place;
    }

    private static void addParametersAndReturnTag(StringBuilder template, Function function,
                                                  Map<Parameter, String> paramDocMap, Map<String, String> throwsDocMap,
                                                  boolean addReturnTag) {

        // The namespace shortens the type names in generated param and throws lines.
        final String currNamespace = function.getNamespaceName();

        for (Parameter parameter : function.getParameters()) {
            // Parameters with a collected entry get their earlier text back; the others get a bare
            // "@param type $name" line with no description.
            if (paramDocMap.containsKey(parameter)) {
                template.append('\n').append(paramDocMap.get(parameter));
            }
            else {
                template.append("\n* @param ");
                String paramType = PhpDocCommentGenerator.getParameterNamespace(parameter, currNamespace);

                // getParameterNamespace can return an empty string, in which case the type and its
                // space are left out.
                if (paramType.length() > 0) {
                    template.append(paramType).append(' ');
                }
                template.append('$').append(parameter.getName());
            }
        }

        for (PhpType exceptionClass : function.getExceptionClasses()) {
            // The key is relativized to the function's namespace, while collectThrowsDoc keys
            // descriptions by the doc text prefixed with a backslash, so the lookup uses the
            // relativized name with that prefix, falling back to the fully qualified name.
            String typeKey = exceptionClass.global(function.getProject()).toStringRelativized(currNamespace);
            String docKey = StringUtil.startsWithChar(typeKey, '\\') ? typeKey : '\\' + typeKey;
            if (!throwsDocMap.containsKey(docKey)) {
                docKey = exceptionClass.global(function.getProject()).toStringResolved();
            }

            // The relativized name is what gets printed, whichever key found the description.
            template.append("\n* @throws ").append(typeKey);
            if (throwsDocMap.containsKey(docKey)) {
                // Each description line after the first is prefixed with "\n*" to continue the
                // comment.
                String[] lines = throwsDocMap.get(docKey).split("\n");

                for (int lineNum = 0; lineNum < lines.length; lineNum++) {
                    template.append(lineNum > 0 ? "\n*" : " "); // first line continues after the type
                    template.append(lines[lineNum]);
                }
            }
        }

        if (addReturnTag) {
            // Unlike the check in constructUpdatedComment, this uses the globalized return type,
            // and it writes no description.
            template.append("\n* @return ").append(function.getType().global(function.getProject()).toStringResolved());
        }
    }
}
