/*
 * Builds a PSI tree for Smarty template tags. parse walks the token stream and hands each
 * opening-tag delimiter to parseOpenTag and each closing-tag delimiter to parseCloseTag, stepping
 * over all other tokens. Block tags stay open on a stack of Tag records, each holding one marker
 * for the whole tag and one for its content. A matching close tag pops the stack, and every entry
 * skipped on the way is finished as an unclosed tag. Helpers parse attributes, modifiers, flags
 * and the for, foreach and while headers, delegating expressions to SmartyExpressionParser.
 * Leftover stack entries must be closed through closeMarkersForUnclosedTags before any enclosing
 * marker is completed.
 */
package com.jetbrains.smarty.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyBundle;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;

import java.util.Collection;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 * The stack of open tags is instance state, so one call to parseOneSmartyTagInInnerConstruction
 * can open a block tag that a later call closes.
 */
public class SmartyTagsParser implements PsiParser {
    @Override
    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        // The root marker spans the whole input, so it can only be completed after every marker
        // opened inside it is finished.
        final PsiBuilder.Marker mark = builder.mark();

        while (!builder.eof()) {
            if (builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
                parseOpenTag(builder);
            } else if (builder.getTokenType() == SmartyTokenTypes.END_TAG_START) {
                parseCloseTag(builder);
            } else {
                // Text between tags gets no marker of its own and becomes a leaf of whatever
                // element encloses it.
                builder.advanceLexer();
            }
        }
        // PsiBuilder needs inner markers finished before outer ones, so still-open block tags are
        // closed before the root is done.
        closeMarkersForUnclosedTags();
        mark.done(root);
        return builder.getTreeBuilt();
    }

    /**
     * Pops every remaining entry. Names that are not predefined functions, such as custom
     * identifier tags, are ended just before their content marker with no error, so the element
     * covers only the opening tag. Predefined block functions get the same span plus a "tag is not
     * closed" error.
     */
    private void closeMarkersForUnclosedTags() {
        while (true) {
            if (myNonUniqueFunctionsStack.empty()) {
                break;
            }
            final Tag openTag = myNonUniqueFunctionsStack.pop();
            if (!SmartyCompletionContributor.isPredefinedFunction(openTag.getName())) {
                openTag.getBeginMarker().doneBefore(SmartyCompositeElementTypes.TAG, openTag.getMarkerOfContent());// mark as a tag, not as an function
            } else {
                openTag.getBeginMarker().doneBefore(SmartyCompositeElementTypes.TAG, openTag.myMarkerOfContent, SmartyBundle.message("parsing.error.tag.is.not.closed"));
            }
            // doneBefore uses the content marker as its end boundary, so the content marker can
            // only be dropped afterwards; its tokens then fall back to the parent element.
            openTag.getMarkerOfContent().drop();
        }
    }

    /**
     * Consumes the closing delimiter, the name and the right delimiter, reporting an error for
     * each missing part. It then closes the innermost stack entry with the same name.
     */
    private void parseCloseTag(PsiBuilder builder) {
        assert builder.getTokenType() == SmartyTokenTypes.END_TAG_START;
        builder.advanceLexer();
        // Stays empty when the name token is missing.
        String functionName = "";

        if (builder.getTokenType() != SmartyTokenTypes.PREDEFINED_FUNCTION && builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
            builder.error(SmartyBundle.message("parsing.error.function.name.expected"));
        } else {
            functionName = builder.getTokenText();
            builder.advanceLexer();
        }

        if (builder.getTokenType() != SmartyTokenTypes.TAG_END) {
            builder.error(SmartyBundle.message("parsing.error.right.curly.brace.expected", SmartyLexer.getRightDelimiter(myProject)));
        } else {
            builder.advanceLexer();
        }

        // The whole stack is searched first, so a stray close tag with no opener only reports an
        // error and leaves every open tag untouched.
        boolean canParse = false;
        for (Tag t : myNonUniqueFunctionsStack) {
            if (t.getName().equals(functionName)) {
                canParse = true;
                break;
            }
        }

        if (canParse) {

            Tag tag = null;
            // Pops until the matching name. The pre-scan guarantees a match exists, so the loop
            // ends on it and tag holds that entry. Example: with stack [if, foreach] and the tag
            // {/if}, foreach is finished as unclosed, then if matches.
            while (!myNonUniqueFunctionsStack.empty() && (tag = myNonUniqueFunctionsStack.pop()).getName().equals(functionName) == false) {
                if (!SmartyCompletionContributor.isPredefinedFunction(tag.getName())) {
                    tag.getBeginMarker().doneBefore(SmartyCompositeElementTypes.TAG, tag.getMarkerOfContent());// mark as a tag, not as an function
                } else {
                    tag.getBeginMarker().doneBefore(SmartyCompositeElementTypes.TAG, tag.myMarkerOfContent, SmartyBundle.message("parsing.error.tag.is.not.closed"));
                }
                tag.myMarkerOfContent.drop();
            }
            // Dropping the content marker and then completing the begin marker gives a single TAG
            // element running from the opening tag through the close tag just consumed.
            if (tag != null) {
                tag.getMarkerOfContent().drop();
                tag.getBeginMarker().done(SmartyCompositeElementTypes.TAG);
            }
        } else {
            builder.error(SmartyBundle.message("parsing.error.no.open.tag.specified"));
        }
    }

    /**
     * Returns the function name, or "" for call-style tags. The tag is either finished here or
     * pushed onto the stack to wait for its close tag.
     */
    private String parseOpenTag(PsiBuilder builder) {
        assert builder.getTokenType() == SmartyTokenTypes.START_TAG_START;

        // pushIntoStack keeps the element open for a later close tag. parseExpression selects the
        // generic path below, which parses an expression, scope and flags after the name.
        boolean pushIntoStack = false;
        boolean parseExpression = true;
        String functionName = "";

        // Set before the opening delimiter, so the finished element covers the whole tag.
        final PsiBuilder.Marker startTagMarker = builder.mark();

        builder.advanceLexer();

        if (builder.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
            functionName = builder.getTokenText();

            // Every function token that is not both predefined and unique is treated as a block
            // that needs a close tag.
            pushIntoStack = !(SmartyCompletionContributor.isPredefinedFunction(functionName)
                    && SmartyCompletionContributor.isUnique(functionName));
            // if and elseif only step over the keyword; their condition goes through the generic
            // expression path below, because parseExpression stays true.
            if ("if".equals(functionName) || "elseif".equals(functionName)) {
                builder.advanceLexer();
            } else if ("for".equals(functionName)) {
                parseExpression = false;
                parseForTag(builder);
            } else if ("foreach".equals(functionName)) {
                parseExpression = false;

                // foreach has two forms, so this marker lets the parser look ahead and rewind to
                // the keyword.
                final PsiBuilder.Marker marker = builder.mark();
                boolean parseFunction = false;

                builder.advanceLexer();
                // A name followed by "=" means the attribute form, such as {foreach from=$items
                // item=i}. That form is rewound and parsed like any function tag.
                if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) { // skip
                    builder.advanceLexer();
                    if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                        marker.rollbackTo();
                        parseFunctionTagInner(functionName, builder);

                        // it is foreach{something} expression, not new bundle foreach
                        parseFunction = true;
                    }
                }

                // Otherwise rewind and parse the "$array as $item" form after the keyword.
                if (!parseFunction) {
                    marker.rollbackTo();

                    if (builder.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
                        builder.advanceLexer();// foreach
                        parseForEachTagInner(builder);
                    }
                }
            } else if ("while".equals(functionName)) {
                parseExpression = false;
                parseWhileTag(builder);
            } else {
                // Every other predefined function is parsed as a name followed by modifiers and
                // attributes.
                parseExpression = false;
                parseFunctionTagInner(functionName, builder);
            }

        } else if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {

            // variable =, print function / modifier, static method
            final PsiBuilder.Marker marker = builder.mark();
            functionName = builder.getTokenText();
            builder.advanceLexer();

            // An identifier followed by "::", "(" or "->" is a call or member access, such as
            // {Foo::bar()}. It is rewound, parsed as one expression and never pushed; the null
            // name makes the method return "".
            if (builder.getTokenType() == SmartyTokenTypes.COLON_COLON || builder.getTokenType() == SmartyTokenTypes.L_PAR || builder.getTokenType() == SmartyTokenTypes.ARROW) {

                marker.rollbackTo();

                if (!SmartyExpressionParser.parseExpressionOrAssignment(builder)) {
                    builder.error(SmartyBundle.message("parsing.error.expression.expected"));
                } else {
                    parseFlag("nocache", builder);
                }
                parseExpression = false;
                functionName = null;
            } else {
                // Any other identifier becomes a custom block tag. Its modifiers are parsed, the
                // remaining tokens up to the right delimiter are consumed, and the tag is pushed
                // so a later close tag with the same name can close it.
                marker.drop();
                parseModifiers(builder);
                // if smth else, some expression error
                while (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                    // Double-quoted strings go through parseDoubleQuotedString. Any other token is
                    // stepped over without an error.
                    if (builder.getTokenType() == SmartyTokenTypes.DOUBLE_QUOTE) {
                        SmartyExpressionParser.parseDoubleQuotedString(builder);
                    } else {
                        builder.advanceLexer();
                    }
                }
                parseExpression = false;
                pushIntoStack = true;
            }
        }

        // This path is reached only for if, elseif and tags whose first token is neither a
        // function nor an identifier, such as {$var}. Every other branch clears parseExpression.
        if (parseExpression && !SmartyExpressionParser.parseExpressionOrAssignment(builder)) {
            builder.error(SmartyBundle.message("parsing.error.empty.tag"));
        } else if (parseExpression) {
            // scope=... is accepted once, before any flags.
            parseScope(builder);
            // order of flags could be random, e.g. {assign var=foo value=bar inner nocache}
            while (parseFlag("nocache", builder) || parseFlag("nofilter", builder)) {
            }
        }

        // A missing right delimiter is reported but nothing is skipped, so the tokens stay for the
        // caller's loop.
        if (builder.getTokenType() != SmartyTokenTypes.TAG_END) {
            builder.error(SmartyBundle.message("parsing.error.right.curly.brace.expected", SmartyLexer.getRightDelimiter(myProject)));
        } else {
            builder.advanceLexer();
        }

        if (pushIntoStack) {
            // The content marker starts after the right delimiter, so content begins after the
            // opening tag. Both markers stay open until a close tag or closeMarkersForUnclosedTags
            // finishes them.
            myNonUniqueFunctionsStack.push(new Tag(functionName != null ? functionName : "", startTagMarker, builder.mark()));
        } else {
            // Non-block tags are finished at once; include and config_load get element types of
            // their own.
            if ("include".equals(functionName)) {
                startTagMarker.done(SmartyCompositeElementTypes.INCLUDE_TAG);
            } else if ("config_load".equals(functionName)) {
                startTagMarker.done(SmartyCompositeElementTypes.CONFIG_LOAD_TAG);
            } else {
                startTagMarker.done(SmartyCompositeElementTypes.TAG);
            }
        }
        return functionName != null ? functionName : "";
    }

    /**
     * Returns without consuming anything when there is no name token, leaving the caller to report
     * the missing delimiter.
     */
    private static void parseFunctionTagInner(String functionName, PsiBuilder builder) {
        if (builder.getTokenType() != SmartyTokenTypes.PREDEFINED_FUNCTION && builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
            return;
        }

        builder.advanceLexer();

        parseModifiers(builder);
        parseAttributeList(functionName, builder);
    }

    /**
     * Counts the function's required attributes from the completion data; that count limits how
     * many leading positional values are read.
     */
    private static void parseAttributeList(String functionName, PsiBuilder builder) {
        if (builder.getTokenType() == SmartyTokenTypes.TAG_END) {
            return;
        }

        Collection<SmartyCompletionContributor.Attribute> functionAttributes = SmartyCompletionContributor.getFunctionAttributes(functionName);
        int numberOfRequired = 0;
        for (SmartyCompletionContributor.Attribute attr : functionAttributes) {
            if (attr.isIsRequired()) {
                ++numberOfRequired;
            }
        }

        boolean isAssignmentFirst = false;
        // Marks the start of the attribute list so the parser can look ahead for "name=" and
        // rewind.
        final PsiBuilder.Marker mark = builder.mark();
        // TODO validate attributes
        if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                mark.rollbackTo();

                parseAttribute(functionName, builder);
                isAssignmentFirst = true;
            }
        }

        // With no "name=" first and required attributes present, the parser rewinds and reads up
        // to that many bare variables as positional ATTRIBUTE elements. For example, two required
        // attributes and {f $a $b} give two attributes. Reading stops at the first failed
        // parseVariable.
        if (!isAssignmentFirst && numberOfRequired != 0) {
            mark.rollbackTo();// maybe there is assignment

            for (int i = 0; i < numberOfRequired; ++i) {
                PsiBuilder.Marker attributeMarker = builder.mark();

                if (!SmartyExpressionParser.parseVariable(builder)) {
                    attributeMarker.drop();
                    break;
                }
                attributeMarker.done(SmartyCompositeElementTypes.ATTRIBUTE);
            }
        } else if (!isAssignmentFirst) {
            mark.drop();
        }

        // Named attributes follow until parseAttribute returns false.
        while (true) {
            if (!parseAttribute(functionName, builder)) {
                break;
            }
        }
    }

    /**
     * Returns true after building a name=value attribute, or after reporting an unknown bare name,
     * so the list continues. Returns false when no identifier is present or a known flag ends the
     * list.
     */
    private static boolean parseAttribute(String functionName, PsiBuilder builder) {
        if (builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
            return false;
        }
        String attributeName = builder.getTokenText();

        PsiBuilder.Marker marker = builder.mark();

        builder.advanceLexer();
        // A name without "=" is accepted only as one of the function's flags. Otherwise an error
        // is added, and the name still becomes an ATTRIBUTE.
        if (builder.getTokenType() != SmartyTokenTypes.EQ) {
            Set<String> flags = SmartyCompletionContributor.getFunctionFlags(functionName);
            for (String flag : flags) {
                if (flag.equals(attributeName)) {
                    if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                        marker.rollbackTo();
                        marker = builder.mark();

                        SmartyTagsParser.parseFlag(flag, builder);
                    }
                    // A bare flag is wrapped as an attribute, and returning false stops the
                    // attribute loop after it.
                    marker.done(SmartyCompositeElementTypes.ATTRIBUTE);
                    return false;
                }
            }
            builder.error(SmartyBundle.message("parsing.error.expected"));
        } else {
            builder.advanceLexer();

            // here can be attribute value
            final PsiBuilder.Marker valueMarker = builder.mark();
            if (!SmartyExpressionParser.parseArrayDefinition(builder)) {
                if (SmartyExpressionParser.parseExpression(builder)) {
                    valueMarker.done(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
                } else {
                    valueMarker.drop();
                }
            } else {
                valueMarker.done(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
            }
        }
        marker.done(SmartyCompositeElementTypes.ATTRIBUTE);
        return true;
    }

    /**
     * Wraps each modifier in a MODIFIER element. A modifier is an OR token, an optional SILENCE
     * token, an identifier, then any number of arguments each introduced by DOT_DOT. A missing
     * identifier is reported, but the element is still built.
     */
    public static void parseModifiers(PsiBuilder builder) {
        while (true) {
            if (builder.getTokenType() == SmartyTokenTypes.OR) {
                final PsiBuilder.Marker marker = builder.mark();
                builder.advanceLexer();

                if (builder.getTokenType() == SmartyTokenTypes.SILENCE) {
                    builder.advanceLexer();
                }

                if (builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
                    builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
                } else {
                    builder.advanceLexer();
                }
                while (true) {
                    if (builder.getTokenType() == SmartyTokenTypes.DOT_DOT) {
                        builder.advanceLexer();
                        SmartyExpressionParser.parseVariable(builder);
                    } else {
                        break;
                    }
                }
                marker.done(SmartyCompositeElementTypes.MODIFIER);
            } else {
                break;
            }
        }
    }

    /**
     * Steps over the keyword and parses the condition; a failed parse adds no error here.
     */
    private static void parseWhileTag(PsiBuilder builder) {
        builder.advanceLexer();

        SmartyExpressionParser.parseExpressionOrAssignment(builder);
    }

    /**
     * Handles the range form "$i=1 to 5 step 1" and the three-part form separated by semicolons.
     * Each part is parsed as an expression or assignment.
     */
    private static void parseForTag(PsiBuilder builder) {
        int offset = builder.getCurrentOffset();
        builder.advanceLexer();

        boolean isForComplete = false;
        int numberOfAssignments = 0;
        boolean start = true;

        // Set before the first assignment, so a lone assignment in the range form can be parsed
        // again as a definition.
        PsiBuilder.Marker mark = builder.mark();

        do {
            if (!start) {
                builder.advanceLexer();
            }

            SmartyExpressionParser.parseExpressionOrAssignment(builder);

            if (builder.getCurrentOffset() == offset) {
                break;
            }

            ++numberOfAssignments;
            start = false;

        } while (builder.getTokenType() == SmartyTokenTypes.COMMA);

        // The marker is kept only for the range form with exactly one assignment. For {for $i=1 to
        // 5}, "$i=1" is parsed again through parseDefinitionAndAssignment, falling back to a plain
        // expression parse. Comma lists are not parsed again.
        if (builder.getTokenType() != SmartyTokenTypes.TO_KEYWORD || numberOfAssignments != 1) {
            mark.drop();
        }

        if (builder.getTokenType() == SmartyTokenTypes.TO_KEYWORD) {
            if (numberOfAssignments == 1) {
                mark.rollbackTo();

                if (!SmartyExpressionParser.parseDefinitionAndAssignment(builder)) {
                    SmartyExpressionParser.parseExpressionOrAssignment(builder);
                }
            }

            // Consumes "to"; the loop counts as complete only when an upper bound follows.
            builder.advanceLexer();

            if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                SmartyExpressionParser.parseExpressionOrAssignment(builder);
                isForComplete = true;

                // Optional step clause; "step" is recognised by its text, since it is lexed as an
                // identifier.
                if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER
                        && "step".equals(builder.getTokenText())) {

                    builder.advanceLexer();

                    if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                        SmartyExpressionParser.parseExpressionOrAssignment(builder);
                    }
                }
            }
        } else if (builder.getTokenType() == SmartyTokenTypes.SEMICOLON) {

            // Three-part form: a condition, a semicolon, then an update expression. Only a present
            // update part marks the loop complete.
            builder.advanceLexer();

            if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                SmartyExpressionParser.parseExpressionOrAssignment(builder);


                if (builder.getTokenType() != SmartyTokenTypes.SEMICOLON) {
                    builder.error(SmartyBundle.message("parsing.error.semicolon.expected"));
                } else {
                    builder.advanceLexer();
                }


                if (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
                    SmartyExpressionParser.parseExpressionOrAssignment(builder);
                    isForComplete = true;

                }
            }
        }

        // Also reached when neither "to" nor a semicolon follows the initial assignments.
        if (!isForComplete) {
            builder.error(SmartyBundle.message("parsing.error.incomplete.expression"));
        }

        // An optional nocache flag may close the header.
        parseFlag("nocache", builder);
    }

    /**
     * Parses "$source as $item" or "$source as $key => $value". A missing "as" is reported, but
     * parsing goes on, so the variable definitions still get their elements.
     */
    private static void parseForEachTagInner(PsiBuilder builder) {
        SmartyExpressionParser.parseVariable(builder);

        if (builder.getTokenType() == SmartyTokenTypes.AS_KEYWORD) {
            builder.advanceLexer();
        } else {
            builder.error(SmartyBundle.message("parsing.error.as.expected"));
        }

        SmartyExpressionParser.parseVariableDefinition(builder);
        if (builder.getTokenType() == SmartyTokenTypes.ARRAY_ASSIGNMENT) {
            builder.advanceLexer();
            SmartyExpressionParser.parseVariableDefinition(builder);
        }
    }

    /**
     * Matches the flag by token text, not token type, then accepts an optional "=boolean". It
     * returns true whenever the name matched, even when the value is missing, so the caller's loop
     * in parseOpenTag keeps reading flags.
     */
    private static boolean parseFlag(String flagName, PsiBuilder builder) {
        if (flagName.equals(builder.getTokenText())) {
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                builder.advanceLexer();

                if (builder.getTokenType() == SmartyTokenTypes.BOOLEAN_VALUE) {
                    builder.advanceLexer();
                } else {
                    builder.error(SmartyBundle.message("parsing.value.expected"));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts "scope=" followed by a variable, and reports a missing "=" or value. Without a
     * "scope" token nothing is consumed.
     */
    private static void parseScope(PsiBuilder builder) {
        if ("scope".equals(builder.getTokenText())) {
            builder.advanceLexer();
            if (builder.getTokenType() == SmartyTokenTypes.EQ) {
                builder.advanceLexer();
                if (!SmartyExpressionParser.parseVariable(builder)) {
                    builder.error(SmartyBundle.message("parsing.error.expression.expected"));
                }
            } else {
                builder.error(SmartyBundle.message("parsing.value.expected"));
            }
        }
    }

    /**
     * Records an open block tag until a close tag or closeMarkersForUnclosedTags finishes it.
     */
    private static class Tag {
        @NotNull
        private final String myName;
        private final PsiBuilder.Marker myBeginMarker;
        /**
         * Starts after the opening tag's right delimiter and serves as the end boundary when the
         * tag is finished as unclosed.
         */
        private final PsiBuilder.Marker myMarkerOfContent;

        private Tag(@NotNull String name, PsiBuilder.Marker beginMarker, PsiBuilder.Marker markerOfContent) {
            myName = name;
            myBeginMarker = beginMarker;
            myMarkerOfContent = markerOfContent;
        }

        @NotNull
        public String getName() {
            return myName;
        }

        public PsiBuilder.Marker getBeginMarker() {
            return myBeginMarker;
        }

        public PsiBuilder.Marker getMarkerOfContent() {
            return myMarkerOfContent;
        }

        /**
         * Two Tags are equal when their names are equal; the markers are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Tag)) {
                return false;
            }
            Tag other = (Tag) obj;
            return myName.equals(other.myName);
        }
    }

    /**
     * Open block tags, innermost on top.
     */
    private final Stack<Tag> myNonUniqueFunctionsStack = new Stack<Tag>();
    /**
     * Used only to look up the right delimiter text for error messages.
     */
    private final Project myProject;

    public SmartyTagsParser(Project project) {
        myProject = project;
    }

    /**
     * Finishes every still-open tag as unclosed and empties the stack.
     */
    public void clearStack() {
        closeMarkersForUnclosedTags();
    }

    /**
     * Parses at most one tag at the current token and consumes nothing otherwise. This serves
     * callers that drive their own token loop. With clearStack set, every tag still open
     * afterwards is finished as unclosed.
     */
    public void parseOneSmartyTagInInnerConstruction(PsiBuilder builder, boolean clearStack) {
        if (builder.getTokenType() == SmartyTokenTypes.START_TAG_START) {
            parseOpenTag(builder);
        } else if (builder.getTokenType() == SmartyTokenTypes.END_TAG_START) {
            parseCloseTag(builder);
        }

        if (clearStack) {
            closeMarkersForUnclosedTags();
        }
    }
}
