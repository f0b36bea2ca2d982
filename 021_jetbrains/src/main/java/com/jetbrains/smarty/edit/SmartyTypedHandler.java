/*
 * Intercepts typed characters in Smarty templates, and in HTML files that have a Smarty view
 * provider when '{' is typed and the left delimiter is "{", to handle Smarty delimiters and '#'
 * pairs. beforeCharTyped chooses one of three cases. A '{' delimiter is inserted directly. The
 * last character of the right delimiter goes to insertCloseTagIfNeeded. A '#' typed next to a tag
 * start or identifier is paired or typed over. insertCloseTagIfNeeded walks editor highlighter
 * tokens backwards to find the tag name, then asks the PSI tree whether that tag is unclosed. The
 * document is committed before PSI is read, so the tree sees the just-typed character.
 */
package com.jetbrains.smarty.edit;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.SmartyFileViewProvider;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.config.SmartyConfiguration;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;
import com.jetbrains.smarty.lang.psi.SmartyTag;

/**
 * Typed handler for smarty language
 */
public class SmartyTypedHandler extends TypedHandlerDelegate {
    public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) {
        PsiFile smartyFile = file.getViewProvider().getPsi(SmartyLanguage.INSTANCE);

        SmartyConfiguration config = SmartyConfiguration.getInstance(project);
        // Every other file, and HTML input other than a '{' that opens a "{"-delimited tag, is
        // left to default handling.
        if (file.getFileType() != SmartyFileType.INSTANCE &&
                !(file.getViewProvider() instanceof SmartyFileViewProvider && c=='{' && file.getFileType()==HtmlFileType.INSTANCE && "{".equals(config.getSmartyDelimiters().first))) {
            return Result.CONTINUE;
        }
        int offset = editor.getCaretModel().getOffset();
        // The brace is inserted here and STOP suppresses default typing, so it appears once. The
        // commit makes PSI see it, and the increment puts the caret after it, because the helper
        // leaves the caret before the inserted text.
        if ("{".equals(config.getSmartyDelimiters().first) && c == '{') {
            typeInStringAndMoveCaret(editor, offset, c+"");
            PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
            documentManager.commitDocument(editor.getDocument());
            editor.getCaretModel().moveToOffset(++offset);
            return Result.STOP;
        }
        String rightDelimiter = SmartyLexer.getRightDelimiter(project);
        // Only the final character of the right delimiter triggers handling. For a delimiter "}"
        // that is '}'.
        char rightDelimiterLastSymbol = rightDelimiter.charAt(rightDelimiter.length() - 1);
        if (c == rightDelimiterLastSymbol) {
            // The token at the caret must belong to Smarty and must not be a comment. Otherwise
            // the character is typed normally.
            if (((EditorEx)editor).getHighlighter().createIterator(editor.getCaretModel().getOffset()).getTokenType() != SmartyTokenTypes.COMMENT &&
                    ((EditorEx)editor).getHighlighter().createIterator(editor.getCaretModel().getOffset()).getTokenType().getLanguage() == SmartyLanguage.INSTANCE) {
                insertCloseTagIfNeeded(editor, smartyFile, project, rightDelimiterLastSymbol);
                return Result.STOP;
            }
            return Result.CONTINUE;
        }
        if (smartyFile != null) {
            if (c=='#' ) {
                int off = editor.getCaretModel().getOffset();
                // off - 1 reads the element just before the caret.
                PsiElement elementAt = smartyFile.findElementAt(off - 1);
                if (elementAt!=null && elementAt.getNode().getElementType() == SmartyTokenTypes.START_TAG_START) {
                    if (offset < editor.getDocument().getTextLength() && offset >= 0) {
                        char charAtOffset = editor.getDocument().getCharsSequence().charAt(offset);
                        // A '#' already at the caret is typed over by moving past it.
                        if (charAtOffset == '#') {
                            editor.getCaretModel().moveToOffset(offset + 1);
                            return Result.STOP;
                        }
                    }
                    // One '#' is inserted and the caret is put back before it. Execution then
                    // reaches CONTINUE, so default typing adds a second '#' and the caret ends
                    // between the two.
                    EditorModificationUtil.typeInStringAtCaretHonorBlockSelection(editor, "#", true);
                    editor.getCaretModel().moveToOffset(offset);
                } else {
                    // After an identifier, only an existing '#' at the caret is typed over.
                    // Otherwise the '#' is typed normally.
                    if (elementAt!=null && elementAt.getNode().getElementType() == SmartyTokenTypes.IDENTIFIER) {
                        if (offset < editor.getDocument().getTextLength() && offset >= 0) {
                            char charAtOffset = editor.getDocument().getCharsSequence().charAt(offset);
                            if (charAtOffset == '#') {
                                editor.getCaretModel().moveToOffset(offset + 1);
                                return Result.STOP;
                            }
                        }
                    } else if (elementAt!=null && elementAt.getNode().getElementType() == SmartyTokenTypes.SHARP
                            && getCharAt(editor.getDocument(), offset) == '#') {
                        // A SHARP token before the caret and a '#' after it mean the pair is already
                        // there, so the caret steps forward instead of inserting.
                        editor.getCaretModel().moveToOffset(offset + 1);
                        return Result.STOP;
                    }
                }
            }
        }
        return Result.CONTINUE;
    }

    /**
     * Out-of-range offsets, including the end of the document, yield char 0, so comparisons with
     * '#' or a delimiter character fail instead of throwing.
     */
    private static char getCharAt(Document document, int offset) {
        if (offset < document.getTextLength() && offset >= 0) {
            return document.getCharsSequence().charAt(offset);
        }
        return 0;
    }


    /**
     * Inserts s honoring block selection, then returns the caret to offset, which is before the
     * inserted text. Callers that want the caret after it move it themselves.
     */
    private static void typeInStringAndMoveCaret(Editor editor, int offset, String s) {
        EditorModificationUtil.typeInStringAtCaretHonorBlockSelection(editor, s, true);
        editor.getCaretModel().moveToOffset(offset);
    }

    /**
     * Inserts the closing tag after the typed right delimiter when the opened block tag is not closed yet.
     */
    public static boolean insertCloseTagIfNeeded(Editor editor, PsiFile file, Project project, char c) {
        final Document document = editor.getDocument();
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        int offset = editor.getCaretModel().getOffset();
        documentManager.commitDocument(document);
        char charAtOffset = getCharAt(document, offset);
        // When the delimiter character is already at the caret it is typed over, otherwise it is
        // inserted. In both cases the caret ends one past offset.
        if (charAtOffset != c) {
            typeInStringAndMoveCaret(editor, offset, c+"");
            documentManager.commitDocument(document);
        }
        editor.getCaretModel().moveToOffset(++offset);
        // offset - 2 starts at the token just before the typed character. For "{foreach from=$a}"
        // the backward walk passes the attribute tokens and stops at "foreach".
        HighlighterIterator iterator = ((EditorEx) editor).getHighlighter().createIterator(offset - 2);
        while (!iterator.atEnd() && !iterator.getTokenType().equals(SmartyTokenTypes.PREDEFINED_FUNCTION)) {
            // Reaching a tag start before any function name means the current tag, such as "{$x}",
            // has no predefined function, so nothing is inserted.
            if (iterator.getTokenType() == SmartyTokenTypes.START_TAG_START || iterator.getTokenType() == SmartyTokenTypes.END_TAG_START) {
                return false;
            }
            iterator.retreat();
        }
        if (iterator.atEnd()) {
            return false;
        }
        if (!iterator.atEnd()) {
            iterator.retreat();
            // A token just before the name that is END_TAG_START marks a closing tag such as
            // "{/foreach}", which needs no partner.
            if (!iterator.atEnd() && iterator.getTokenType().equals(SmartyTokenTypes.END_TAG_START)) {
                return false;
            }
            iterator.advance();
        }
        final String tagName = document.getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd()).toString();
        // Names for which isUnique holds never get a closing tag.
        if (SmartyCompletionContributor.isUnique(tagName)) {
            return false;
        }
        PsiElement tagElement = file.findElementAt(iterator.getStart());
        // The walk climbs from the name token to the enclosing TAG composite. If there is none,
        // nothing is inserted.
        while (tagElement!=null && tagElement.getNode().getElementType()!=SmartyCompositeElementTypes.TAG) {
            tagElement = tagElement.getParent();
        }
        if (tagElement==null) {
            return false;
        }
        boolean doInsertion = false;
        // A trailing error element is how the parser marks this tag as lacking its closing tag.
        if (tagElement.getLastChild() instanceof PsiErrorElement) {
            doInsertion = true;
        } else {
            // Otherwise the document is scanned from its start up to the caret. Any same-named tag
            // whose PSI tag ends in an error element also triggers insertion.
            iterator= ((EditorEx)editor).getHighlighter().createIterator(0);
            while (!iterator.atEnd() && iterator.getStart()<offset) {
                if (iterator.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
                    String currentTagName = document.getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd()).toString();
                    if (tagName.equals(currentTagName)) {
                        PsiElement currentTagElement = file.findElementAt(iterator.getStart());
                        currentTagElement = PsiTreeUtil.getParentOfType(currentTagElement, SmartyTag.class);
                        if (currentTagElement.getLastChild() instanceof PsiErrorElement) {
                            doInsertion = true;
                            break;
                        }
                    }
                }
                iterator.advance();
            }
        }
        if (doInsertion) {
            // The closing tag is built from the configured delimiters. With "{" and "}" and the
            // name foreach it is "{/foreach}". The caret stays before it.
            typeInStringAndMoveCaret(editor, offset,
                                     SmartyLexer.getLeftDelimiter(project) + "/" + tagName + SmartyLexer.getRightDelimiter(project));
            return true;
        }
        return false;
    }
}
