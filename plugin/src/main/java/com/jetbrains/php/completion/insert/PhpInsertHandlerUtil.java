package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

public class PhpInsertHandlerUtil {

    private PhpInsertHandlerUtil() {
    }


    /**
     * Checks what string at the current caret position matches parameter string.
     *
     * @param editor - current editor with cursor.
     * @param string the string to check.
     * @return true if string match.
     */
    public static boolean isStringAtCaret(@NotNull Editor editor, @NotNull String string) {
        // Compares raw document text from the caret; an empty string always matches.
        final int startOffset = editor.getCaretModel().getOffset();
        final String fileText = editor.getDocument().getText();
        // Guards substring from running past the end, e.g. caret at 10 in a 11-char text with "::"
        // gives 12 > 11.
        if (fileText.length() < startOffset + string.length()) {
            return false;
        }
        return fileText.substring(startOffset, startOffset + string.length()).equals(string);
    }

    /**
     * Inserts given string to the caret position.
     *
     * @param editor        - current editor with cursor.
     * @param stringToInser the string to insert.
     */
    public static void insertStringAtCaret(@NotNull Editor editor, String stringToInser) {
        // Committing right away keeps the PSI in step with the text for completion or lookups that
        // run next.
        EditorModificationUtil.insertStringAtCaret(editor, stringToInser);
        PsiDocumentManager.getInstance(editor.getProject()).commitDocument(editor.getDocument());
    }

    /**
     * Inserts given string to the caret position.
     *
     * @param content     - current insertion context.
     * @param stringToSet the string to set.
     */
    public static void insertStringAtCaret(@NotNull InsertionContext content, @NotNull String stringToSet) {
        final Editor editor = content.getEditor();
        EditorModificationUtil.insertStringAtCaret(editor, stringToSet);
        PsiDocumentManager.getInstance(content.getProject()).commitDocument(editor.getDocument());
    }

    /**
     * Inserts the parent qualifier of the given FQN at the start offset of the passed insertionContext.
     * If the parent qualifier is empty, does nothing.
     *
     * @param insertionContext context to insert the qualifier into.
     * @param qualifier        full qualifier of the class to insert.
     */
    public static void insertQualifier(@NotNull InsertionContext insertionContext, @NotNull String qualifier) {
        // A name with no parent, such as a top-level class, yields empty and nothing is inserted.
        String parentNamespace = PhpLangUtil.getParentQualifiedName(qualifier);
        if (parentNamespace.isEmpty()){
            return;
        }
        StringBuilder textToInsertBuilder = new StringBuilder();
        textToInsertBuilder.append(parentNamespace);
        textToInsertBuilder.append("\\");
        // The text goes in at the start offset, in front of the completed name, so "A\B\C" puts
        // "A\B\" before "C".
        insertionContext.getDocument().insertString(insertionContext.getStartOffset(), textToInsertBuilder);
    }
}
