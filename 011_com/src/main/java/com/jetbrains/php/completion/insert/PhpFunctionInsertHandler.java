/*
 * Completes a PHP function reference in the editor by deciding whether to add parentheses, how to
 * space them, whether to end the call with a semicolon, and where to leave the caret. handleInsert
 * classifies the context from the PSI leaf just before the caret (plain statement, use list, doc
 * comment) and resolves the lookup item to a Function. It then either inserts "()" or "(...)" or
 * steps over parentheses already typed. Subclasses can turn off the parent's reference import and
 * the parenthesis insertion through the two overridable predicates.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.PhpSmartFunctionParametersLookupElement;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PipeExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionInsertHandler extends PhpReferenceInsertHandler {
  /**
   * The class has no instance fields, so one shared instance serves every insertion.
   */
  private static final PhpFunctionInsertHandler INSTANCE = new PhpFunctionInsertHandler();

  public static PhpFunctionInsertHandler getInstance() {
    return INSTANCE;
  }

  protected PhpFunctionInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    Editor editor = context.getEditor();

    /* do not lose ( character */
    if (context.getCompletionChar() == '(') {
      // The handler inserts its own parentheses or steps over an existing "(", so also adding the
      // typed character would leave one "(" too many.
      context.setAddCompletionChar(false);
    }

    if (lookupElement instanceof PhpLookupElement) {
      PsiFile file = context.getFile();

      // Offset minus one lands on the last character of the reference just completed, so the leaf
      // belongs to that reference.
      PsiElement referenceElem = file.findElementAt(editor.getCaretModel().getOffset() - 1);
      // check Statement condition to prevent adding semicolon to all functions
      boolean statement = getParentStatementClass(referenceElem) == StatementImpl.class;
      boolean isUse = PhpUseImpl.getUseList(referenceElem) != null;

      final PhpNamedElement namedElement = ((PhpLookupElement)lookupElement).getNamedElement();
      Function fun = getFunction(editor, namedElement);

      PhpType funType = fun != null ? fun.getType() : null;

      if (shouldProcessReferenceImport()) {
        super.handleInsert(context, lookupElement);
      }

      if (isUse) {
        // don't add parens in "use" statements
        return;
      }

      // True when no PhpDocComment is found before the nearest Statement, meaning the reference
      // sits in ordinary code rather than in a doc comment.
      boolean workInDocComment = PhpPsiUtil.getParentByCondition(referenceElem, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) == null;
      // The caret goes inside the parentheses only for a resolved function with at least one
      // parameter; a call to a zero-parameter function leaves it after "()".
      boolean moveInParenthesis = fun != null && workInDocComment && fun.getParameters().length > 0;

      // add parens if needed
      if (!PhpInsertHandlerUtil.isStringAtCaret(editor, "(")) {
        if (!shouldInsertParens(file, fun)) {
          return;
        }

        // add parens
        insertParenthesesCodeStyleAware(file, editor, referenceElem, fun);

        // Runs while the caret is still after ")", so any semicolon lands after the closing
        // parenthesis.
        possiblyInsertTrailingSemicolon(context, funType, workInDocComment, statement, moveInParenthesis);

        if (moveInParenthesis) {
          // One step back places the caret just before the last inserted character, the closing
          // parenthesis.
          PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, -1);
          showParameterInfo(editor);
          if (PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion()) {
            // Builds a live template from the function's parameters so each argument can be filled
            // in turn.
            final TemplateImpl template = PhpSmartFunctionParametersLookupElement.getTemplate(fun);
            TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), template);
          }
        }
      }
      else {
        if (PhpInsertHandlerUtil.isStringAtCaret(editor, "()")) {
          // "()" is already there: jump over both characters, as if they had been inserted.
          PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, 2);
          possiblyInsertTrailingSemicolon(context, funType, workInDocComment, statement, moveInParenthesis);
        }
        else {
          // Only "(" follows: step over it and offer parameter info for the arguments still to be
          // typed.
          PhpCompletionUtil.moveCaretRelativelyWithScroll(editor, 1);
          showParameterInfo(editor);
        }
      }

      // Reached only when parentheses were inserted or stepped over; the early returns for use
      // lists and for shouldInsertParens skip it.
      TabOutScopesTracker.getInstance().registerEmptyScopeAtCaret(editor);
    }
  }

  protected boolean shouldProcessReferenceImport() {
    return true;
  }

  private static void possiblyInsertTrailingSemicolon(@NotNull InsertionContext context,
                                                      @Nullable PhpType funType,
                                                      boolean workInDocComment,
                                                      boolean statement,
                                                      boolean moveInParenthesis) {
    // A semicolon is added only for functions typed never or void, called as a plain statement
    // outside doc comments; an unresolved function has a null type and never matches.
    if (workInDocComment && statement && (PhpType.NEVER.equals(funType) || PhpType.VOID.equals(funType))) {
      // The flag is false exactly when the caret is about to be moved inside the parentheses.
      PhpReturnKeywordInsertHandler.insertSemicolonAtCaret(context, !moveInParenthesis);
    }
  }

  private static Class getParentStatementClass(PsiElement referenceElem) {
    PsiElement p = referenceElem != null ? referenceElem.getParent() : null;
    // Starting from the leaf's parent, looks for an enclosing Statement, with an enclosing
    // PhpExpression as the stop condition.
    p = PhpPsiUtil.getParentByCondition(p, Statement.INSTANCEOF, PhpExpression.INSTANCEOF);
    return p != null ? p.getClass() : null;
  }

  private void insertParenthesesCodeStyleAware(@NotNull PsiFile file, @NotNull Editor editor, @Nullable PsiElement el, @Nullable Function fun) {
    boolean spaceBeforeParentheses = false;
    // Constructor insertion skips the code-style lookup, so no space is ever added before its
    // parentheses.
    if (!(this instanceof PhpClassConstructorInsertHandler)) {
      String funName = fun != null ? fun.getName() : "";
      String funFqn = fun != null ? fun.getNamespaceName() : "";
      boolean isGlobalFunction = PhpLangUtil.isFqn(funFqn) && PhpLangUtil.isGlobalNamespaceFQN(funFqn);
      // The array function is checked apart from the other special references so it can follow the
      // array initializer brace setting.
      boolean isArrayFunction = isGlobalFunction && PhpLangUtil.equalsFunctionNames("array", funName);

      if (!isArrayFunction && isGlobalFunction && SPECIAL_REFERENCES.contains(funName)) {
        spaceBeforeParentheses = false;
      }
      else {
        CommonCodeStyleSettings settings = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE);
        // For example, with the method-call spacing option on, completing foo inserts "foo ()";
        // for array, the array initializer option decides instead.
        spaceBeforeParentheses = isArrayFunction ?
                                 settings.SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE :
                                 settings.SPACE_BEFORE_METHOD_CALL_PARENTHESES;
      }
    }

    // The search stops at an enclosing Function; a pipe expression whose parent is a Function does
    // not count.
    boolean pipeExpression =
      PhpPsiUtil.getParentByCondition(el,
                                      e -> e instanceof PipeExpression && !(e.getParent() instanceof Function),
                                      Function.INSTANCEOF) != null;
    // Inside a pipe, "(...)" creates a first-class callable for the pipe to call, rather than
    // calling the function at once.
    String parens = pipeExpression ? "(...)" : "()";

    final String additionalString = spaceBeforeParentheses ? " " + parens : parens;
    PhpInsertHandlerUtil.insertStringAtCaret(editor, additionalString);
  }

  @Nullable
  protected Function getFunction(Editor editor, PhpNamedElement namedElement) {
    if (namedElement instanceof Function) {
      return (Function)namedElement;
    }
    else if (namedElement instanceof PhpUse && PhpUseImpl.isOfFunction(((PhpUse)namedElement))) {
      final PhpReference targetReference = ((PhpUse)namedElement).getTargetReference();
      if (targetReference != null) {
        PsiElement targetElement = targetReference.resolve();
        if (targetElement instanceof Function) {
          return (Function)targetElement;
        }
      }
    }

    return null;
  }

  protected boolean shouldInsertParens(@NotNull PsiFile file, @Nullable Function fun) {
    return true;
  }

  public static void showParameterInfo(Editor editor) {
    Project project = editor.getProject();
    // Parameter info is project-scoped, so the editor must belong to a project.
    assert project != null;
    AutoPopupController.getInstance(project).autoPopupParameterInfo(editor, null);
  }
}
