/*
 * Completes the name of a method that is being overridden or declared inside a class. It inserts
 * the parameter list of the chosen method, as generated by PhpCodeUtil, followed by a body, a
 * semicolon or nothing. The target class is the class at the caret or, failing that, a class right
 * after an enclosing doc comment. The inserted range is then reformatted, and use statements for
 * parameter type classes are added to the scope that holds the class. Nothing is inserted when the
 * method at the caret already has a body.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.generation.PhpDocCreationOption;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpOverriddenMethodInsertHandler
  implements InsertHandler<LookupElement> {
  /**
   * Shared stateless instance; the constructor stays protected so subclasses can still be created.
   */
  private static final PhpOverriddenMethodInsertHandler INSTANCE = new PhpOverriddenMethodInsertHandler();

  protected PhpOverriddenMethodInsertHandler() {
  }

  public static PhpOverriddenMethodInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    // Only lookup items that wrap a Method are handled; any other item leaves the document
    // untouched.
    if (lookupElement instanceof PhpLookupElement) {
      PhpNamedElement namedElement = ((PhpLookupElement)lookupElement).getNamedElement();

      if (namedElement instanceof Method) {
        Method method = (Method)namedElement;

        PsiFile file = context.getFile();
        Editor editor = context.getEditor();

        final int offset = editor.getCaretModel().getOffset();
        final PsiElement position = file.findElementAt(offset);

        // Looks for a PhpDocComment around the caret, passing GroupStatement as the other
        // condition to the search; a non-null result later selects the signature-only text form.
        final PhpDocComment phpDoc = PhpPsiUtil.getParentByCondition(position, true, PhpDocComment.INSTANCEOF, GroupStatement.INSTANCEOF);
        final PhpClass targetClass = getTargetClass(file, editor, phpDoc);

        if (targetClass != null) {
          PsiElement currentMethod = PhpPsiUtil.getParentByCondition(position, true, Method.INSTANCEOF, GroupStatement.INSTANCEOF);
          // If the method around the caret already has a body, inserting a second signature and
          // body would duplicate it, so the handler stops here.
          PsiElement groupStatement = PhpPsiUtil.getChildByCondition(currentMethod, GroupStatement.INSTANCEOF);
          if (groupStatement != null) {
            return;
          }

          // The generated text starts with its own "(", so the typed "(" is not added as well.
          if (context.getCompletionChar() == '(') {
            context.setAddCompletionChar(false);
          }

          String template = PhpCodeUtil.createOverridingMethodText(targetClass, method, PhpDocCreationOption.NONE);
          String text;

          if (phpDoc != null) {
            // Every branch keeps the text from the first "(" on. For a template "public function
            // foo($a) {...}", a doc comment context gives "($a)" and an interface gives "($a);".
            // Otherwise the whole remainder "($a) {...}" including the body is kept.
            text = template.substring(template.indexOf("("), template.indexOf("{")).trim();
          } else if (targetClass.isInterface()) {
            text = template.substring(template.indexOf("("), template.indexOf("{")).trim() + ";";
          } else {
            text = template.substring(template.indexOf("("), template.length());
          }

          // The marker starts empty at the caret and grows to the right, so after insertion it
          // spans exactly the inserted text. Reformatting then covers that text plus one following
          // character.
          RangeMarker rangeMarker = editor.getDocument().createRangeMarker(offset, offset);
          rangeMarker.setGreedyToRight(true);

          PhpInsertHandlerUtil.insertStringAtCaret(editor, text);

          Project project = context.getProject();
          CodeStyleManager.getInstance(project).reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);

          // Use statements are added only when a scope for them can be found around the target
          // class.
          PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
          if (scopeHolder != null) {
            PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();

            // Class names in parameter types are collected so their use statements can be added to
            // the scope that holds the target class.
            for (Parameter parameter : method.getParameters()) {
              resolver.processElement(parameter, false);
            }

            resolver.importReferences(scopeHolder, method);
          }
        }
      }
    }
  }

  @Nullable
  private static PhpClass getTargetClass(@NotNull PsiFile file,
                                         @NotNull Editor editor,
                                         @Nullable PhpDocComment phpDoc) {
    // Try to find class for both stuff: "new methods" and "overridden methods".
    PhpClass targetClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    // The caret lookup only falls back to the doc comment's next sibling when a doc comment exists
    // and the caret is not in a class.
    if ((targetClass == null) && (phpDoc != null)) {
      // May be this is "override" inserting and class is not yet created.
      PhpPsiElement sibling = phpDoc.getNextPsiSibling();
      if (sibling instanceof PhpClass) {
        targetClass = (PhpClass)sibling;
      }
    }

    return targetClass;
  }
}
