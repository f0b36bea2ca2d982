package com.jetbrains.php.lang.editor;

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
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicPhpTypedHandler extends TypedHandlerDelegate {
  /**
   * Set on every beforeCharTyped call and read by the following charTyped call. When true, the
   * "<?" to "<?php" expansion is skipped.
   */
  private boolean myOpenTagStringInsideXmlTag;
  @NlsSafe private static final String VAR_TAG = "@var";
  /**
   * HTML void elements. isSingleHtmlTag lowercases the name before the lookup, so "<BR>" and
   * "<br>" both get no closing tag.
   */
  private static final Set<String> EMPTY_TAGS_MAP = Set.of(
    "area", "base", "basefont", "br", "col", "embed", "frame", "hr",
    "meta", "img", "input", "isindex", "link", "param", "source", "track", "wbr"
  );
  /**
   * Stops the upward search at the nearest namespace or at the file. That element is the scope
   * handed to getTypePresentation when printing a field type.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION =
    element -> element instanceof PhpFile || element instanceof PhpNamespace;

  @Override
  public @NotNull Result beforeCharTyped(final char c, @NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file,
                                         @NotNull final FileType fileType) {

    final CaretModel caretModel = editor.getCaretModel();
    final int offset = caretModel.getOffset();
    // Recorded before any early return, so the flag always belongs to the current keystroke.
    myOpenTagStringInsideXmlTag = isOpenTagStringInsideXmlTag(c, editor, file, offset);

    // Inside a full PHP open tag, a typed 'p' or 'h' is dropped. This pairs with charTyped
    // inserting "php" after "<?".
    if (redundantCharAfterOpenTag(editor, c, file)) {
      return Result.STOP;
    }

    // A '>' typed right after an existing "->" token, or after the "=>" of a hash array element,
    // is dropped. Either arrow may already have been completed by charTyped.
    if (c == '>' && offset > 0) {
      PsiElement md = file.findElementAt(offset - 1);
      if (BasicPhpPsiUtil.isOfType(md, PhpTokenTypes.ARROW)) {
        return Result.STOP;
      }

      if (BasicPhpPsiUtil.isOfType(md, PhpTokenTypes.opHASH_ARRAY) && BasicPhpPsiUtil.isOfType(md.getParent(), PhpElementTypes.HASH_ARRAY_ELEMENT)) {
        return Result.STOP;
      }
    }

    if (c == ')') {
      final PsiElement e = file.findElementAt(offset);
      // Typing ')' while the caret sits on the closing parenthesis of a cast steps over it.
      // Example: "(int)" spans offsets 10 to 15 and the caret is at 14; 15 - 1 == 14, so the caret
      // moves to 15 and nothing is inserted.
      if (e != null && PhpTokenTypes.CAST_OPERATORS.contains(e.getNode().getElementType()) && e.getTextRange().getEndOffset() - 1 == offset) {
        caretModel.moveToOffset(offset + 1);
        return Result.STOP;
      }
    }

    if (c == ';') {
      // The default hook does nothing; in either case processing continues to the superclass.
      tryToMoveSemicolon(file, editor);
    }

    return super.beforeCharTyped(c, project, editor, file, fileType);
  }

  protected boolean isOpenTagStringInsideXmlTag(char c, @NotNull Editor editor, @NotNull PsiFile file, int offset) {
    // Default false, so charTyped never skips the "<?" expansion unless a subclass says otherwise.
    return false;
  }

  protected void tryToMoveSemicolon(PsiFile file, Editor editor) {
  }

  protected boolean isAutoInsertFullPhpOpenTag() {
    return true;
  }

  protected boolean isInsertClosingHtmlTagInPhpDoc() {
    return true;
  }

  protected boolean isSingleHtmlTag(@NotNull String tagName) {
    return EMPTY_TAGS_MAP.contains(StringUtil.toLowerCase(tagName));
  }

  protected void showCompletion(Editor editor) {
  }

  /**
   * provide a string presentation of the type
   */
  public @NotNull String getTypePresentation(@NotNull Project project, @NotNull PhpType phpType, @Nullable PhpPsiElement scope, PhpTypeDeclaration typeDeclaration) {
    return phpType.toString();
  }

  protected Result tryToAddOneLineDocComment(Editor editor, int offset, PsiFile file, Project project) {
    if (offset > 4 && "/** ".equals(editor.getDocument().getCharsSequence().subSequence(offset - 4, offset).toString())) {
      // determine if user is typing type inside complete doc comment
      PhpDocComment alreadyExistingDocComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);
      // A well-formed doc comment around the caret means the user is typing inside an existing
      // comment, so nothing is added.
      if (alreadyExistingDocComment != null && isCompleteDocComment(alreadyExistingDocComment)) return Result.STOP;

      PsiComment alreadyExistingCommentComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PsiComment.class, false);
      if (alreadyExistingCommentComment == null || alreadyExistingCommentComment.getTokenType() != PhpTokenTypes.C_STYLE_COMMENT) {
        EditorModificationUtilEx.insertStringAtCaret(editor, " */");
        editor.getCaretModel().moveCaretRelatively(-3, 0, false, false, false);
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      }

      // Caret and comment are looked up again because the insertion changed both the document and
      // the tree.
      offset = editor.getCaretModel().getOffset();
      alreadyExistingDocComment = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpDocComment.class, false);

      // The element after the doc comment is what the @var tag describes.
      final PhpPsiElement phpPsiElement = alreadyExistingDocComment != null ? alreadyExistingDocComment.getNextPsiSibling() : null;
      final String varDocComment = getVarDocComment(phpPsiElement, project, VAR_TAG);
      if (varDocComment != null) {
        EditorModificationUtilEx.insertStringAtCaret(editor, varDocComment);

        // Example: "@var  $x" inserted at offset 100 puts the caret at 105, between "@var " and "
        // $x", where the type goes. The multi-variable foreach form starts with "\n* ", so "\n*
        // @var " is 8 characters.
        int additionalOffset = VAR_TAG.length() + 1;
        if (phpPsiElement instanceof ForeachStatement && varDocComment.startsWith("\n")) {
          additionalOffset = 8;
        }
        if (phpPsiElement instanceof Statement) {
          editor.getCaretModel().moveToOffset(offset + additionalOffset);
        }
        else {
          // For fields the type is already filled in, so the caret stays at the end and a space
          // follows it.
          EditorModificationUtilEx.insertStringAtCaret(editor, " ");
        }
        if (phpPsiElement instanceof ForeachStatement) {
          PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
          psiDocumentManager.commitDocument(editor.getDocument());
          // The document is committed first so the statement's offset is current. Then the lines
          // from the caret to the foreach are reformatted, which indents the inserted "* @var"
          // lines.
          if (offset < phpPsiElement.getTextOffset()) {
            CodeStyleManager.getInstance(project).reformatRange(file, offset, phpPsiElement.getTextOffset());
          }
        }
      }
    }

    return Result.CONTINUE;
  }

  public @Nullable String getVarDocComment(PsiElement phpPsiElement, Project project, final @NotNull String typeTag) {
    if (phpPsiElement == null || phpPsiElement.getNode() == null) return null;

    StringBuilder commentBuf = new StringBuilder();
    commentBuf.append(typeTag);

    if (BasicPhpPsiUtil.isOfType(phpPsiElement, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS)) {
      // Only the first Field child of the list is described.
      final Field field = (Field)PsiTreeUtil.getChildOfType(phpPsiElement, Field.class);
      if (field == null) return null;

      PhpType type = globalPreserving$This(field.getType(), field);
      PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
      PhpPsiElement scopeForUseOperator = (PhpPsiElement)BasicPhpPsiUtil.getParentByCondition(field, false, USE_OPERATOR_SCOPES_CONDITION);
      String fieldType = getTypePresentation(project, type, scopeForUseOperator, typeDeclaration);
      // An empty presentation leaves just the bare tag.
      if (!fieldType.isEmpty()) {
        commentBuf.append(' ').append(fieldType);
      }
    }
    else {
      Statement expr;
      if (phpPsiElement instanceof GroupStatement) {
        // For a group statement, only its first child statement is examined.
        expr = (Statement)PsiTreeUtil.getChildOfType(phpPsiElement, Statement.class);
        if (expr == null) return null;
      }
      else if (phpPsiElement instanceof Statement) {
        expr = (Statement)phpPsiElement;
      }
      else {
        return null;
      }

      if (expr instanceof ForeachStatement) {
        List<PsiElement> declarations =
          BasicPhpPsiUtil.getChildren(expr, (element) -> element instanceof Variable && ((Variable)element).isDeclaration());
        // A foreach with no declared variables returns the bare tag.
        if (!declarations.isEmpty()) {
          if (declarations.size() == 1) {
            PsiElement variable = declarations.get(0);
            PsiReference ref;
            if (variable == null || (ref = variable.getReference()) == null) {
              return null;
            }
            commentBuf.append("  ").append(ref.getCanonicalText());
          }
          else {
            boolean isFirst = true;
            // With several variables, "\n* " is prefixed once so the first tag starts a new doc
            // line. Each later variable adds "\n* " and another tag. Any variable without a
            // reference makes the whole result null.
            commentBuf.insert(0, "\n* ");
            for (PsiElement variable : declarations) {
              if (!isFirst) {
                commentBuf.append("\n* ");
                commentBuf.append(typeTag);
              }
              PsiReference ref;
              if (variable != null && (ref = variable.getReference()) != null) {
                commentBuf.append("  ").append(ref.getCanonicalText());
                isFirst = false;
              }
              else {
                return null;
              }
            }
          }
        }
      }
      else {
        final PsiElement firstPsiChild = expr.getFirstPsiChild();
        // Other statements qualify only when their first child is an assignment. The text of the
        // assigned variable's reference is appended.
        if (firstPsiChild == null || !BasicPhpPsiUtil.isOfType(firstPsiChild, PhpElementTypes.ASSIGNMENT_EXPRESSION)) {
          return null;
        }

        PsiElement variable = ((AssignmentExpression)firstPsiChild).getVariable();
        PsiReference ref;
        if (variable == null || (ref = variable.getReference()) == null) {
          return null;
        }
        commentBuf.append("  ").append(ref.getCanonicalText());
      }
    }

    return commentBuf.toString();
  }

  private static boolean redundantCharAfterOpenTag(@NotNull Editor editor, char c, @Nullable PsiFile file) {
    // Only 'p' and 'h' count, the letters of "php" that may already be present.
    if (c == 'p' || c == 'h') {
      return BasicPhpPsiUtil.findFullPhpTagAtOffset(file, editor.getCaretModel().getOffset()) != null;
    }

    return false;
  }

  @Override
  public boolean isImmediatePaintingEnabled(@NotNull Editor editor, char c, @NotNull DataContext context) {
    // Turns off immediate painting for exactly the characters beforeCharTyped would drop, so a
    // dropped letter is never drawn.
    return !redundantCharAfterOpenTag(editor, c, CommonDataKeys.PSI_FILE.getData(context));
  }

  @Override
  public @NotNull Result charTyped(final char c, @NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    int offset = editor.getCaretModel().getOffset();

    if (!myOpenTagStringInsideXmlTag) {
      CaretModel caretModel = editor.getCaretModel();

      // Single caret only. The typed '?' is at offset - 1 and '<' must be at offset - 2. After the
      // commit, the token must be exactly "<?", so an already complete tag is left alone.
      if (caretModel.getCaretCount() == 1 && c == '?') {
        if (offset > 1 && '<' == editor.getDocument().getCharsSequence().charAt(offset - 2) && isAutoInsertFullPhpOpenTag()) {
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          PsiElement prevElement = file.findElementAt(offset - 1);
          if (BasicPhpPsiUtil.isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG) && prevElement.getText().equals("<?")) {
            EditorModificationUtilEx.insertStringAtCaret(editor, "php");
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          }
        }
      }
    }

    // Only the open-tag expansion above runs in non-PHP files; everything below needs a PhpFile.
    if (!(file instanceof PhpFile)) return Result.CONTINUE;

    switch (c) {
      case ' ':
        return tryToAddOneLineDocComment(editor, offset, file, project);
      case '@':
        // In a doc comment, '@' first tidies the line and then falls through to the closing-tag
        // check. That check changes nothing unless the previous token is a doc HTML tag.
        if (isInDocComment(project, editor, file, offset)) {
          stripExtraSpaces(editor, offset);
        }
        // FALL THROUGH
      case '>':
        insertClosingHtmlTagInPhpDoc(project, editor, file);
        return Result.CONTINUE;
      case '{':
        // DEFAULT hands the brace on to the other handlers.
        return Result.DEFAULT;
      case '=':
        // When the token before "=" is an array value, the document is committed. If "=" then
        // parses as an assignment directly inside an array value, ">" is added to form "=>".
        PsiElement possibleArrayValue = BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace(file.findElementAt(offset - 1), true);

        if (BasicPhpPsiUtil.isOfType(possibleArrayValue, PhpElementTypes.ARRAY_VALUE)) {
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          PsiElement typedEquals = file.findElementAt(offset - 1);

          if (typedEquals != null && BasicPhpPsiUtil.isOfType(typedEquals.getParent(), PhpElementTypes.ASSIGNMENT_EXPRESSION) &&
            BasicPhpPsiUtil.isOfType(typedEquals.getParent().getParent(), PhpElementTypes.ARRAY_VALUE)) {
            EditorModificationUtilEx.insertStringAtCaret(editor, ">");
          }
        }
        break;
      case '-':
        // Needs more than six characters before the caret. ">" completes "$this->", and completion
        // is then requested through the hook.
        if (offset > 6 && "$this-".equals(editor.getDocument().getCharsSequence().subSequence(offset - 6, offset).toString())) {
          EditorModificationUtilEx.insertStringAtCaret(editor, ">");
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          showCompletion(editor);
        }
        break;
      case ':':
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        PsiElement currElement = file.findElementAt(offset);

        if (currElement != null) {
          currElement = currElement.getParent();

          final IElementType parentType = PsiUtilCore.getElementType(currElement);
          // A ':' ending a case or default label re-indents the label's line.
          if (currElement != null && (parentType == PhpElementTypes.CASE || parentType == PhpElementTypes.CASE_DEFAULT)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }

        return Result.CONTINUE;
      case ';':
        autoIndentBreak(project, editor, file, offset);
        return Result.CONTINUE;
    }
    return Result.CONTINUE;
  }


  /**
   * After '>' (or '@'), looks at the doc HTML tag just before the caret. If it is an opening tag,
   * "</name>" is written through the document rather than at the caret. Example: typing "<b>"
   * inserts "</b>". Nothing is inserted if the next sibling with the same tag name is already a
   * closing tag, or if the tag is a void element.
   */
  private void insertClosingHtmlTagInPhpDoc(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    if (!isInsertClosingHtmlTagInPhpDoc()) {
      return;
    }

    final PsiDocumentManager psiDocManager = PsiDocumentManager.getInstance(project);
    final Document document = editor.getDocument();

    psiDocManager.commitDocument(document);
    final int offset = editor.getCaretModel().getOffset();
    // A caret at the very end of the document gets no closing tag.
    if (document.getText().length() <= offset) {
      return;
    }

    final PsiElement element = file.findElementAt(offset - 1);

    if (!BasicPhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_HTML_TAG) || isClosingHtmlTag(element)) return;

    final String tagName = getTagName(element);

    if (tagName == null) return;

    final PsiElement nextHtmlTagWithSameName = BasicPhpPsiUtil.getNextSiblingByCondition(element, sibling -> tagName.equals(getTagName(sibling)));
    if (!isClosingHtmlTag(nextHtmlTagWithSameName) && !isSingleHtmlTag(tagName)) {
      final String closingTag = "</" + tagName + ">";
      document.insertString(offset, closingTag);
    }
  }

  private static @Nullable String getTagName(@NotNull PsiElement tag) {
    if (!BasicPhpPsiUtil.isOfType(tag, PhpDocTokenTypes.DOC_HTML_TAG)) return null;

    // Takes the text before the first '>', then what follows "</" or "<". Example: "</b>" gives
    // "b". Returns null when there is no '>'.
    final String prefix = StringUtil.substringBefore(tag.getText(), ">");
    if (prefix == null) return null;

    return isClosingHtmlTag(tag) ? StringUtil.substringAfter(prefix, "</") : StringUtil.substringAfter(prefix, "<");
  }

  private static boolean isClosingHtmlTag(final @Nullable PsiElement element) {
    return BasicPhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_HTML_TAG) && element.getText().startsWith("</");
  }

  private static void autoIndentBreak(@NotNull final Project project,
                                      @NotNull final Editor editor,
                                      @NotNull final PsiFile file,
                                      final int offset) {
    // Only applies when break is not indented relative to case. A ';' that completes a break
    // directly in a case, or in a brace group inside a case, re-indents the break's line.
    final boolean indentBreak = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE).INDENT_BREAK_FROM_CASE;

    if (!indentBreak) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      PsiElement currElement = file.findElementAt(offset - 1);

      if (currElement != null) {
        currElement = currElement.getParent();

        if (BasicPhpPsiUtil.isOfType(currElement, PhpElementTypes.BREAK)) {
          PsiElement parent = currElement.getParent();

          if (parent instanceof GroupStatement) {
            parent = parent.getParent();
          }
          if (BasicPhpPsiUtil.isOfType(parent, PhpElementTypes.CASE)) {
            CodeStyleManager.getInstance(project).adjustLineIndent(file, currElement.getTextOffset());
          }
        }
      }
    }
  }

  /**
   * The '@' was just typed, so the last character of the line is dropped before the check. If what
   * remains is only whitespace and one '*', the line is rewritten as everything up to the star
   * plus " @". Example: "   *     @" becomes "   * @".
   */
  private static void stripExtraSpaces(final Editor editor, final int atOffset) {
    final Document document = editor.getDocument();
    final int line = document.getLineNumber(atOffset);
    final int lineStart = document.getLineStartOffset(line);
    final int lineEnd = document.getLineEndOffset(line);
    final String original = document.getText(new TextRange(lineStart, lineEnd));
    String replacement = original.substring(0, original.length() - 1);

    if ("*".equals(replacement.trim())) {
      final int starPos = replacement.indexOf('*');
      replacement = replacement.substring(0, starPos + 1) + " @";
      document.replaceString(lineStart, lineEnd, replacement);
    }
  }

  private static boolean isInDocComment(final Project project, final Editor editor, final PsiFile file, final int offset) {
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

    PsiElement currElement = file.findElementAt(offset);

    if (currElement != null) {
      final PsiElement parent = currElement.getParent();
      // Only true when the element at the caret is a direct child of the doc comment.
      return parent instanceof PhpDocComment;
    }

    return false;
  }

  /**
   * Walks the comment's children in order. Returns false at an error element, an ignored token or
   * a child without a node. Returns true at the closing token, and also when the children run out
   * without any of these.
   */
  protected static boolean isCompleteDocComment(final PsiElement docComment) {
    PsiElement child = docComment.getFirstChild();
    //noinspection ForLoopReplaceableByForEach
    for (; child != null; child = child.getNextSibling()) {
      final ASTNode childNode = child.getNode();
      if (childNode == null) return false;
      final IElementType elementType = childNode.getElementType();
      if (child instanceof PsiErrorElement || elementType == PhpDocTokenTypes.DOC_IGNORED) return false;
      if (elementType == PhpDocTokenTypes.DOC_COMMENT_END) return true;
    }
    return true;
  }

  public static @NotNull PhpType globalPreserving$This(final @NotNull PhpType type, final @NotNull PsiElement context) {
    // Builds a new type from each type string of the input, mapped one by one.
    final PhpType global = new PhpType();
    for (String typeName : type.getTypes()) {
      global.add(getGlobalPreservingPolymorphicType(typeName, context));
    }
    return global;
  }

  private static @Nullable String getGlobalPreservingPolymorphicType(String type, final @NotNull PsiElement context) {
    // Only in a Method context: a self-signed type becomes "self", and a polymorphic one becomes
    // "static" in static methods and "$this" otherwise. Every other string is returned unchanged.
    if (context instanceof Method) {
      if (PhpTypeSignatureKey.SELF_CLASS.isSigned(type)) {
        return "self";
      }
      if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(type)) {
        return ((Method)context).isStatic() ? "static" : "$this";
      }
    }
    return type;
  }
}
