/*
 * Generate action that, inside a PHPUnit test class at the caret, inserts a new test method built
 * from the "PHPUnit Test Method" file template. The method is inserted as a live template in which
 * every ${CAPITALIZED_NAME} occurrence is one shared editable variable. invoke first inserts and
 * then deletes a placeholder method so that the caret lands where the class puts new members, and
 * only then calls insertTestMethod. When the template finishes, adjustEditor selects the generated
 * body statements or, for an empty body, opens an indented blank line.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUniGenerateTestMethodAction extends CodeInsightAction implements CodeInsightActionHandler {

  /**
   * Marker searched for literally in the expanded template text. Each occurrence becomes the
   * editable "name" variable.
   */
  private static final String METHOD_NAME_VARIABLE = "${CAPITALIZED_NAME}";

  @NotNull
  @Override
  protected CodeInsightActionHandler getHandler() {
    return this;
  }

  /**
   * The action is available only when a class at the caret passes PhpUnitUtil.isTestClass. invoke
   * relies on this and asserts the class is non-null.
   */
  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    return findTestClass(editor, file) != null;
  }

  @Nullable
  private static PhpClass findTestClass(@NotNull Editor editor, @NotNull PsiFile file) {
    final PhpClass aClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    return aClass != null && PhpUnitUtil.isTestClass(aClass) ? aClass : null;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    PhpClass testClass = findTestClass(editor, file);
    assert testClass != null;
    // The dummy method is inserted only to reuse insertClassMember's placement logic. Only its
    // start offset is kept afterwards.
    PsiElement dummyMethod = PhpCodeEditUtil.insertClassMember(testClass, PhpPsiElementFactory.createMethod(project, "public function testFoo(){}"));
    // Pending PSI-driven document changes must be flushed and the document unblocked before its
    // text is edited directly by replaceString.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
    TextRange range = dummyMethod.getTextRange();
    // Deletes the dummy text and leaves the caret at its former start, where the template will
    // expand.
    editor.getDocument().replaceString(range.getStartOffset(), range.getEndOffset(), "");
    editor.getCaretModel().moveToOffset(range.getStartOffset());

    insertTestMethod(project, editor, PhpUnitTestDescriptor.getTargetClassName(testClass));
  }

  public static void insertTestMethod(@NotNull Project project, @NotNull Editor editor, @Nullable String targetClassName) {
    // The template is expanded with TESTED_NAME set to the tested class name and NAME left empty.
    String methodText = PhpCodeUtil.getCodeTemplate("PHPUnit Test Method", dummyProperties(targetClassName), project);

    // The template is assembled piecewise: the text before each marker, then the name variable,
    // then the tail after the last marker, added below.
    final Template template = TemplateManager.getInstance(project).createTemplate("", "");
    // Gets the offset just past the last marker, or 0 when there is none, so the tail added below
    // is the whole text.
    int from = fillVariablesSegments(methodText, template);
    //noinspection deprecation
    template.addTextSegment(methodText.substring(from));
    template.setToIndent(true);
    template.setToReformat(true);
    template.setToShortenLongNames(true);
    // The listener runs adjustEditor when the template finishes, including when it is broken off.
    TemplateManager.getInstance(project).startTemplate(editor, template, adjustEditorListener(project, editor));
  }

  /**
   * Trace for "a${CAPITALIZED_NAME}b${CAPITALIZED_NAME}c" with a marker length of 19. At index 1
   * it adds "a", defines "name" with default "Name", and sets from to 20. At index 21 it adds "b",
   * adds a variable segment, and sets from to 40. No marker is left, so it returns 40 and the
   * caller adds "c".
   */
  private static int fillVariablesSegments(@NotNull String methodText, @NotNull Template methodTemplate) {
    int from = 0;
    while (true) {
      int index = methodText.indexOf(METHOD_NAME_VARIABLE, from);
      if (index < 0) {
        return from;
      }
      //noinspection deprecation
      methodTemplate.addTextSegment(methodText.substring(from, index));
      // After the first pass from is at least the marker length, so only the first occurrence
      // reaches this branch.
      if (from == 0) {
        //the first occurrence defines the variable, later ones reuse it
        //noinspection deprecation
        methodTemplate.addVariable("name", new ConstantNode("Name"), true);
      }
      else {
        //noinspection deprecation
        methodTemplate.addVariableSegment("name");
      }
      from = index + METHOD_NAME_VARIABLE.length();
    }
  }

  @NotNull
  private static Properties dummyProperties(@Nullable String targetClassName) {
    final Properties properties = new Properties();
    properties.setProperty("TESTED_NAME", StringUtil.notNullize(targetClassName));
    properties.setProperty("NAME", "");
    return properties;
  }

  private static TemplateEditingListener adjustEditorListener(@NotNull Project project, @NotNull Editor editor) {
    return new TemplateEditingAdapter() {
      @Override
      public void templateFinished(Template template, boolean brokenOff) {
        adjustEditor(project, editor);
      }
    };
  }

  /**
   * Runs in a write action because it commits the document and then edits text. The commit makes
   * the PSI reflect the text the template inserted before the method is looked up.
   */
  public static void adjustEditor(@NotNull Project project, @NotNull Editor editor) {
    ApplicationManager.getApplication().runWriteAction(() -> {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
      if (file == null) {
        return;
      }
      final CaretModel caretModel = editor.getCaretModel();
      // Looks one character left of the caret so that a caret just after the method's closing
      // brace still resolves to that method. A null method gives a null body, which returns below.
      final Method method = PsiTreeUtil.findElementOfClassAtOffset(file, caretModel.getOffset() - 1, Method.class, false);
      final GroupStatement methodBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class);
      if (methodBody == null) {
        return;
      }

      final List<PsiElement> statements = collectStatements(methodBody);
      // Empty body: the caret moves one character past the opening brace, and the line indent is
      // inserted there. A newline is then added without moving the caret, leaving it on an
      // indented line of its own.
      if (statements.isEmpty()) {
        final PsiElement openBrace = PhpPsiUtil.getChildOfType(methodBody, PhpTokenTypes.chLBRACE);
        if (openBrace == null) {
          return;
        }
        final int offset = openBrace.getTextRange().getEndOffset();
        caretModel.moveToOffset(offset + 1);
        EditorModificationUtil.insertStringAtCaret(editor, StringUtil.notNullize(CodeStyleManager.getInstance(project).getLineIndent(file, offset)));
        EditorModificationUtil.insertStringAtCaret(editor, "\n", false, false);
      }
      else {
        // The span from the first statement's start to the last statement's end is selected, with
        // the caret at its start, so typing replaces the generated body.
        int startOffset = statements.get(0).getTextRange().getStartOffset();
        int endOffset = statements.get(statements.size() - 1).getTextRange().getEndOffset();
        caretModel.moveToOffset(startOffset);
        editor.getSelectionModel().setSelection(startOffset, endOffset);
      }
    });
  }

  @NotNull
  private static List<PsiElement> collectStatements(@NotNull GroupStatement bodyStatement) {
    List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement s = bodyStatement.getFirstChild(); s != null; s = PhpPsiUtil.getNextSiblingIgnoreWhitespace(s, true)) {
      if (!PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
        result.add(s);
      }
    }
    return result;
  }
}
