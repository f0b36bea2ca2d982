package com.jetbrains.php.lang;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.lang.ASTNode;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TypedHandler for PHP completion auto-popup and typing assistance.
 */
public class PhpTypedHandler extends TypedHandlerDelegate {
  // do not introduce PSI-specific fields!

  private boolean myOpenTagStringInsideXmlTag;

  /**
   * Runs before the character is inserted; returning STOP means the default insertion and later
   * handlers are skipped for this keystroke.
   */
  @Override
  @NotNull
  public Result beforeCharTyped(final char c, @NotNull Project project, @NotNull final Editor editor,
                                @NotNull PsiFile file, @NotNull FileType fileType) {
    // The lambda is checked later against the candidate file: the lookup shows only when the
    // element before the caret sits directly in a ParameterList and has an IDENTIFIER token among
    // its earlier siblings.
    if (c == ',' && file instanceof PhpFile) {
      final AutoPopupController instance = AutoPopupController.getInstance(project);
      instance.autoPopupMemberLookup(editor, candidate -> {
        final int offset = editor.getCaretModel().getOffset();
        final PsiElement lastElement = ((PsiFile)candidate).findElementAt(offset - 1);
        return lastElement != null &&
               lastElement.getParent() instanceof ParameterList &&
               PhpPsiUtil.getPrevSiblingByCondition(lastElement,
                                                    anElement -> PhpPsiUtil.isOfType(anElement, PhpTokenTypes.IDENTIFIER)) != null;
      });
    }

    final CaretModel caretModel = editor.getCaretModel();
    int offset = caretModel.getOffset();
    // True when '?' is typed right after '<' inside an HTML tag, for example "<div <" followed by
    // '?'; charTyped reads this to avoid expanding that "<?" into "<?php".
    this.myOpenTagStringInsideXmlTag =
      c == '?' && offset > 0 && editor.getDocument().getCharsSequence().charAt(offset - 1) == '<' && insideXmlTag(file, offset);

    if (redundantCharAfterOpenTag(editor, c, file)) {
      return Result.STOP;
    }

    // charTyped itself inserts '>' after "$this-" and after "=" in array values, so a '>' typed
    // right after such an ARROW or opHASH_ARRAY token is dropped instead of doubled.
    if (c == '>' && offset > 0) {
      PsiElement element = file.findElementAt(offset - 1);
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.ARROW)) {
        return Result.STOP;
      }
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.opHASH_ARRAY) &&
          PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.HASH_ARRAY_ELEMENT)) {
        return Result.STOP;
      }
    }

    if (c == ')') {
      final PsiElement element = file.findElementAt(offset);
      if (element != null) {
        // Overtypes the closing parenthesis of a cast: in "(int|)" the cast token ends one past
        // the caret, so the caret moves past ')' instead of inserting another.
        if (PhpTokenTypes.CAST_OPERATORS.contains(element.getNode().getElementType())
            && element.getTextRange().getEndOffset() - 1 == offset) {
          caretModel.moveToOffset(offset + 1);
          return Result.STOP;
        }
      }
    }

    return super.beforeCharTyped(c, project, editor, file, fileType);
  }

  /**
   * Swallows 'p' or 'h' typed right after a full "<?php" tag, for example one that charTyped has
   * just completed.
   */
  private static boolean redundantCharAfterOpenTag(@NotNull Editor editor, char c, @Nullable PsiFile file) {
    return (c == 'p' || c == 'h') && findFullPhpTagAtOffset(file, editor.getCaretModel().getOffset()) != null;
  }

  @Nullable
  public static PsiElement findFullPhpTagAtOffset(@Nullable PsiFile file, int offset) {
    if (offset <= 0 || file == null) {
      return null;
    }
    PsiElement openTagAt = file.findElementAt(offset - 1);
    return PhpPsiUtil.isOfType(openTagAt, PhpTokenTypes.PHP_OPENING_TAG) && openTagAt.getTextLength() == "<?php".length() ? openTagAt : null;
  }

  /**
   * Turns off immediate painting for exactly the characters beforeCharTyped will drop, so the
   * editor does not briefly draw them.
   */
  @Override
  public boolean isImmediatePaintingEnabled(@NotNull Editor editor, char c, @NotNull DataContext context) {
    return !redundantCharAfterOpenTag(editor, c, context.getData(CommonDataKeys.PSI_FILE));
  }

  @Override
  @NotNull
  public Result checkAutoPopup(final char charTyped,
                               @NotNull final Project project,
                               @NotNull final Editor editor,
                               @NotNull final PsiFile psiFile) {
    // Every path returns CONTINUE; the method only decides whether to open completion.
    if (!(psiFile instanceof PhpFile)) {
      return Result.CONTINUE;
    }

    if (charTyped == '$') {
      PhpCompletionUtil.showCompletion(editor);
    }
    else if (charTyped == '>') {
      final int offset = editor.getCaretModel().getOffset();
      final CharSequence text = editor.getDocument().getCharsSequence();

      // Completion opens when either of the two characters before the caret is '-', for example
      // "$a-" followed by '>'.
      if ((offset >= 1 && text.charAt(offset - 1) == '-') ||
          (offset >= 2 && text.charAt(offset - 2) == '-')) {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (charTyped == ':') {
      final int offset = editor.getCaretModel().getOffset();

      // Matches the second colon of "::".
      if (offset >= 1 && editor.getDocument().getCharsSequence().charAt(offset - 1) == ':') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (charTyped == ' ') {
      final int offset = editor.getCaretModel().getOffset();

      // Needs "new" directly before the caret plus one more character before it that cannot start
      // an identifier, so "$x = new " triggers but "renew " does not; offset > 3 keeps offset - 4
      // in range.
      if (offset > 3 &&
          "new".equals(editor.getDocument().getCharsSequence().subSequence(offset - 3, offset).toString()) &&
          !Character.isJavaIdentifierStart(editor.getDocument().getCharsSequence().charAt(offset - 4))
      ) {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (charTyped == '(') {
      return Result.CONTINUE;
    }
    return Result.CONTINUE;
  }

  @NotNull
  @Override
  public Result charTyped(char charTyped, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    int offset = editor.getCaretModel().getOffset();

    // Runs after insertion, so '?' is at offset - 1 and '<' at offset - 2. The document is
    // committed first so the PSI sees the new "<?" token; "php" is added only when that token is
    // exactly "<?", only with a single caret and only when the setting allows it.
    if (!myOpenTagStringInsideXmlTag && editor.getCaretModel().getCaretCount() == 1 && charTyped == '?' && offset > 1 &&
        '<' == editor.getDocument().getCharsSequence().charAt(offset - 2) &&
        PhpSmartKeysConfiguration.getInstance().isAutoInsertFullPhpOpenTag()) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final PsiElement prevElement = file.findElementAt(offset - 1);
      if (PhpPsiUtil.isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG) && prevElement.getText().equals("<?")) {
        EditorModificationUtil.insertStringAtCaret(editor, "php");
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      }
    }

    // The "<?" handling above also applies to non-PHP files; everything below needs a PhpFile.
    if (!(file instanceof PhpFile)) {
      return Result.CONTINUE;
    }

    switch (charTyped) {
      case '-':
        if (offset > 6 && "$this-".equals(editor.getDocument().getCharsSequence().subSequence(offset - 6, offset).toString())) {
          EditorModificationUtil.insertStringAtCaret(editor, ">");
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          PhpCompletionUtil.showCompletion(editor);
        }
      case ' ':
        if (offset > 4 && "/** ".equals(editor.getDocument().getCharsSequence().subSequence(offset - 4, offset).toString())) {
          PhpDocComment doc = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);

          if (doc != null && isCompleteDocComment(doc)) {
            return Result.STOP;
          }

          final PsiComment block = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiComment.class, false);
          if (block == null ||
              block.getTokenType() != PhpTokenTypes.C_STYLE_COMMENT) {
            EditorModificationUtil.insertStringAtCaret(editor, " */");
            editor.getCaretModel().moveCaretRelatively(-3, 0, false, false, false);
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          }
          offset = editor.getCaretModel().getOffset();
          doc = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
          PhpPsiElement next = doc != null ? doc.getNextPsiSibling() : null;
          final String varStr = "@var";
          // Asks PhpCodeUtil for @var text describing the element that follows the doc comment;
          // null means nothing is inserted.
          String varText = PhpCodeUtil.getVarDocComment(next, project, varStr);
          if (varText != null) {
            EditorModificationUtil.insertStringAtCaret(editor, varText);
            // offset is the caret before varText was inserted, so for a statement the caret lands
            // after "@var " at offset + 5; for a foreach whose text starts on a new line it lands
            // at offset + 8 instead.
            int shift = varStr.length() + 1;
            if (next instanceof ForeachStatement && varText.startsWith("\n")) {
              shift = 2 * 4;
            }
            if (next instanceof Statement) {
              editor.getCaretModel().moveToOffset(offset + shift);
            } else {
              EditorModificationUtil.insertStringAtCaret(editor, " ");
            }

            if (next instanceof ForeachStatement) {
              PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
              manager.commitDocument(editor.getDocument());
              // The document is committed first so next's text offset is current; only the span
              // from the caret to the foreach start is reformatted, and only when that span is
              // non-empty.
              if (offset < next.getTextOffset()) {
                CodeStyleManager.getInstance(project).reformatRange(file, offset, next.getTextOffset());
              }
            }
          }
        }
        break;

      case '{':
        return Result.DEFAULT;

      case '=':
        // prev is the nearest non-whitespace sibling before the typed '='. After commit, '>' is
        // added only when the '=' parsed as an assignment sitting in an array value, so "['a' ="
        // becomes "['a' =>".
        final PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(file.findElementAt(offset - 1), true);
        if (PhpPsiUtil.isOfType(prev, PhpElementTypes.ARRAY_VALUE)) {
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          final PsiElement typedEquals = file.findElementAt(offset - 1);
          final AssignmentExpression assignmentExpression = ObjectUtils.tryCast(typedEquals != null ? typedEquals.getParent() : null, AssignmentExpression.class);
          if (assignmentExpression != null &&
              PhpPsiUtil.isOfType(assignmentExpression.getParent(), PhpElementTypes.ARRAY_VALUE)) {
            EditorModificationUtil.insertStringAtCaret(editor, ">");
          }
        }
        break;

      case ';':
        autoIndentBreak(project, editor, file, offset);
        return Result.CONTINUE;

      case ':':
        // Commits so that a ':' ending "case x" or "default" is parsed as part of that CASE or
        // CASE_DEFAULT element before its line is re-indented.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        PsiElement el = file.findElementAt(offset - 1);
        if (el != null) {
          el = el.getParent();
          IElementType type = PsiUtilCore.getElementType(el);
          if (el != null && (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, el.getTextOffset());
          }
        }
        return Result.CONTINUE;

      case '@':
        // A '@' typed inside a doc comment may have the spacing before it collapsed.
        if (isInDocComment(project, editor, file, offset)) {
          stripExtraSpaces(editor, offset);
        }
        return Result.CONTINUE;
    }


    return Result.CONTINUE;
  }

  /**
   * Looks up the element at offset in the file's HTML tree, not its PHP tree, and reports whether
   * any XmlTag encloses it.
   */
  private static boolean insideXmlTag(@NotNull PsiFile file, int offset) {
    PsiElement elementAt = file.getViewProvider().findElementAt(offset, HTMLLanguage.INSTANCE);
    return elementAt != null && PsiTreeUtil.getParentOfType(elementAt, XmlTag.class) != null;
  }

  /**
   * Re-indents a just-typed "break;" only when the style setting does not indent break relative to
   * case; the break may sit directly in a CASE or inside a GroupStatement under one.
   */
  private static void autoIndentBreak(@NotNull final Project project, @NotNull Editor editor, @NotNull PsiFile file, final int offset) {
    // handle case where 'break;' is auto-indented.
    if (!CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE).INDENT_BREAK_FROM_CASE) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      PsiElement el = file.findElementAt(offset - 1);
      if (el != null) {
        el = el.getParent();
        if (PhpPsiUtil.isOfType(el, PhpElementTypes.BREAK)) {
          PsiElement caseEl = el.getParent();
          if (caseEl instanceof GroupStatement) {
            caseEl = caseEl.getParent();
          }

          if (PhpPsiUtil.isOfType(caseEl, PhpElementTypes.CASE)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, el.getTextOffset());
          }
        }
      }
    }
  }

  /**
   * Checks if doc comment will be correct after inserting of '/ **'.
   *
   * @param docComment PhpDocComment PsiElement
   * @return boolean correctness of comment structure
   */
  private static boolean isCompleteDocComment(PhpDocComment docComment) {
    // Returns false on an error element or ignored doc text, and true on reaching the comment end.
    // Running out of children counts as incomplete.
    PsiElement child = docComment.getFirstChild();
    while (child != null) {
      ASTNode node = child.getNode();
      // A child without an AST node also counts as incomplete.
      if (node == null) {
        return false;
      }
      IElementType elementType = node.getElementType();
      if (child instanceof PsiErrorElement || elementType == PhpDocTokenTypes.DOC_IGNORED) {
        return false;
      }
      if (elementType == PhpDocTokenTypes.DOC_COMMENT_END) {
        return true;
      }
      child = child.getNextSibling();
    }
    return false;
  }

  /**
   * Drops the line's last character, the '@' just typed, then if only "*" and spaces remain,
   * rewrites the line as its text through the '*' plus " @": "   *     @" becomes "   * @".
   */
  private static void stripExtraSpaces(Editor editor, int atOffset) {
    Document document = editor.getDocument();
    int line = document.getLineNumber(atOffset), lineStart = document.getLineStartOffset(line),
      lineEnd = document.getLineEndOffset(line);
    String fullLine = document.getText(new TextRange(lineStart, lineEnd));
    fullLine = fullLine.substring(0, fullLine.length() - 1);
    if ("*".equals(fullLine.trim())) {
      int starPos = fullLine.indexOf('*');
      fullLine = fullLine.substring(0, starPos + 1) + " @";
      document.replaceString(lineStart, lineEnd, fullLine);
    }
  }

  /**
   * Commits so the just-typed '@' is in the PSI, then reports whether the element at the caret has
   * a PhpDocComment as its direct parent; no element at the caret gives false.
   */
  private static boolean isInDocComment(Project project, Editor editor, PsiFile file, int offset) {
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    PsiElement el = file.findElementAt(offset);
    if (el != null) {
      PsiElement parent = el.getParent();
      return parent instanceof PhpDocComment;
    }
    return false;
  }
}
