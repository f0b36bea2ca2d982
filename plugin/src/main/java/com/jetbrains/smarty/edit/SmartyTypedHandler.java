/*
 * Editor typing hook for Smarty templates that runs before each typed character is inserted. It
 * also acts in HTML files served by SmartyFileViewProvider, but only for '{' and only when the
 * left delimiter is "{". Typing the last character of the right delimiter calls
 * insertCloseTagIfNeeded, which reads highlighter tokens and the committed PSI to decide whether a
 * matching closing tag must be inserted. A '#' right after a tag opener is paired, and an existing
 * '#' is stepped over. Returning STOP suppresses the default insertion of the typed character;
 * CONTINUE lets it through.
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.SmartyFileViewProvider;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.config.SmartyConfiguration;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;
import com.jetbrains.smarty.lang.psi.SmartyTag;

public class SmartyTypedHandler extends TypedHandlerDelegate {

  @Override
  public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) {
    // May be null when the file has no Smarty view; only the '#' branch checks for that.
    final PsiFile smartyFile = file.getViewProvider().getPsi(SmartyLanguage.INSTANCE);

    SmartyConfiguration config = SmartyConfiguration.getInstance(project);

    if (file.getFileType() != SmartyFileType.INSTANCE &&
        !((file.getViewProvider() instanceof SmartyFileViewProvider) && c == '{'
            && file.getFileType() == HtmlFileType.INSTANCE
            && "{".equals(config.getSmartyDelimiters().first)
        )
        )
      return Result.CONTINUE;
    final int offset = editor.getCaretModel().getOffset();
    // The handler inserts the brace itself and commits so the PSI sees it before the caret moves.
    // STOP then keeps a second brace from being typed.
    if ("{".equals(config.getSmartyDelimiters().first)) {
      if (c == '{') {
        typeInStringAndMoveCaret(editor, "" + c, 0);
        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        manager.commitDocument(editor.getDocument());
        EditorModificationUtil.moveCaretRelatively(editor, 1);
        return Result.STOP;
      }
    }

    String right = SmartyLexer.getRightDelimiter(project);
    // With the right delimiter "}" this is '}', so closing is triggered by the delimiter's final
    // character only.
    char rightlast = right.charAt(right.length() - 1);
    if (c == rightlast) {
      // Tag closing is skipped inside Smarty comments and wherever the token at the caret belongs
      // to another language such as HTML.
      if (((EditorEx) editor).getHighlighter().createIterator(editor.getCaretModel().getOffset()).getTokenType() != SmartyTokenTypes.COMMENT &&
          ((EditorEx) editor).getHighlighter().createIterator(editor.getCaretModel().getOffset()).getTokenType().getLanguage() == SmartyLanguage.INSTANCE) {
        insertCloseTagIfNeeded(editor, smartyFile, project, rightlast);
        return Result.STOP;
      } else return Result.CONTINUE;
    }
    else if (smartyFile != null && c == '#') {
      int off = editor.getCaretModel().getOffset();
      PsiElement tag = smartyFile.findElementAt(off - 1);
      if (PhpPsiUtil.isOfType(tag, SmartyTokenTypes.START_TAG_START)) {
        if (getCharAt(editor.getDocument(), offset) == '#') {
          EditorModificationUtil.moveCaretRelatively(editor, 1);
          return Result.STOP;
        }

        // Inserted with caret shift 0, so the caret stays before this '#'; CONTINUE then types the
        // user's '#' before it, leaving the caret between the pair.
        EditorModificationUtil.insertStringAtCaret(editor, "#", true, 0);
      }
      else if (PhpPsiUtil.isOfType(tag, SmartyTokenTypes.IDENTIFIER)) {
        if (getCharAt(editor.getDocument(), offset) == '#') {
          EditorModificationUtil.moveCaretRelatively(editor, 1);
          return Result.STOP;
        }
      }
      else if (PhpPsiUtil.isOfType(tag, SmartyTokenTypes.SHARP) && getCharAt(editor.getDocument(), offset) == '#') {
          EditorModificationUtil.moveCaretRelatively(editor, 1);
          return Result.STOP;
      }
    }
    return Result.CONTINUE;
  }

  private static char getCharAt(Document document, int offset) {
    // Returns 0 for offsets outside the document, so lookups at the end of the text compare
    // unequal to any typed character.
    return offset < document.getTextLength() && offset >= 0 ? document.getCharsSequence().charAt(offset) : 0;
  }


  private static void typeInStringAndMoveCaret(Editor editor, String string, int exitPosition) {
    EditorModificationUtil.insertStringAtCaret(editor, string, true, exitPosition);
  }


  /**
   * Returns true only when a closing tag was inserted. The delimiter character is always placed,
   * or stepped over when it is already at the caret.
   */
  public static boolean insertCloseTagIfNeeded(final Editor editor, final PsiFile file, final Project project, char tag) {

    final Document document = editor.getDocument();
    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    int offset = editor.getCaretModel().getOffset();
    manager.commitDocument(document);
    char c = getCharAt(document, offset);
    if (c != tag) {
      typeInStringAndMoveCaret(editor, tag + "", 0);
      manager.commitDocument(document);
    }
    EditorModificationUtil.moveCaretRelatively(editor, 1);
    // offset now matches the caret after the delimiter, so offset - 2 is the last character before
    // that delimiter.
    offset += 1;
    HighlighterIterator iterator = ((EditorEx) editor).getHighlighter().createIterator(offset - 2);
    // Walks tokens backwards to the tag's function name; reaching a tag start first means the tag
    // has no predefined function, so nothing is closed.
    while (true) {
      if (iterator.atEnd()) {
        break;
      }
      if (iterator.getTokenType().equals(SmartyTokenTypes.PREDEFINED_FUNCTION)) {
        break;
      }
      if (iterator.getTokenType() == SmartyTokenTypes.START_TAG_START || iterator.getTokenType() == SmartyTokenTypes.END_TAG_START) {
        return false;
      }
      iterator.retreat();
    }
    if (iterator.atEnd()) {
      return false;
    }
    else {
      if (!iterator.atEnd()) {
        // Peeks one token back: a name preceded by END_TAG_START belongs to a closing tag. The
        // advance restores the iterator to the name.
        iterator.retreat();
        if (!iterator.atEnd()) {
          if (iterator.getTokenType().equals(SmartyTokenTypes.END_TAG_START)) {
            return false;
          }
        }
        iterator.advance();
      }
    }
    String tagName = (document.getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd())).toString();
    // Names that SmartyCompletionContributor.isUnique accepts never get a closing tag.
    if (SmartyCompletionContributor.isUnique(tagName))
      return false;
    PsiElement dd = file.findElementAt(iterator.getStart());
    while (PhpPsiUtil.isOfType(dd, SmartyCompositeElementTypes.TAG)) {
      if (dd != null)
        dd = dd.getParent();
    }
    if (dd == null) return false;

    boolean isParseError = false;
    // A trailing error element on this element marks its block as unclosed.
    if (dd.getLastChild() instanceof PsiErrorElement) { //we are in case of unclosed tag
      isParseError = true;
    }
    else {
      // Otherwise scans every token from the document start up to the caret for an earlier tag
      // with the same name whose SmartyTag ends in an error element; one such unclosed tag is
      // enough to insert a closing tag.
      iterator = ((EditorEx) editor).getHighlighter().createIterator(0);
      while (!iterator.atEnd() && iterator.getStart() < offset) {
        if (iterator.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION) {
          String currentTagName = (document.getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd())).toString();
          if (tagName.equals(currentTagName)) {
            PsiElement dd2 = file.findElementAt(iterator.getStart());
            dd2 = PsiTreeUtil.getParentOfType(dd2, SmartyTag.class);
            if (dd2 != null && dd2.getLastChild() instanceof PsiErrorElement) {
              isParseError = true;
              break;
            }
          }
        }
        iterator.advance();
      }
    }
    if (isParseError) {
      // For an unclosed foreach with delimiters "{" and "}", this inserts "{/foreach}". Caret
      // shift 0 leaves the caret before it, ready for the block body.
      typeInStringAndMoveCaret(editor, SmartyLexer.getLeftDelimiter(project) + "/" + tagName + SmartyLexer.getRightDelimiter(project), 0);
      return true;
    }
    return false;
  }

}
