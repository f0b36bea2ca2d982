/*
 * Completes function references and decides how parentheses are written after the name. Subclasses
 * change the behaviour through getFunction, which maps the lookup element to a function, and
 * shouldInsertParens. Inside a use list, no parentheses are added. If "(" already follows the
 * caret, the caret steps over it. Otherwise "()" is inserted with spacing taken from code style.
 * When the function has parameters, the caret is placed inside the parentheses, parameter info is
 * shown, and optionally a parameter template is started.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.PhpSmartFunctionParametersLookupElement;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionInsertHandler extends PhpReferenceInsertHandler {
  private static final PhpFunctionInsertHandler INSTANCE = new PhpFunctionInsertHandler();

  public static PhpFunctionInsertHandler getInstance() {
    return INSTANCE;
  }

  protected PhpFunctionInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement item) {
    final Editor editor = context.getEditor();
    final char completionChar = context.getCompletionChar();
    // A typed '(' is dropped because this handler inserts or steps over the parentheses itself.
    if (completionChar == '(') {
      context.setAddCompletionChar(false);
    }
    // Items that are not PhpLookupElement get no handling at all, not even the base reference
    // insertion.
    if (!(item instanceof PhpLookupElement)) {
      return;
    }
    final PsiElement currentElement = context.getFile().findElementAt(context.getStartOffset());
    final boolean notInUse = PhpUseImpl.getUseList(currentElement) == null;

    final PhpNamedElement namedElement = ((PhpLookupElement)item).getNamedElement();
    // Methods skip the base reference handling; every other element goes through it first.
    if (!(namedElement instanceof Method)) {
      super.handleInsert(context, item);
    }

    // Inside a use list, only the base handling applies and no parentheses are added.
    if (!notInUse) {
      return;
    }

    final Function function = getFunction(editor, namedElement);
    if (!PhpInsertHandlerUtil.isStringAtCaret(editor, "(")) {
      if (!shouldInsertParens(context.getProject(), function)) {
        return;
      }
      // Caret placement, parameter info and the template apply only when the function is resolved
      // and the element is not inside a doc comment. The search for a doc comment stops at the
      // nearest enclosing statement. In the other cases, plain "()" is inserted and the caret
      // stays after it.
      if (function != null &&
          PhpPsiUtil.getParentByCondition(currentElement, true, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) == null) {
        insertParenthesesCodeStyleAware(editor, function);

        final Parameter[] parameters = function.getParameters();
        if (parameters.length > 0) {
          // Moves the caret back over ')', turning "foo()|" into "foo(|)". This works for " ()" as
          // well, since ')' is always the last inserted character.
          editor.getCaretModel().moveCaretRelatively(-1, 0, false, false, true);

          showParameterInfo(editor);

          if (PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion()) {
            TemplateImpl template = PhpSmartFunctionParametersLookupElement.getTemplate(function);

            TemplateManager manager = TemplateManager.getInstance(context.getProject());
            manager.startTemplate(context.getEditor(), template);
          }
        }
      }
      else {
        insertParenthesesCodeStyleAware(editor, function);
      }
    }
    else if (PhpInsertHandlerUtil.isStringAtCaret(editor, "()")) {
      // With "()" already present, the caret jumps past both characters, and no parameter info is
      // shown.
      editor.getCaretModel().moveCaretRelatively(2, 0, false, false, true);
    }
    else {
      // '(' is already at the caret: step over it and show parameter info
      editor.getCaretModel().moveCaretRelatively(1, 0, false, false, true);
      showParameterInfo(editor);
    }
  }

  /**
   * Constructor handlers never get a space before the parentheses. For any other function, a name
   * listed in SPECIAL_REFERENCES in the global namespace also gets no space. Global "array" uses
   * SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE, and every other name uses
   * SPACE_BEFORE_METHOD_CALL_PARENTHESES.
   */
  private void insertParenthesesCodeStyleAware(@NotNull Editor editor, @Nullable Function function) {
    boolean insertSpace = false;
    if (!(this instanceof PhpClassConstructorInsertHandler)) {
      final String functionName = (function != null) ? function.getName() : ""; // not-constructor
      final String namespaceName = (function != null) ? function.getNamespaceName() : "";
      final boolean isGlobalFQN = PhpLangUtil.isFqn(namespaceName) && PhpLangUtil.isGlobalNamespaceFQN(namespaceName);
      final boolean isArray = isGlobalFQN && PhpLangUtil.equalsFunctionNames("array", functionName);
      if (isArray || !isGlobalFQN || !SPECIAL_REFERENCES.contains(functionName)) {
        final Project project = editor.getProject();
        final CommonCodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE);
        insertSpace = isArray ? settings.SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE : settings.SPACE_BEFORE_METHOD_CALL_PARENTHESES;
      }
    }

    // insertStringAtCaret also commits the document, so the parameter lookup that follows sees the
    // parentheses.
    PhpInsertHandlerUtil.insertStringAtCaret(editor, insertSpace ? " ()" : "()");
  }

  /**
   * Returns the element itself when it is a function. A use of a function is resolved to its
   * target. Anything else gives null.
   */
  @Nullable
  protected Function getFunction(final Editor editor, PhpNamedElement element) {
    if (element instanceof Function) {
      return (Function)element;
    }

    if (element instanceof PhpUse && PhpUseImpl.isOfFunction((PhpUse)element)) {
      PhpReference reference = ((PhpUse)element).getTargetReference();
      if (reference != null) {
        PsiElement function = reference.resolve();
        if (function instanceof Function) {
          return (Function)function;
        }
      }
    }

    return null;
  }

  /**
   * The base handler always inserts parentheses; the constructor handler overrides this with a
   * code style rule.
   */
  protected boolean shouldInsertParens(@NotNull Project project, @Nullable Function function) {
    return true;
  }

  public static void showParameterInfo(Editor editor) {
    Project project = editor.getProject();
    // The method needs an editor that belongs to a project, because the popup controller is looked
    // up per project.
    assert project != null;
    AutoPopupController.getInstance(project).autoPopupParameterInfo(editor, null);
  }

}
