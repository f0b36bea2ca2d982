/*
 * Makes Enter, pressed between an opening Smarty tag and a closing tag that directly follows it,
 * break the line with forced indentation. preprocessEnter first filters to Smarty files, then
 * isBetweenSmartyTags inspects the highlighter tokens around the caret. On a match the default
 * Enter action runs at once and DefaultForceIndent is returned; otherwise processing continues
 * unchanged.
 */
package com.jetbrains.smarty.edit;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection ALL
 */
public class SmartyEnterBetweenTags extends EnterHandlerDelegateAdapter
{

    public EnterHandlerDelegate.Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffset, @NotNull Ref<Integer> caretAdvance,
                                                       @NotNull DataContext dataContext, EditorActionHandler originalHandler)
    {
        // The language check uses the PSI file bound to the editor's document. The passed file
        // must also be a SmartyFile for the special handling to apply.
        PsiFile psiFile = getPsiFile(editor, file.getProject());
        if (psiFile.getLanguage() != SmartyLanguage.INSTANCE)
        {
            return Result.Continue;
        }

        if (file instanceof SmartyFile && isBetweenSmartyTags(file, editor, caretOffset.get()))
        {
            // Running the original handler here inserts the line break right away. The returned
            // DefaultForceIndent then asks the remaining Enter processing to indent the new line.
            originalHandler.execute(editor, dataContext);
            return Result.DefaultForceIndent;
        }

        return Result.Continue;
    }

    private static boolean isBetweenSmartyTags(PsiFile file, Editor editor, int originalOffset)
    {
        // Offset 0 has no preceding character. The cheap check against the last character of the
        // right delimiter avoids creating a highlighter iterator at most caret positions.
        if (originalOffset == 0) return false;

        CharSequence chars = editor.getDocument().getCharsSequence();
        String rightDelimiter = SmartyLexer.getRightDelimiter(editor.getProject());
        char rightDelimiterLastSymbol = rightDelimiter.charAt(rightDelimiter.length() - 1);
        if (chars.charAt(originalOffset - 1) != rightDelimiterLastSymbol) return false;

        EditorHighlighter highlighter = ((EditorEx)editor).getHighlighter();
        // The token covering the character before the caret must be TAG_END, so the caret sits
        // right after the end of a tag.
        HighlighterIterator iterator = highlighter.createIterator(originalOffset - 1);
        if (iterator.getTokenType() != SmartyTokenTypes.TAG_END) return false;

        iterator.retreat();

        // retrieveCount counts every retreat, including the one above, so advancing that many
        // times later puts the iterator back on TAG_END. Meeting END_TAG_START before any
        // START_TAG_START means the tag before the caret is itself a closing tag.
        int retrieveCount = 1;

        while (!iterator.atEnd())
        {
            IElementType tokenType = iterator.getTokenType();
            if (tokenType == SmartyTokenTypes.END_TAG_START)
            {
                return false;
            }
            if (tokenType == SmartyTokenTypes.START_TAG_START)
            {
                break;
            }
            retrieveCount++;
            iterator.retreat();
        }

        // Example: for tokens START_TAG_START, IDENTIFIER, TAG_END with the caret after TAG_END,
        // two retreats give retrieveCount 2. Two advances return to TAG_END, and one more reaches
        // the token after the caret, which must be END_TAG_START. If the walk ran past the start
        // of the text, the same count still lands on TAG_END.
        for (int i = 0; i < retrieveCount; i++)
        {
            iterator.advance();
        }

        iterator.advance();
        if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.END_TAG_START)
        {
            return true;
        }
        return false;
    }

    private PsiFile getPsiFile(Editor editor, Project project)
    {
        return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    }
}
