/*
 * Supplies PHP editor typing behaviour to the shared base handler: settings from the smart-keys
 * configuration, HTML and PhpDoc helpers, completion triggers, and moving the caret past the
 * closing parentheses of a function call. checkAutoPopup gets typed characters in PHP files, and
 * backslashes in PHP regexp files, and opens completion after tokens such as "$", "->", "::" and
 * "new ". It can also schedule a delayed popup whose condition checks the version_compare operator
 * argument against the file when the popup fires. Some checks read characters before the caret
 * straight from the document; others walk the PSI tree.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.xml.util.HtmlUtil;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpParserDefinition;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.editor.BasicPhpTypedHandler;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTypedHandler extends BasicPhpTypedHandler {
  @Override
  protected boolean isOpenTagStringInsideXmlTag(char c, @NotNull Editor editor, @NotNull PsiFile file, int offset) {
    // Matches the "<?" case: the typed '?' must follow '<' and the offset must lie within an HTML
    // tag; offset > 0 keeps charAt(offset - 1) in range.
    return c == '?'
           && offset > 0
           && (editor.getDocument().getCharsSequence().charAt(offset - 1) == '<')
           && insideXmlTag(file, offset);
  }

  @Override
  protected void tryToMoveSemicolon(PsiFile file, Editor editor) {
    // Caret movement happens only while the smart-keys option for auto-inserting a semicolon after
    // a function call is enabled.
    if (PhpSmartKeysConfiguration.getInstance().isAutoInsertSemicolonAfterFunctionCall()) {
      tryMoveCaretAfterFunctionCallRParen(file, editor);
    }
  }

  @Override
  protected boolean isAutoInsertArrow() {
    return PhpSmartKeysConfiguration.getInstance().isAutoInsertArrow();
  }

  @Override
  protected boolean isAutoInsertFullPhpOpenTag() {
    return PhpSmartKeysConfiguration.getInstance().isAutoInsertFullPhpOpenTag();
  }

  @Override
  protected boolean isInsertClosingHtmlTagInPhpDoc() {
    PhpSmartKeysConfiguration configuration = PhpSmartKeysConfiguration.getInstance();
    return configuration.isInsertClosingHtmlTagInPhpDoc();
  }

  @Override
  protected boolean isSingleHtmlTag(@NotNull String tagName) {
    return HtmlUtil.isSingleHtmlTag(tagName, false);
  }

  @Override
  protected void showCompletion(Editor editor) {
    PhpCompletionUtil.showCompletion(editor);
  }

  @Override
  protected boolean shouldInsertArrowForTypedObject(@NotNull Editor editor, @NotNull Project project, @NotNull PsiFile file, int offset) {
    // The variable is looked up two characters before the offset, so at least two characters must
    // precede it.
    if (file instanceof PhpFile && offset >= 2) {
      // Committing first makes the PSI match the text just typed before the variable and its type
      // are read.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      Variable variable = PsiTreeUtil.findElementOfClassAtOffset(file, offset - 2, Variable.class, false);
      if (variable == null) return false;
      // Unknown types are dropped, and the arrow is inserted only when the remaining type is
      // unambiguous and each of its members is object-like.
      PhpType type = variable.getType().filterUnknown();

      return !type.isAmbiguous() && ContainerUtil.all(type.getTypes(), PhpTypedHandler::isObjectLikeType);
    }

    return false;
  }

  /**
   * Strips type parameters, then accepts the object type (compared case-insensitively after FQN
   * conversion) or any type that is neither plural nor primitive.
   */
  private static boolean isObjectLikeType(final String type) {
    final String t = PhpType.removeParametrisedType(type);
    return "\\object".equalsIgnoreCase(PhpLangUtil.toFQN(t)) ||
           !PhpType.isPluralType(t) && !PhpType.isPrimitiveType(t);
  }

  @NotNull
  @Override
  public String getTypePresentation(@NotNull Project project,
                                    @NotNull PhpType phpType,
                                    @Nullable PhpPsiElement scope,
                                    PhpTypeDeclaration typeDeclaration) {
    return PhpDocUtil.getTypePresentation(project, phpType, scope, typeDeclaration);
  }

  /**
   * Scans highlighter tokens from the caret to the first whitespace token holding a line break.
   * Only ')' and whitespace may appear, and the end of the last ')' is recorded. For example, with
   * the caret before "))" and then a newline, the caret moves to the end of the second ')' if the
   * statement there ends in a parse error, such as a missing semicolon.
   */
  private static void tryMoveCaretAfterFunctionCallRParen(@NotNull PsiFile file, @NotNull Editor editor) {
    int caretOffset = editor.getCaretModel().getOffset();
    HighlighterIterator it = editor.getHighlighter().createIterator(caretOffset);
    int afterLastParenOffset = -1;
    for (; !it.atEnd() && !isAtLineEnd(it); it.advance()) {
      if (it.getTokenType() == PhpTokenTypes.chRPAREN) {
        afterLastParenOffset = it.getEnd();
      }
      else if (it.getTokenType() != PhpTokenTypes.WHITE_SPACE) {
        // Any other token, such as an argument or a semicolon, cancels the move.
        return;
      }
    }
    // A negative value means no ')' was found; the recorded end must also not lie before the
    // caret.
    if (afterLastParenOffset < 0 || afterLastParenOffset < caretOffset) return;
    PsiElement element = file.findElementAt(caretOffset);
    Statement statement = PhpPsiUtil.getParentOfClass(element, Statement.class);
    Function anonymousFunction;
    FunctionReference functionCall =
      PhpPsiUtil.getParentByCondition(element, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
    anonymousFunction = PhpPsiUtil.getParentByCondition(element, Function.INSTANCEOF, Statement.INSTANCEOF);
    // Requires a plain statement with a function-call ancestor found and no Function ancestor
    // found by the lookups that use Statement.INSTANCEOF as their second condition.
    if (PhpPsiUtil.isOfType(statement, PhpElementTypes.STATEMENT) && functionCall != null && anonymousFunction == null) {
      if (PsiTreeUtil.getDeepestLast(statement) instanceof PsiErrorElement) {
        int endOffset = statement.getTextRange().getEndOffset();
        // The statement end must coincide with the end of the last ')' or with the start of the
        // token where the scan stopped.
        if (endOffset == afterLastParenOffset || endOffset == it.getStart()) {
          editor.getCaretModel().moveToOffset(endOffset);
        }
      }
    }
  }

  /**
   * Only a whitespace token containing a line break ends the scan; any other token returns false.
   */
  private static boolean isAtLineEnd(@NotNull HighlighterIterator it) {
    if (it.getTokenType() == PhpTokenTypes.WHITE_SPACE) {
      CharSequence tokenText = it.getDocument().getImmutableCharSequence().subSequence(it.getStart(), it.getEnd());
      return CharArrayUtil.containLineBreaks(tokenText);
    }
    return false;
  }

  /**
   * True only when 'p' or 'h' is typed right after a full open tag that ends at the caret.
   */
  private static boolean redundantCharAfterOpenTag(@NotNull Editor editor, char c, @Nullable PsiFile file) {
    if (c != 'p' && c != 'h') {
      return false;
    }

    return findFullPhpTagAtOffset(file, editor.getCaretModel().getOffset()) != null;
  }

  @Nullable
  public static PsiElement findFullPhpTagAtOffset(@Nullable PsiFile file, int offset) {
    // A non-positive offset or a null file yields null; otherwise the leaf just before the offset
    // is checked.
    if (offset <= 0 || file == null) {
      return null;
    }

    PsiElement openTagAt = file.findElementAt(offset - 1);
    // a full open tag "<?php" is 5 characters long
    return PhpPsiUtil.isOfType(openTagAt, PhpTokenTypes.PHP_OPENING_TAG) && openTagAt.getTextLength() == 5 ? openTagAt : null;
  }

  @Override
  public boolean isImmediatePaintingEnabled(@NotNull Editor editor, char c, @NotNull DataContext context) {
    // Painting of the typed character right away is turned off for the redundant cases; the PSI
    // file from the context may be null, which findFullPhpTagAtOffset handles.
    return !redundantCharAfterOpenTag(editor, c, context.getData(CommonDataKeys.PSI_FILE));
  }

  @NotNull
  @Override
  public Result checkAutoPopup(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // Other files are skipped unless a backslash is typed in a PHP regexp file.
    if (!(psiFile instanceof PhpFile) &&
        (c != '\\' || psiFile.getFileElementType() != PhpRegexpParserDefinition.PHP_REGEXP_FILE_TYPE)) {
      return Result.CONTINUE;
    }
    if (c == '$' || c == '\\') {
      PhpCompletionUtil.showCompletion(editor);
    }
    else if (c == '>') {
      int offset = editor.getCaretModel().getOffset();
      CharSequence text = editor.getDocument().getCharsSequence();
      // Because && binds tighter than ||, each bound check guards its own charAt; '-' one or two
      // characters back triggers completion.
      if (offset >= 1 && text.charAt(offset - 1) == '-' || offset >= 2 && text.charAt(offset - 2) == '-') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (c == ':') {
      int offset = editor.getCaretModel().getOffset();
      // Completion opens on the second ':' of "::".
      if (offset >= 1 && editor.getDocument().getCharsSequence().charAt(offset - 1) == ':') {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (c == ' ') {
      int offset = editor.getCaretModel().getOffset();
      // The three characters before the caret must be "new" and the one before them must not start
      // an identifier, so "renew " does not trigger; offset > 3 keeps offset - 4 in range.
      if (offset > 3 && "new".equals(
        editor.getDocument().getCharsSequence().subSequence(offset - 3, offset).toString()) &&
          !Character.isJavaIdentifierStart(editor.getDocument().getCharsSequence().charAt(offset - 4))) {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    else if (c == '(') {
      // Returns at once, without the version-compare check below.
      return Result.CONTINUE;
    }
    else if (c == '.') {
      final PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
      // A '.' triggers completion only inside the parameter list of a function call in a pipe
      // expression.
      if (PhpCompletionContributor.isParameterListOfFunctionCallInPipeExpression(element)) {
        PhpCompletionUtil.showCompletion(editor);
      }
    }
    // DEFAULT is returned only when a version_compare popup was scheduled; otherwise CONTINUE.
    if (scheduleCompletionForVersionCompareOperatorStart(c, project, editor, psiFile)) {
      return Result.DEFAULT;
    }

    return Result.CONTINUE;
  }

  /**
   * Handles '!', '<', '>' or '=' typed right after a quote character whose leaf sits in a string
   * literal. The popup is scheduled with a condition that checks the exact call when it fires, and
   * true is returned whether or not that condition later holds.
   */
  private static boolean scheduleCompletionForVersionCompareOperatorStart(char c, Project project, Editor editor, PsiFile file) {
    if (c == '!' || c == '<' || c == '>' || c == '=') {
      int offset = editor.getCaretModel().getOffset();
      if (offset > 1) {
        final char openQuote = editor.getDocument().getCharsSequence().charAt(offset - 1);
        if (openQuote == '\"' || openQuote == '\'') {
          PsiElement leaf = file.findElementAt(offset - 1);
          PsiElement stringLiteral = leaf != null ? leaf.getParent() : null;
          if (stringLiteral instanceof StringLiteralExpression) {
            AutoPopupController.getInstance(project).scheduleAutoPopup(editor,
                                                                       (f) -> isOperatorArgumentOfVersionCompareCall(offset, f));
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True only for a string literal passed directly as the third argument (index 2) of a call whose
   * name matches version_compare, as in version_compare($a, $b, '<').
   */
  private static boolean isOperatorArgumentOfVersionCompareCall(int offset, PsiFile file) {
    PsiElement leaf = file.findElementAt(offset - 1);
    PsiElement stringLiteral = leaf != null ? leaf.getParent() : null;
    if (stringLiteral instanceof StringLiteralExpression && stringLiteral.getParent() instanceof ParameterList) {
      PsiElement functionCall = stringLiteral.getParent().getParent();
      if (functionCall instanceof FunctionReference &&
          PhpLangUtil.equalsFunctionNames(((FunctionReference)functionCall).getName(), "version_compare") &&
          ((FunctionReference)functionCall).getParameter(2) == stringLiteral) {
        return true;
      }
    }
    return false;
  }

  private static boolean insideXmlTag(@NotNull PsiFile file, int offset) {
    // Looks at the HTML layer of the view provider, so a PHP file still finds its surrounding XML
    // tag.
    final PsiElement element = file.getViewProvider().findElementAt(offset, HTMLLanguage.INSTANCE);
    return element != null && PhpPsiUtil.getParentOfClass(element, XmlTag.class) != null;
  }
}
