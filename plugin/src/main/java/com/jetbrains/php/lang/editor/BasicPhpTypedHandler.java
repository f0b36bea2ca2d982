/*
 * Reacts to characters typed in PHP files in two phases: beforeCharTyped can swallow a keystroke
 * by returning STOP, and charTyped, run after insertion, adds text such as "php", ">" or a closing
 * doc tag, or re-indents case and break lines. The field myOpenTagStringInsideXmlTag is written in
 * beforeCharTyped and read in charTyped, so it is only meaningful when the two are called in that
 * order for the same keystroke. Subclasses supply settings and helpers through the abstract and
 * overridable methods.
 */
package com.jetbrains.php.lang.editor;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.BasicPhpFile;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_END;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_IGNORED;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.findFullPhpTagAtOffset;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.getNextSiblingByCondition;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.BasicPhpPsiUtil.isOfType;

public abstract class BasicPhpTypedHandler extends TypedHandlerDelegate {
  /**
   * Set on every beforeCharTyped call, so charTyped sees the value for the current keystroke only.
   */
  private boolean myOpenTagStringInsideXmlTag;

  @NotNull
  @Override
  public Result beforeCharTyped(char c, @NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file, @NotNull final FileType fileType) {
    // This only triggers the lookup; the comma itself is still processed by the checks below.
    if (c == ',' && file instanceof BasicPhpFile) {
      showMemberLookUp(project, editor);
    }

    final CaretModel caret = editor.getCaretModel();
    final int offset = caret.getOffset();

    // Computed before any early return so that charTyped never reads a stale value from an earlier
    // keystroke.
    myOpenTagStringInsideXmlTag = isOpenTagStringInsideXmlTag(c, editor, file, offset);

    // STOP ends handling here, so the typed 'p' or 'h' is not inserted when findFullPhpTagAtOffset
    // returns an element at the caret.
    if (redundantCharAfterOpenTag(editor, c, file)) {
      return Result.STOP;
    }
    // The element at offset - 1 is the token just before the caret; offset > 0 keeps that index
    // valid.
    if (c == '>' && offset > 0) {
      final PsiElement element = file.findElementAt(offset - 1);
      if (isOfType(element, PhpTokenTypes.ARROW)) {
        return Result.STOP;
      }
      if (isOfType(element, PhpTokenTypes.opHASH_ARRAY)) {
        // "=>" is only treated this way when its parent is a hash array element.
        if (isOfType(element.getParent(), PhpElementTypes.HASH_ARRAY_ELEMENT)) {
          return Result.STOP;
        }
      }
    }
    if (c == ')') {
      final PsiElement element = file.findElementAt(offset);
      // The end offset minus one equal to the caret means the caret sits just before the cast
      // token's last character, as in "(int|)", so the caret steps over it instead of a second ')'
      // being typed.
      if (element != null && PhpTokenTypes.CAST_OPERATORS.contains(element.getNode().getElementType()) &&
          element.getTextRange().getEndOffset() - 1 == offset) {
        caret.moveToOffset(offset + 1);
        return Result.STOP;
      }
    }

    if (c == ';') {
      // Runs before the ';' is inserted; the keystroke then continues to the default handling.
      tryToMoveSemicolon(file, editor);
    }

    return super.beforeCharTyped(c, project, editor, file, fileType);
  }

  /** Shows the members to import after ',' in a group use (the stand-in editor shows no lookup). */
  protected void showMemberLookUp(@NotNull final Project project, @NotNull Editor editor) {
  }

  protected abstract boolean isOpenTagStringInsideXmlTag(char c, @NotNull Editor editor, @NotNull PsiFile file, int offset);

  @SuppressWarnings({"MethodMayBeStatic", "unused"})
  protected abstract void tryToMoveSemicolon(PsiFile file, Editor editor);

  protected abstract boolean isAutoInsertFullPhpOpenTag();

  protected abstract boolean isInsertClosingHtmlTagInPhpDoc();

  protected abstract boolean isSingleHtmlTag(@NotNull String tagName);

  protected abstract void showCompletion(Editor editor);

  /**
   * Called from charTyped for '-' and ' '; its result becomes that method's result, so the default
   * lets normal handling go on.
   */
  protected Result tryToAddOneLineDocComment(Editor editor, int offset, PsiFile file, Project project) {
    return Result.CONTINUE;
  }

  /**
   * Overridable test used by isInDocComment on the parent of the element at the caret.
   */
  protected boolean isDocComment(PsiElement parent) {
    return parent instanceof PhpDocComment;
  }

  /**
   * Overridable test used by autoIndentBreak to step over a group statement between a break and
   * its case.
   */
  protected boolean isGroupStatement(@Nullable PsiElement parent) {
    return parent instanceof GroupStatement;
  }

  /** Whether typing '-' after an object may add the '>' of "->" (asked of the handler's settings). */
  protected boolean isAutoInsertArrow() {
    return false;
  }

  /** Whether the '-' just typed at the offset follows an object, so that "->" is meant. */
  protected boolean shouldInsertArrowForTypedObject(@NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, int offset) {
    return false;
  }

  /** How the handler writes a type into the code it inserts. */
  public @NotNull String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType,
                                             @Nullable PhpPsiElement scope,
                                             PhpTypeDeclaration typeDeclaration) {
    return PhpDocUtil.getTypePresentation(project, phpType, scope, typeDeclaration);
  }

  /**
   * Only 'p' and 'h' are checked.
   */
  private static boolean redundantCharAfterOpenTag(@NotNull Editor editor, char c, @Nullable PsiFile file) {
    if (c != 'p' && c != 'h') return false;
    return findFullPhpTagAtOffset(file, editor.getCaretModel().getOffset()) != null;
  }

  @Override
  public boolean isImmediatePaintingEnabled(@NotNull Editor editor, char c, @NotNull DataContext context) {
    // Suppresses immediate painting for a keystroke that beforeCharTyped will drop, so the
    // character is not drawn first and then removed.
    return !redundantCharAfterOpenTag(editor, c, CommonDataKeys.PSI_FILE.getData(context));
  }

  @Override
  @NotNull
  public Result charTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    final int offset = editor.getCaretModel().getOffset();
    // The caret is after the typed '?', so offset - 2 is the character before it, and offset > 1
    // keeps that index valid; the check is skipped with several carets.
    if (!myOpenTagStringInsideXmlTag &&
        editor.getCaretModel().getCaretCount() == 1 &&
        c == '?' && offset > 1 && '<' == editor.getDocument().getCharsSequence().charAt(offset - 2) &&
        isAutoInsertFullPhpOpenTag()) {
      // Commit so the PSI includes the typed '?' before the token before the caret is looked up.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final PsiElement prevElement = file.findElementAt(offset - 1);
      // Only a bare "<?" token is extended, so typing '?' in "<" gives "<?php".
      if (isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG) && prevElement.getText().equals("<?")) {
        EditorModificationUtilEx.insertStringAtCaret(editor, "php");

        // Recommit so that the code below this block sees "php" in the PSI.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      }
    }

    // The open-tag step above applies to any file; everything below only to BasicPhpFile.
    if (!(file instanceof BasicPhpFile)) return Result.CONTINUE;

    Result result;
    switch (c) {
      case '@':
        // There is no break after this case, so after '@' the closing-tag step of '>' also runs.
        if (isInDocComment(project, editor, file, offset)) {
          stripExtraSpaces(editor, offset);
        }
      case '>':
        insertClosingHtmlTagInPhpDoc(project, editor, file);
        result = Result.CONTINUE;
        break;
      case '=':
        // The '=' itself is at offset - 1; its previous non-whitespace sibling must be an array
        // value.
        final PsiElement possibleArrayValue = getPrevSiblingIgnoreWhitespace(file.findElementAt(offset - 1), true);
        if (isOfType(possibleArrayValue, PhpElementTypes.ARRAY_VALUE)) {
          // The tree is rebuilt before checking that the '=' is part of an assignment inside an
          // array value, so "['a' =" becomes "['a' =>".
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          final PsiElement typedEquals = file.findElementAt(offset - 1);
          if (typedEquals != null && isOfType(typedEquals.getParent(), PhpElementTypes.ASSIGNMENT_EXPRESSION) &&
              isOfType(typedEquals.getParent().getParent(), PhpElementTypes.ARRAY_VALUE)) {
            EditorModificationUtilEx.insertStringAtCaret(editor, ">");
          }
        }
        result = Result.CONTINUE;
        break;
      case '-':
        // The six characters before the caret must read "$this-", and offset > 6 keeps the slice
        // inside the document.
        if (offset > 6 &&
            "$this-".equals(editor.getDocument().getCharsSequence().subSequence(offset - 6, offset).toString())) {
          EditorModificationUtilEx.insertStringAtCaret(editor, ">");
          // Commit so the completion shown next sees "$this->".
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          showCompletion(editor);
        }
        // This runs whether or not the arrow was added.
        result = tryToAddOneLineDocComment(editor, offset, file, project);
        break;
      case ';':
        autoIndentBreak(project, editor, file, offset);
        result = Result.CONTINUE;
        break;
      case ':':
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        // offset - 1 is the ':' just typed; its parent decides whether the line is a case or
        // default label.
        PsiElement currElement = file.findElementAt(offset - 1);
        if (currElement != null) {
          currElement = currElement.getParent();
          IElementType parentType = PsiUtilCore.getElementType(currElement);
          // PsiUtilCore.getElementType is used on the parent, and the null check guards the indent
          // call.
          if (currElement != null && (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }
        result = Result.CONTINUE;
        break;
      case ' ':
        result = tryToAddOneLineDocComment(editor, offset, file, project);
        break;
      case '{':
        result = Result.DEFAULT;
        break;
      default:
        result = Result.CONTINUE;
        break;
    }
    return result;
  }

  private void insertClosingHtmlTagInPhpDoc(@NotNull final Project project,
                                            @NotNull final Editor editor,
                                            @NotNull final PsiFile file) {
    // Does nothing unless the setting is on.
    if (!isInsertClosingHtmlTagInPhpDoc()) return;

    final PsiDocumentManager psiDocManager = PsiDocumentManager.getInstance(project);

    final Document document = editor.getDocument();
    psiDocManager.commitDocument(document);

    final int offset = editor.getCaretModel().getOffset();
    // Returns when the caret is at or past the end of the text.
    if (document.getText().length() <= offset) {
      return;
    }

    final PsiElement element = file.findElementAt(offset - 1);
    // Only an opening tag token directly before the caret counts, such as "<b>" just completed by
    // '>' or '@'.
    if (isOfType(element, PhpDocTokenTypes.DOC_HTML_TAG) && !isClosingHtmlTag(element)) {
      final String tagName = getTagName(element);
      if (tagName == null) {
        return;
      }

      final PsiElement nextHtmlTagWithSameName =
        getNextSiblingByCondition(element, ($) -> tagName.equals(getTagName($)));
      if (!isClosingHtmlTag(nextHtmlTagWithSameName) && !isSingleHtmlTag(tagName)) {
        // For "<b>" this inserts "</b>" at the caret; tags reported by isSingleHtmlTag get no
        // closing tag.
        document.insertString(offset, "</" + tagName + ">");
      }
    }
  }

  @Nullable
  private static String getTagName(@NotNull final PsiElement tag) {
    if (!isOfType(tag, PhpDocTokenTypes.DOC_HTML_TAG)) {
      return null;
    }

    // Takes the text before the first '>'; null when the token has no '>'.
    final String prefix = StringUtil.substringBefore(tag.getText(), ">");
    if (prefix == null) {
      return null;
    }

    // "<b>" yields "b", and "</b>" also yields "b" because the closing form strips "</".
    return isClosingHtmlTag(tag) ? StringUtil.substringAfter(prefix, "</") : StringUtil.substringAfter(prefix, "<");
  }

  private static boolean isClosingHtmlTag(@Nullable final PsiElement element) {
    return isOfType(element, PhpDocTokenTypes.DOC_HTML_TAG) && element.getText().startsWith("</");
  }

  private void autoIndentBreak(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, int offset) {
    // Re-indenting only happens when breaks are not indented from their case.
    boolean indentBreak = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE).INDENT_BREAK_FROM_CASE;

    if (!indentBreak) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      // offset - 1 is the ';' just typed; its parent must be a break statement.
      PsiElement currElement = file.findElementAt(offset - 1);
      if (currElement != null) {
        currElement = currElement.getParent();
        if (isOfType(currElement, PhpElementTypes.BREAK)) {
          PsiElement parent = currElement.getParent();
          // A break inside braces under a case has a group statement between it and the case, so
          // one level is skipped.
          if (isGroupStatement(parent)) {
            parent = parent.getParent();
          }
          if (isOfType(parent, PhpElementTypes.CASE)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }
      }
    }
  }

  /**
   * Tidies a doc-comment line holding only a star and the typed '@': "   *    @" becomes "   * @".
   */
  private static void stripExtraSpaces(Editor editor, int atOffset) {
    Document document = editor.getDocument();
    int line = document.getLineNumber(atOffset);
    int lineStart = document.getLineStartOffset(line);
    int lineEnd = document.getLineEndOffset(line);
    String original = document.getText(new TextRange(lineStart, lineEnd));
    // Drops the line's last character, the '@' expected just before the caret, so the remainder
    // can be compared with "*".
    String replacement = original.substring(0, original.length() - 1);
    if ("*".equals(replacement.trim())) {
      int starPos = replacement.indexOf('*');
      // Keeps the indentation and the star, then writes exactly one space before '@'.
      replacement = replacement.substring(0, starPos + 1) + " @";
      document.replaceString(lineStart, lineEnd, replacement);
    }
  }

  private boolean isInDocComment(final Project project, final Editor editor, PsiFile file, int offset) {
    // Commit so the element at the caret reflects the typed character.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    final PsiElement currElement = file.findElementAt(offset);
    if (currElement != null) {
      final PsiElement parent = currElement.getParent();
      return isDocComment(parent);
    }
    return false;
  }

  /**
   * Walks the comment's children. An error element or an ignored token means the comment is
   * incomplete. Reaching DOC_COMMENT_END counts as complete, running out of children as incomplete.
   */
  protected static boolean isCompleteDocComment(PsiElement docComment) {
    PsiElement e = docComment.getFirstChild();
    while (e != null) {
      final ASTNode node = e.getNode();
      // A child without an AST node makes the comment count as incomplete.
      if (node == null) {
        return false;
      }
      final IElementType elementType = node.getElementType();
      if (e instanceof PsiErrorElement || elementType == DOC_IGNORED) {
        return false;
      }
      else if (elementType == DOC_COMMENT_END) {
        return true;
      }
      e = e.getNextSibling();
    }
    return false;
  }
}
