/*
 * Adjusts what pressing Enter does in PHP files, in two phases. preprocessEnter commits the
 * document, takes the PSI leaf just before the caret and tries a fixed chain of handlers: heredoc
 * closing, PhpDoc continuation or generation, block comment continuation, closing a PHP opening
 * tag that follows HTML, string splitting, line comment continuation and empty array brackets. The
 * first five end default Enter processing when they return true; the last two always let it
 * continue. postProcessEnter runs after the newline exists and re-indents a line opened after a
 * trailing comma in a parameter list. CommentInserter is the shared helper the comment handlers
 * use to add lines, defer indentation and commit once at the end.
 */
package com.jetbrains.php.lang;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.ide.DataManager;
import com.intellij.lang.ASTNode;
import com.intellij.lexer.LexerPosition;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actions.SplitLineAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.CodeFormatterFacade;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementing PhpTokenTypes lets token constants such as HEREDOC_END, DOC_COMMENT_START,
 * C_STYLE_COMMENT and PHP_OPENING_TAG be used without qualification throughout the class.
 */
public class PhpEnterHandler extends EnterHandlerDelegateAdapter implements PhpTokenTypes {
    private static final String END_OF_COMMENT = "*/";
    /**
     * Handed to the doc comment generator as the place the caret should end up; insertDocComment
     * searches the formatted text for it and deletes it again.
     */
    private static final String CARET_MARKER = "<caret>";
    private static final String LINE_COMMENT_PREFIX = "//";
    /**
     * Temporary text put on the new line by postProcessEnter so the indenter has content to
     * indent; it is removed right after indenting.
     */
    private static final String PARAM_LIST_PLACEHOLDER = "???";

    /**
     * Re-indents one line inside a write action and returns the offset the indenter reports for
     * that line, which callers use as a caret target. The one-element array carries the result out
     * of the anonymous Runnable, which can only reach effectively final locals.
     */
    private static int indentLine(@NotNull final Project project, @NotNull final Document document, int lineNumber) {
        // Out-of-range lines, such as lineNumber + 2 past the end of the document, are ignored and
        // yield -1.
        if (0 <= lineNumber && lineNumber < document.getLineCount()) {
            final int[] offset = new int[1];
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                @Override
                public void run() {
                    offset[0] = CodeStyleManager.getInstance(project).adjustLineIndent(document, document.getLineStartOffset(lineNumber));
                }
            });
            return offset[0];
        }
        return -1;
    }

    @Override
    public Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffset, @NotNull Ref<Integer> caretAdvance, @NotNull DataContext dataContext,
                                  EditorActionHandler originalHandler) {
        if (!(file instanceof PhpFile)) {
            return Result.Continue;
        }

        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        // Viewers and read-only documents get the default Enter with no extra edits.
        if (project == null || editor.isViewer() || !editor.getDocument().isWritable()) {
            return Result.Continue;
        }

        // Committing first keeps every PSI lookup below in step with the text as typed so far.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        final int caret = editor.getCaretModel().getOffset();
        // With the caret at offset 0 there is no character before it to inspect.
        if (caret == 0) {
            return Result.Continue;
        }

        Document document = editor.getDocument();
        final int lineNumber = document.getLineNumber(caret);
        // The leaf covering the character just before the caret; every handler decides from this
        // element.
        PsiElement elementAt = file.findElementAt(caret - 1);

        // Order matters: the first handler that returns true decides the result, so heredoc and
        // PhpDoc handling win over the generic block comment and string handlers.
        boolean result = handleHEREDOC(file, editor, project, caret, document, lineNumber, elementAt);
        if (result) {
            return Result.Stop;
        }
        result = handlePHPDOC(file, editor, project, caret, document, lineNumber, elementAt);
        if (result) {
            return Result.Stop;
        }
        result = handleComment(file, editor, project, caret, document, lineNumber, elementAt);
        if (result) {
            return Result.Stop;
        }
        result = handlePhpStartTag(editor, project, caret, document, lineNumber, elementAt);
        if (result) {
            return Result.Stop;
        }
        result = handleInsideString(editor, project, dataContext, document, lineNumber, elementAt, caret);
        if (result) {
            return Result.Stop;
        }
        // The line comment handler only edits text before the caret and adjusts caretOffset and
        // caretAdvance, so it must return Continue for the default Enter to insert the actual line
        // break.
        result = handleInsideLineComment(document, caretOffset, caretAdvance, elementAt);
        if (result) {
            return Result.Continue;
        }

        // Continue is returned whatever this handler reports, so regular Enter processing still
        // runs after any newline it inserted.
        result = handleInsideEmptyArrayBrackets(editor, project, document, elementAt, lineNumber);
        if (result) {
            return Result.Continue;
        }
        return Result.Continue;
    }


    /**
     * Takes the current line from its start up to the caret; if it ends in a heredoc opener,
     * inserts "\n\n", the identifier and ";\n", then moves the caret up two lines. Example: after
     * `$s = <<<EOT` on line L the text becomes a blank line L+1, `EOT;` on L+2 and an empty L+3
     * holding the caret, which then moves up to the blank body line L+1.
     */
    private static boolean handleHEREDOC(PsiFile file, Editor editor, Project project, int caret, Document document, final int lineNumber, PsiElement elementAt) {
        String fragment = document.getText().substring(document.getLineStartOffset(lineNumber), caret);
        Matcher matcher = HEREDOC.matcher(fragment);
        if (matcher.matches()) {
            if (elementAt != null) {
                PsiElement parent = elementAt.getParent();
                if (parent instanceof StringLiteralExpression) {
                    ASTNode parentNode = parent.getNode();

                    // A string literal that already contains its terminator means the heredoc is
                    // closed, so nothing is added.
                    if (parentNode != null && parentNode.findChildByType(HEREDOC_END) != null) {
                        return false;
                    }
                }
            }

            EditorModificationUtil.insertStringAtCaret(editor, "\n\n" + matcher.group(1) + ";\n");
            editor.getCaretModel().moveCaretRelatively(0, -2, false, false, true);
            return true;
        }
        return false;
    }

    /**
     * matches() must cover the whole fragment, so `.*` allows any code before `<<<`, optional
     * quotes accept the quoted forms, and group 1 is the identifier; any text after the
     * identifier, such as `<<<EOT;`, fails the match.
     */
    static final Pattern HEREDOC = Pattern.compile(".*<<<\\s*['\"]?(\\w+)['\"]?");

    /**
     * Wraps editor insertions that each open a new line at the caret, tracking which line the
     * latest insertion landed on so deferred indentation targets it, and whether a commit is still
     * owed.
     */
    private static class CommentInserter {
        private final Project project;
        private final Document document;
        private Editor editor;

        // When multiple insertLine() calls are made, this stores the current line number, for indent
        private int currLine;
        // When multiple insertLine() calls are made, this stores if at least one
        // request was performed, i.e. if there is need to commit document at the end of insertions.
        private boolean changesMade;


        /**
         * startLine is the caret's line; the first insertion moves currLine to the line below it.
         */
        CommentInserter(Project project, Document document, Editor editor, int startLine) {
            this.project = project;
            this.document = document;
            this.editor = editor;
            this.currLine = startLine;
            this.changesMade = false;
        }

        public Project getProject() {
            return project;
        }

        public Editor getEditor() {
            return editor;
        }

        public Document getDocument() {
            return document;
        }

        /**
         * Basic line insertion logic: inserts new comment into a separate line after the current one and optionally indents it.
         *
         * @param whitespaceBefore  The whitespaces to add before the new comment line
         * @param newCommentLine    text contents (very end) of a new comment line
         * @param extraWs           Add an extra whitespace before the prefix or not
         * @param doIndent          perform indentation after inserting
         * @param optionalLinePrefix optional prefix
         */
        private void insertLine(String whitespaceBefore, final String newCommentLine, final boolean extraWs, final boolean doIndent, String optionalLinePrefix) {
            // The text always starts with "\n", so each call opens a new line at the caret and
            // leaves the caret at the end of the inserted text. Example: whitespace "    ",
            // extraWs true, prefix "* " and empty text give "\n     * ".
            EditorModificationUtil.insertStringAtCaret(editor, "\n" + whitespaceBefore + (extraWs ? " " : "") + optionalLinePrefix + newCommentLine);
            currLine++;
            // A copy is captured because currLine can be incremented again by later calls before
            // the deferred runnable runs.
            final int finalLine = currLine;
            changesMade = true;
            if (doIndent) {
                // Indentation works on PSI, so it is deferred until the document is committed;
                // with several insertions each runnable re-indents its own line.
                PsiDocumentManager.getInstance(project).performForCommittedDocument(document, new Runnable() {
                    @Override
                    public void run() {
                        indentLine(project, document, finalLine);
                    }
                });
            }
        }

        public void insertLine(String whitespaceBefore, final String newCommentLine, final boolean doIndent) {
            insertLine(whitespaceBefore, newCommentLine, true, doIndent, "* ");
        }

        /**
         * No leading whitespace, standard asterisk prefix, indented after commit.
         */
        public void insertLine(String newCommentLine) {
            insertLine("", newCommentLine, true);
        }

        /**
         * Same as above but with a caller-chosen prefix in place of "* ".
         */
        public void insertLine(String newCommentLine, String optionalLinePrefix) {
            insertLine("", newCommentLine, true, true, optionalLinePrefix);
        }

        /**
         * Commits only when something was inserted since the last commit and resets the flag, so
         * repeated calls cost nothing; committing is also what lets the deferred indent runnables
         * run.
         */
        public void commitChanges() {
            if (changesMade) {
                PsiDocumentManager.getInstance(project).commitDocument(document);
                changesMade = false;
            }
        }
    }


    /**
     * Ensure that comments are automatically continued, like in Javadoc editor.
     */
    private static boolean handlePHPDOC(PsiFile file, Editor editor, Project project, int caret, Document document, final int lineNumber, PsiElement elementAt) {
        // Non-strict lookup at caret - 1, so the caret may sit on any token of the doc comment,
        // including its opening or closing token.
        PhpDocComment docComment = PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);
        CommentInserter commentInserter = new CommentInserter(project, document, editor, lineNumber);
        if (docComment != null) {
            // A doc comment found at caret - 1 implies a leaf exists at the same offset.
            assert elementAt != null;
            ASTNode nodeAt = elementAt.getNode();

            //check if we are standing at the end of docComment already
            if (PhpDocTokenTypes.DOC_COMMENT_END.equals(nodeAt.getElementType()) && elementAt.getTextRange().getEndOffset() == caret) {
                // already at the end
                return false;
            }
            if (docComment == elementAt.getParent()) {
                boolean atStartOfComment;
                if (DOC_COMMENT_START == nodeAt.getElementType()) {
                    atStartOfComment = true;
                } else {
                    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementAt, true);
                    if (prev != null && DOC_COMMENT_START == prev.getNode().getElementType()) {
                        atStartOfComment = true;
                    } else {
                        atStartOfComment = false;
                    }
                }

                boolean autoCompleted = false;
                if (atStartOfComment) {
                    PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementAt, true);
                    IElementType nextType = next != null ? next.getNode().getElementType() : null;
                    if (next == null || nextType == PhpDocTokenTypes.DOC_IGNORED || next instanceof PsiErrorElement) {
                        //add auto </comment>
                        EditorModificationUtil.insertStringAtCaret(editor, "\n */");
                        indentLine(project, document, lineNumber + 1);
                        //reparse
                        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
                        docComment = PsiTreeUtil.findElementOfClassAtOffset(file, caret - 1, PhpDocComment.class, false);

                        editor.getCaretModel().moveToOffset(caret);
                        autoCompleted = true;
                    }
                }

                // A freshly closed comment is filled in for whatever follows it: the next PSI
                // sibling, adjusted by the two rules below.
                if (atStartOfComment && autoCompleted) {
                    PhpPsiElement target = docComment != null ? docComment.getNextPsiSibling() : null;
                    PsiElement parent = docComment != null ? docComment.getParent() : null;

                    // if namespace with single-bracket group statement
                    // then get first child and insert comment before it
                    if (target != null && parent != null && parent.getNode().getElementType() == PhpStubElementTypes.NAMESPACE &&
                            target.getNode().getElementType() == PhpElementTypes.GROUP_STATEMENT) {
                        target = target.getFirstPsiChild();
                    }

                    //if assignment expression with closure as a last child then insert PhpDoc comment before closure function declaration
                    if (target instanceof Statement) {
                        PsiElement child = target.getFirstPsiChild();
                        if (child instanceof AssignmentExpression) {
                            child = child.getLastChild();
                            if (child != null && child.getNode().getElementType() == PhpElementTypes.CLOSURE) {
                                child = child.getFirstChild();
                                if (child instanceof Function) {
                                    target = (Function) child;
                                }
                            }
                        }
                    }

                    // Returns true even when insertDocComment falls back to a single blank
                    // asterisk line.
                    insertDocComment(file, docComment, target, commentInserter);
                    return true;
                }
            }

            // General continuation inside the body: unless the text after the caret starts with
            // `*` or `/`, a new asterisk line is opened and that text moves onto it. If it already
            // starts with a space only "*" is used, so ` text` after the caret becomes ` * text`
            // rather than two spaces.
            final int lineStart = document.getLineStartOffset(lineNumber);
            int lineEnd = document.getLineEndOffset(lineNumber);
            String restString = editor.getDocument().getCharsSequence().subSequence(caret, lineEnd).toString();
            if (!(restString.startsWith("*") || restString.startsWith("/"))) {
                commentInserter.insertLine("", restString.startsWith(" ") ? "*" : "* ");
                commentInserter.commitChanges();

                CodeStyleSettings codeStyleSettings = CodeStyleSettingsManager.getInstance(project).getCurrentSettings();
                PhpCodeStyleSettings phpCodeStyleSettings = codeStyleSettings.getCustomSettings(PhpCodeStyleSettings.class);
                // With alignment on, a split line is reformatted from the old line start to the
                // end of the new line so tag values line up again; at line end the caret is padded
                // to the column of the preceding tag's value instead.
                if (phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS) {
                    if (caret < lineEnd) {  //after splitting line - align tags
                        commentInserter.commitChanges();

                        int newLineEnd = document.getLineEndOffset(lineNumber + 1);
                        CodeStyleManager.getInstance(project).reformatText(file, lineStart, newLineEnd);
                    } else {
                        alignCaretWithComment(file, editor, caret);
                    }
                }

                if (caret < lineEnd) {
                    // After a split the caret skips the leading spaces and tabs of the moved text.
                    moveCaretToNonWhitespace(editor);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Scans from the caret to the end of its line and moves right to the first character that is
     * neither a space nor a tab; if only whitespace remains the caret stays put.
     */
    private static void moveCaretToNonWhitespace(final Editor editor) {
        final Document document = editor.getDocument();
        final int caretOffset = editor.getCaretModel().getOffset();
        final int lineEnd = editor.getDocument().getLineEndOffset(document.getLineNumber(caretOffset));
        final CharSequence stringAfter = document.getCharsSequence().subSequence(caretOffset, lineEnd);
        for (int pos = 0; pos < stringAfter.length(); pos++) {
            char c = stringAfter.charAt(pos);
            if (c != ' ' && c != '\t') {
                editor.getCaretModel().moveCaretRelatively(pos, 0, false, false, false);
                break;
            }
        }
    }

    /**
     * Finds the value of the nearest preceding simple tag and inserts as many spaces as the nodes
     * before that value add up to, scanning backwards until a leading asterisk or whitespace
     * containing a newline. Example: if the value follows a four-character tag name and one space,
     * five spaces are inserted.
     */
    private static void alignCaretWithComment(final PsiFile file, final Editor editor, final int caret) {
        final PsiElement element = file.findElementAt(caret);
        // findElementAt(caret) is expected to succeed because the caret is inside a doc comment
        // here.
        assert(element != null): "Can't find an element at " + caret;
        ASTNode valueNode = getPhpDocValueNode(element.getNode());
        if (valueNode != null) {
            int caretAdvance = 0;
            for (ASTNode prev = valueNode.getTreePrev(); prev != null &&
                    prev.getElementType() != PhpDocTokenTypes.DOC_LEADING_ASTERISK &&
                    (!(prev.getPsi() instanceof PsiWhiteSpace) || !prev.textContains('\n'));
                 prev = prev.getTreePrev())
                caretAdvance += prev.getTextLength();
            if (caretAdvance > 0) {
                EditorModificationUtil.insertStringAtCaret(editor, StringUtil.repeat(" ", caretAdvance));
            }
        }
    }

    /**
     * First climbs from the leaf to the direct child of the PhpDocComment, then walks back through
     * earlier siblings to the nearest simple tag. The tag's last child is returned only when it is
     * a tag value; with no earlier simple tag the walk runs out and null is returned.
     */
    @Nullable
    private static ASTNode getPhpDocValueNode(@NotNull  ASTNode docNode) {
        ASTNode currNode = docNode;
        while (currNode != null) {
            ASTNode nextParent = currNode.getTreeParent();
            if (nextParent != null && nextParent.getPsi() instanceof PhpDocComment) {
                break;
            }
            currNode = nextParent;
        }
        assert currNode != null : "The specified node " + docNode.getTextRange() + " is not within PhpDoc";
        while (currNode != null) {
            if (PhpDocUtil.isSimpleTag(currNode.getPsi())) {
                currNode = currNode.getLastChildNode();
                if (currNode != null && currNode.getElementType() == PhpDocElementTypes.phpDocTagValue)
                    return currNode;
                return null;
            }
            currNode = currNode.getTreePrev();
        }
        return currNode;
    }

    /**
     * Inserts a full-blown PhpDoc comment for the {@code target} statement after the caret position
     */
    private static void insertDocComment(@NotNull PsiFile file, @NotNull PhpDocComment docComment, PsiElement target,
                                          CommentInserter commentInserter) {
        // The inserter supplies the project and editor so this method shares its line tracking and
        // commit state.
        final Project project = commentInserter.getProject();
        final Editor editor = commentInserter.getEditor();
        // Without a target, or while indexes are not ready, only a blank "* " line is added at the
        // end of the method.
        if (target != null && isDocCommentGenerationAvailable(project, editor)) {
            // The range marker follows the comment as insertions and reformatting shift offsets,
            // so the final text and caret position can be found afterwards.
            final RangeMarker originalRange = editor.getDocument().createRangeMarker(docComment.getTextRange());
            PhpDocComment newDocComment = PhpDocCommentGenerator.constructDocComment(project, target, CARET_MARKER);
            assert newDocComment != null;
            String docText = getDocCommentContent(newDocComment);

            //NB: new lines do not need to be re-indented as document may not be committed yet
            String[] lines = docText.split("\n");
            // Lines are inserted raw with no prefix or indentation, since the generated text
            // already carries its asterisks and the reformat below fixes layout. isLastLineEmpty
            // ends up true when the final line is a bare "*".
            boolean isLastLineEmpty = false;
            for (String line : lines) {
                isLastLineEmpty = "*".equals(line.trim());
                commentInserter.insertLine("", line, false, false, "");
            }
            commentInserter.commitChanges();
            // Reformats just the comment's grown range, keeping blank lines.
            formatAddedComment(project, file, originalRange.getStartOffset(), originalRange.getEndOffset());

            String finalDocText = editor.getDocument().getText(new TextRange(originalRange.getStartOffset(), originalRange.getEndOffset()));

            //move caret to the original position
            int caretMarkerPos = finalDocText.indexOf(CARET_MARKER);
            if (caretMarkerPos >= 0) {
                int caretOffset = originalRange.getStartOffset() + caretMarkerPos;
                editor.getCaretModel().moveToOffset(caretOffset);
                editor.getDocument().deleteString(caretOffset, caretOffset + CARET_MARKER.length());
            } else {
                // With no marker, a final bare "*" gets a trailing space and the caret goes after
                // it, so typing starts a proper comment line.
                if (isLastLineEmpty) { //put caret at the end of line with asterisk
                    int currOffset = editor.getCaretModel().getOffset();
                    editor.getDocument().insertString(currOffset, " ");
                    editor.getCaretModel().moveToOffset(currOffset + 1);
                }
            }
            // The marker is no longer needed once the caret is placed.
            originalRange.dispose();
            return;
        }
        commentInserter.insertLine("", " ", false, true, "*");
        commentInserter.commitChanges();
    }

    /**
     * During indexing the generator is not used: an error message is queued on the event thread,
     * shown as a dialog when the editor component is not in a root pane and as an editor hint
     * otherwise, and false is returned.
     */
    private static boolean isDocCommentGenerationAvailable(@NotNull Project project, @NotNull final Editor editor) {
        if (DumbService.getInstance(project).isDumb()) {
            final String message = PhpBundle.message("actions.generate.php.doc.is.not.available");
            ApplicationManager.getApplication().invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (editor.getComponent().getRootPane() == null) {
                        Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
                    } else {
                        HintManager.getInstance().showErrorHint(editor, message);
                    }
                }
            });

            return false;
        }
        return true;
    }

    @NotNull
    private static String getDocCommentContent(@NotNull PhpDocComment docComment) {
        StringBuilder docText = new StringBuilder();
        PsiElement child = docComment.getFirstChild();

        while (child != null) {
            IElementType childType = child.getNode().getElementType();
            if (childType != PhpDocTokenTypes.DOC_COMMENT_START && childType != PhpDocTokenTypes.DOC_COMMENT_END) {
                docText.append(child.getText());
            }
            child = child.getNextSibling();
        }
        return docText.toString().trim();
    }

    /**
     * Reformats the new doc comment while keeping its blank lines.
     */
    private static void formatAddedComment(Project project, PsiFile file, int startOffset, int endOffset) {
        // PHPDOC_KEEP_BLANK_LINES is forced to true for this one reformat so blank separator lines
        // in the generated comment survive, then the user's value is put back.
        final CodeStyleSettings codeStyleSettings = CodeStyleSettingsManager.getInstance(project).getCurrentSettings();
        final PhpCodeStyleSettings phpCodeStyleSettings = codeStyleSettings.getCustomSettings(PhpCodeStyleSettings.class);
        boolean keepBlankLines = phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES;
        phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = true;

        CodeStyleManager.getInstance(project).reformatRange(file, startOffset, endOffset, true);

        phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = keepBlankLines;
    }

    private static boolean insertVariableDocComment(PhpDocComment docComment, PsiElement target, Project project,
                                                    CommentInserter commentInserter) {
        if (docComment.getVarTag() == null && target != null) {
            ASTNode targetNode = target.getNode();
            if (targetNode != null && targetNode.getElementType() == PhpElementTypes.CLASS_FIELDS) {
                String typeTag = PhpCodeUtil.getTypeTag(project);
                String varComment = PhpCodeUtil.getVarDocComment(target, project, typeTag);
                if (varComment == null) {
                    return false;
                }

                commentInserter.insertLine(varComment);
                commentInserter.commitChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * Ensure that comments are automatically continued.
     */
    private static boolean handleComment(PsiFile file, Editor editor, Project project, int caret, Document document, final int lineNumber, PsiElement comment) {
        // Only block comments that are still open around the caret are continued: the caret must
        // lie after the comment start and, when the comment is closed, before its end.
        if (comment == null) {
            return false;
        }
        final ASTNode commentNode = comment.getNode();
        if (commentNode != null && commentNode.getElementType() == C_STYLE_COMMENT) {
            if (comment.getTextRange().getStartOffset() >= caret) {
                return false;
            }
            if (comment.getText().endsWith(END_OF_COMMENT) && comment.getTextRange().getEndOffset() <= caret) {
                // already at the end
                return false;
            }

            // A comment without a previous sibling is left to the default Enter.
            PsiElement prevElement = comment.getPrevSibling();
            if (prevElement == null) {
                // suspicious
                return false;
            }
            // The indentation of the comment's first line: one trailing newline is dropped, then
            // only the text after the last newline is kept. Example: "\n\n    " gives "    ", and
            // "\n\n" gives "".
            String whitespace = "";
            if (prevElement instanceof PsiWhiteSpace) {
                whitespace = prevElement.getText();
                if (whitespace.endsWith("\n")) {
                    whitespace = whitespace.substring(0, whitespace.length() - 1);
                }

                int lastLfPos = whitespace.lastIndexOf('\n');
                if (lastLfPos > -1) {
                    whitespace = whitespace.substring(lastLfPos + 1, whitespace.length());
                }
            }

            CommentInserter commentInserter = new CommentInserter(project, document, editor, lineNumber);
            int lineStart = document.getLineStartOffset(lineNumber);
            int lineEnd = document.getLineEndOffset(lineNumber);

            // The caret is on lineNumber by construction, so this check only guards the ranges
            // below.
            if (lineStart <= caret && lineEnd >= caret) {
                String lineBeforeCaret = StringUtil.trimLeading(document.getText(new TextRange(lineStart, caret)));
                String lineAfterCaret = document.getText(new TextRange(caret, lineEnd)).trim();
                boolean addAsterisk = lineBeforeCaret.startsWith("*") || "/*".equals(lineBeforeCaret);

                if (comment.getText().endsWith("*/") && comment.getTextOffset() + comment.getText().lastIndexOf("/*") < caret) {
                    commentInserter.insertLine(whitespace, "", addAsterisk, false, addAsterisk ? "* " : "");
                } else {
                    if (addAsterisk) {
                        commentInserter.insertLine(whitespace, "\n" + whitespace + " " + END_OF_COMMENT, true, false, "* ");
                        // CaretModel is not re-calculated on document's insert.
                        editor.getCaretModel().moveCaretRelatively(0, -1, false, false, true);
                    } else {
                        if ((lineBeforeCaret.trim()).equals("/*") && lineAfterCaret.isEmpty()) {
                            commentInserter.insertLine(whitespace, "\n" + whitespace + END_OF_COMMENT, false, false, "");
                            // CaretModel is not re-calculated on document's insert.
                            editor.getCaretModel().moveCaretRelatively(-END_OF_COMMENT.length(), -1, false, false, true);
                        } else {
                            // Any other unclosed comment gets a new line holding only the
                            // indentation.
                            commentInserter.insertLine(whitespace, "", false, false, "");
                        }
                    }
                }
                commentInserter.commitChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the token before the caret is a PHP opening tag that directly follows HTML,
     * is followed by a "statement expected" parse error and starts before the caret. It inserts a
     * blank line and a closing tag, re-indents the three lines and puts the caret on the blank
     * line: the offset returned for the tag line, one line down.
     */
    private static boolean handlePhpStartTag(Editor editor, Project project, int caret, Document document, int lineNumber, PsiElement elementAt) {
        ASTNode node;
        if (elementAt == null || (node = elementAt.getNode()) == null || node.getElementType() != PHP_OPENING_TAG) {
            return false;
        }

        PsiElement prevElement = elementAt.getPrevSibling();
        if (prevElement != null && prevElement.getNode().getElementType() == PhpElementTypes.HTML) {
            if (isClosingTagNeeded(elementAt) && elementAt.getTextOffset() < caret) {
                EditorModificationUtil.insertStringAtCaret(editor, "\n\n ?>");
                int offset = indentLine(project, document, lineNumber);
                indentLine(project, document, lineNumber + 1);
                indentLine(project, document, lineNumber + 2);
                editor.getCaretModel().moveToOffset(offset);
                editor.getCaretModel().moveCaretRelatively(0, 1, false, false, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the parse error text with the localized bundle message, so only that exact error
     * counts as an empty statement after the tag.
     */
    private static boolean isClosingTagNeeded(PsiElement element) {
        if (element == null) {
            return false;
        }

        PsiElement next = element.getNextSibling();
        if (next instanceof PsiErrorElement && PhpBundle.message("parsing.error.statement.expected").equals(((PsiErrorElement) next).getErrorDescription())) {
            return true;
        }

        return false;
    }


    /**
     * Re-lexes the literal token's text, advancing until a token start reaches the caret's offset
     * relative to the token, then restores the previous position, the token the caret is in or at
     * the end of. Returns true only for an escape sequence the caret is inside. Example: `"a\nb"`
     * at offset 100 with caret 103: `\n` spans 2 to 4, and 4 differs from 3, so true.
     */
    private static boolean isEscape(PsiElement elementAt, int caret, boolean isSingleLiteral) {
        PhpStringLiteralLexer lexer;
        if (isSingleLiteral) {
            lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1);
        } else {
            lexer = new PhpStringLiteralLexer('\uffff', PhpTokenTypes.STRING_LITERAL, 2);
        }
        final TextRange range = elementAt.getTextRange();
        final String text = elementAt.getText();
        lexer.start(text);
        LexerPosition prevPos = lexer.getCurrentPosition();
        LexerPosition currentPos = lexer.getCurrentPosition();
        while (currentPos.getOffset() + range.getStartOffset() < caret) {
            lexer.advance();
            prevPos = currentPos;
            currentPos = lexer.getCurrentPosition();
        }

        lexer.restore(prevPos);
        IElementType tokenType = lexer.getTokenType();

        if (StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(tokenType)) {
            return lexer.getTokenEnd() != caret - range.getStartOffset();
        }
        return false;
    }

    /**
     * Splits a string literal into a concatenation when Smart Enter (SPLIT_LINE_KEY) or long-line
     * wrapping during formatting is active. Whenever no split happens it returns isSmartEnter, so
     * Smart Enter still stops at this handler while a plain Enter falls through.
     */
    private static boolean handleInsideString(Editor editor, Project project, DataContext dataContext, Document document, int lineNumber, PsiElement elementAt, int caret) {
        Boolean isSmartEnterData = DataManager.getInstance().loadFromDataContext(dataContext, SplitLineAction.SPLIT_LINE_KEY);
        boolean isSmartEnter = isSmartEnterData != null && isSmartEnterData.booleanValue();

        ASTNode node;
        if (elementAt == null || (node = elementAt.getNode()) == null) {
            return false;
        }

        ASTNode outerStringNode = getOuterStringElement(node);
        IElementType nodeType = node.getElementType();
        // The new quotes match the literal: single for single-quoted tokens, double otherwise.
        char newQuote = nodeType != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? '"' : '\'';

        // Strings inside class fields, static statements and parameter default values are never
        // split.
        if (outerStringNode != null && !isClassField(outerStringNode) && !isStatic(outerStringNode) && !isParamDefaultValue(outerStringNode)) {
            // Double-quoted and interpolated strings refuse to split inside an escape, right
            // before a `}` of an interpolation, inside an embedded expression or at `{` and `${`
            // tokens. A caret at the end of the whole string is also refused.
            if (nodeType != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
                if (isEscape(elementAt, caret, nodeType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)) {
                    return isSmartEnter;
                }
                if (
                    canBeSplitRightBraceCase(outerStringNode) && canBeSplitInsideNonLiteral(outerStringNode, caret) &&
                        !(node.getElementType() == PhpTokenTypes.chLBRACE || node.getElementType() == PhpTokenTypes.DOLLAR_LBRACE)
                    ) {
                    if (caret == outerStringNode.getTreeParent().getTextRange().getEndOffset()) {
                        return isSmartEnter;
                    }
                } else {
                    return isSmartEnter;
                }
            }

            Boolean isFormatting = DataManager.getInstance().loadFromDataContext(dataContext, CodeFormatterFacade.WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY);
            if ((isFormatting != null && isFormatting.equals(Boolean.TRUE)) || isSmartEnter) {
                // Example: `"hello world"` with the caret after "hello " becomes `"hello " .`
                // followed by a new line starting `"world"`, which is then indented.
                EditorModificationUtil.insertStringAtCaret(editor, newQuote + " .\n" + newQuote);
                indentLine(project, document, lineNumber + 1);
                return true;
            }
        }

        return isSmartEnter;
    }

    @Nullable
    private static ASTNode getOuterStringElement(@NotNull ASTNode elementNode) {
        ASTNode outerStringNode = elementNode;
        ASTNode parentNode = outerStringNode.getTreeParent();
        if (elementNode.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
            while (parentNode != null) {
                if (parentNode.getElementType() == PhpElementTypes.STRING) break;
                outerStringNode = parentNode;
                parentNode = outerStringNode.getTreeParent();
            }
        }
        if (parentNode == null) return null;
        return outerStringNode;
    }

    /**
     * True when any ancestor is a parameter default value.
     */
    private static boolean isParamDefaultValue(@NotNull ASTNode node) {
        return PhpPsiUtil.getParentByCondition(node.getPsi(), new Condition<PsiElement>() {
            @Override
            public boolean value(PsiElement element) {
                return element.getNode().getElementType() == PhpElementTypes.PARAMETER_DEFAULT_VALUE;
            }
        }) != null;
    }

    /**
     * True when any ancestor is a static statement.
     */
    private static boolean isStatic(@NotNull ASTNode node) {
        return PhpPsiUtil.getParentByCondition(node.getPsi(), new Condition<PsiElement>() {
            @Override
            public boolean value(PsiElement element) {
                return element instanceof PhpStaticStatement;
            }
        }) != null;
    }

    /**
     * True when any ancestor is a class field.
     */
    private static boolean isClassField(@NotNull ASTNode node) {
        return PhpPsiUtil.getParentByCondition(node.getPsi(), new Condition<PsiElement>() {
            @Override
            public boolean value(PsiElement element) {
                return PhpPsiUtil.isOfType(element, PhpStubElementTypes.CLASS_FIELD);
            }
        }) != null;
    }

    /**
     * True for a `}` itself or for whitespace immediately followed by `}`.
     */
    private static boolean siblingIsRightBrace(@NotNull ASTNode sibling) {
        if (sibling.getElementType() == PhpTokenTypes.chRBRACE) {
            return true;
        } else {
            ASTNode nextSibling = sibling.getTreeNext();
            if (nextSibling != null && sibling.getPsi() instanceof PsiWhiteSpace) {
                return nextSibling.getElementType() == PhpTokenTypes.chRBRACE;
            }
        }
        return false;
    }

    /**
     * False only when the next sibling is a closing brace, directly or after whitespace; a part
     * with no next sibling can be split.
     */
    private static boolean canBeSplitRightBraceCase(@NotNull ASTNode node) {
        ASTNode next = node.getTreeNext();
        if (next != null) {
            if (siblingIsRightBrace(next)) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Literal text chunks can always be split; any other part, such as an interpolated variable,
     * only when it ends at or before the caret so the caret is not inside it.
     */
    private static boolean canBeSplitInsideNonLiteral(@NotNull ASTNode node, int caret) {
        if (isStringLiteral(node)) {
            return true;
        }
        if (node.getTextRange().getEndOffset() > caret) {
            return false;
        }
        return true;
    }

    private static boolean isStringLiteral(@NotNull ASTNode node) {
        IElementType type = node.getElementType();
        if (type == PhpTokenTypes.STRING_LITERAL ||
            type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
            return true;
        }
        return false;
    }

    /**
     * For the caret between `[` and `]` of an array creation, adds a newline and indents it before
     * the default Enter runs.
     */
    private static boolean handleInsideEmptyArrayBrackets(Editor editor, Project project, Document document, PsiElement elementAt, int lineNumber) {
        if (elementAt == null || elementAt.getNode().getElementType() != PhpTokenTypes.chLBRACKET) {
            return false;
        }

        PsiElement parent = elementAt.getParent();
        PsiElement next = elementAt.getNextSibling();
        if (parent == null || next == null) {
            return false;
        }

        if (parent.getNode().getElementType() == PhpElementTypes.ARRAY_CREATION_EXPRESSION &&
                next.getNode().getElementType() == PhpTokenTypes.chRBRACKET) {
            EditorModificationUtil.insertStringAtCaret(editor, "\n");
            indentLine(project, document, lineNumber + 1);
            return true;
        }
        return false;
    }

    /**
     * Inside a `//` comment, except at its end, walks back over spaces right before the caret, not
     * past the comment start, and inserts "//" there. caretOffset then points at the insertion,
     * where Enter breaks the line, and caretAdvance covers the prefix and spaces. Example: two
     * spaces before caret 50 put "//" at 48, caretOffset 48, caretAdvance 4.
     */
    private static boolean handleInsideLineComment(@NotNull Document document, Ref<Integer> caretOffset, Ref<Integer> caretAdvance, @Nullable PsiElement element) {
        if (element != null && element.getNode().getElementType() == PhpTokenTypes.LINE_COMMENT && element.getTextRange().getEndOffset() != caretOffset.get()) {
            int spacesBeforeCaret = 0;
            CharSequence docChars = document.getCharsSequence();
            for (int i = caretOffset.get() - 1; i >= element.getTextRange().getStartOffset() && docChars.charAt(i) == ' '; i--) {
                spacesBeforeCaret++;
            }
            document.insertString(caretOffset.get() - spacesBeforeCaret, LINE_COMMENT_PREFIX);
            caretOffset.set(caretOffset.get() - spacesBeforeCaret);
            caretAdvance.set(LINE_COMMENT_PREFIX.length() + spacesBeforeCaret);
            return true;
        }
        return false;
    }

    @Override
    public Result postProcessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull DataContext dataContext) {
        Project project = editor.getProject();
        if (project == null || project.isDisposed()) {
            return Result.Continue;
        }

        final int caret = editor.getCaretModel().getOffset();
        if (caret > 0) {
            final Document document = editor.getDocument();
            final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
            // Only a committed document is inspected, so the PSI matches the text with the new
            // line.
            if (documentManager.isCommitted(document)) {
                final PsiElement currElement = file.findElementAt(caret - 1);
                if (currElement != null) {
                    PsiElement prev = currElement.getPrevSibling();
                    if (prev instanceof PsiWhiteSpace) {
                        // One whitespace sibling on each side is skipped so the comma and
                        // parenthesis are found across the line break.
                        prev = prev.getPrevSibling();
                    }

                    if (prev != null && prev.getNode().getElementType() == PhpElementTypes.PARAMETER_LIST) {
                        // Inside a parameter list the comma may be its last child, possibly
                        // followed by a parse error for the missing parameter, which is stepped
                        // over.
                        prev = prev.getLastChild();
                        if (prev instanceof PsiErrorElement) {
                            prev = prev.getPrevSibling();
                        }
                    }

                    PsiElement next = currElement.getNextSibling();
                    if (next instanceof PsiWhiteSpace) {
                        next = next.getNextSibling();
                    }

                    if (prev != null && next != null && prev.getNode().getElementType() == PhpTokenTypes.opCOMMA && next.getNode().getElementType() == PhpTokenTypes.chRPAREN) {
                        // The marker starts one character into the placeholder so it moves with it
                        // when indentation is inserted before it. Example: placeholder at 40,
                        // marker at 41; four spaces of indent move it to 45, and 44 to 47 is
                        // deleted.
                        document.insertString(caret, PARAM_LIST_PLACEHOLDER);
                        final RangeMarker marker = document.createRangeMarker(caret + 1, document.getTextLength());

                        CodeStyleManager.getInstance(editor.getProject()).adjustLineIndent(document, document.getLineStartOffset(document.getLineNumber(caret)));
                        document.deleteString(marker.getStartOffset() - 1, marker.getStartOffset() + PARAM_LIST_PLACEHOLDER.length() - 1);
                        documentManager.commitDocument(document);
                        marker.dispose();
                    }
                }
            }
        }
        return Result.Continue;
    }
}
