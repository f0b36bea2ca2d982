/*
 * Adds a property declaration to a PHP class, starting from a member reference. applyFix takes the
 * default visibility from the refactoring settings, finds the enclosing member reference and
 * whether it is static, and passes the resolved class to addFieldToClass. addFieldToClass parses a
 * throwaway class text to get a real Field, inserts it inside a write action and opens the target
 * file. createTemplate then starts a live template on the inserted element in the selected editor;
 * the method quick fix in this package also calls it after inserting a method.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.template.TemplateBuilder;
import com.intellij.codeInsight.template.TemplateBuilderFactory;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddFieldDeclarationQuickFix extends PhpQuickFixBase {
  /**
   * One shared instance; the protected constructor still allows subclasses, while callers use this
   * one.
   */
  public static final PhpAddFieldDeclarationQuickFix INSTANCE = new PhpAddFieldDeclarationQuickFix();

  protected PhpAddFieldDeclarationQuickFix() {
  }

  @NotNull
  @Override
  public String getName() {
    return "Add field";
  }

  @NotNull
  public String getFamilyName() {
    return getName();
  }

  /**
   * Reads the visibility held by the extract-field refactoring settings; when it is null, applyFix
   * does nothing at all.
   */
  public static @Nullable PhpModifier.Access getSettings() {
    return PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY;
  }

  /**
   * The fix runs outside a write action because addFieldToClass may show an error dialog and asks
   * for write access to the file itself, taking the write action only around the insertion.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpModifier.Access visibility = getSettings();
    if (visibility != null) {
      PsiElement fieldNameElement = descriptor.getPsiElement();
      // Passing false lets the element itself count when it already is the member reference, not
      // only its ancestors.
      MemberReference field = PsiTreeUtil.getParentOfType(fieldNameElement, MemberReference.class, false);
      if (field == null) return;
      boolean isStatic = field.getReferenceType().isStatic();
      PhpClass phpClass = resolveClass(field, true);
      if (phpClass != null) {
        // The name is the raw text of the problem element; addFieldToClass adds the leading $ when
        // it is absent.
        String fieldName = fieldNameElement.getText();
        PsiElement newField = addFieldToClass(project, phpClass, fieldName, visibility, isStatic);
        createTemplate(project, newField);
      }
    }
  }

  public static @Nullable PsiElement addFieldToClass(@NotNull Project project,
                                                     @NotNull PhpClass phpClass,
                                                     @NotNull String fieldName,
                                                     @NotNull PhpModifier.Access visibility,
                                                     boolean isStatic) {
    // A class whose file lies outside the project content is refused with a dialog and a null
    // result; the false flag leaves library files out of the check.
    if (!ModuleUtilCore.projectContainsFile(project, phpClass.getContainingFile().getVirtualFile(), false)) {
      Messages.showErrorDialog(project, "The original class " + phpClass.getName() + " does not belong to the project\n" + "and can not be modified.", "Quick Fix Error");
      return null;
    }

    // A throwaway class is parsed so the factory yields a real Field; for a static field named
    // count this builds class c { <visibility> static $count;}, with the visibility's toString in
    // place.
    @NonNls StringBuilder stringBuf = new StringBuilder();
    stringBuf.append("class c { ");
    stringBuf.append(visibility.toString());
    stringBuf.append(" ");
    if (isStatic) {
      stringBuf.append("static ");
    }
    if (!fieldName.startsWith("$")) {
      stringBuf.append("$");
    }
    stringBuf.append(fieldName);
    stringBuf.append(";}");
    Field classDummy = PhpPsiElementFactory.createFromText(phpClass.getProject(), Field.class, stringBuf.toString());

    Ref<PsiElement> newFieldRef = new Ref<>();
    // Nothing is inserted, and null is returned, when parsing gives no Field or the file can't be
    // made writable; the dummy Field's parent, not the Field itself, is what gets inserted into
    // the class.
    if (classDummy != null && FileModificationService.getInstance().prepareFileForWrite(phpClass.getContainingFile())) {
      newFieldRef.set(WriteAction.compute(() -> {
        return PhpCodeEditUtil.insertClassMember(phpClass, classDummy.getParent());
      }));
      PsiElement newField = newFieldRef.get();
      // The file holding the new member is opened only when insertion returned an element that is
      // still valid.
      if (newField != null && newField.isValid()) {
        PhpCodeUtil.openRelatedFile(project, newField);
      }
    }

    return newFieldRef.get();
  }


  /**
   * Creates new template with single placeholder for newly inserted field declaration.
   *
   * @param project  target project
   * @param newField newly inserted field declaration
   */
  public static void createTemplate(@NotNull Project project, PsiElement newField) {
    if (newField != null) {
      // Finishes pending PSI postprocessing on the new element and carries on with the element
      // this returns, so the builder works on the final tree.
      newField = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(newField);
      TemplateBuilder builder = TemplateBuilderFactory.getInstance().createTemplateBuilder(newField);
      // The cast requires a PhpPsiElement; the placeholder covers the first PSI child and starts
      // out with its current text, and with no such child no template starts.
      PsiElement modifier = ((PhpPsiElement)newField).getFirstPsiChild();
      if (modifier != null) {
        builder.replaceElement(modifier, modifier.getText());
        // Without a selected text editor the template is dropped, and the inserted member stays as
        // it is.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

        if (editor == null) {
          return;
        }

        // Running the template edits the document, hence the write action.
        WriteAction.run(() -> builder.run(editor, false));
      }
    }
  }
}
