/*
 * Declares a field that a member reference uses but its class lacks, plus static helpers that
 * other fixes use to build, insert and edit such fields. perform walks from the flagged name to
 * its member reference, resolves the class and refuses classes outside the project's content with
 * an error command. Otherwise it runs doFix inside a PSI update on a writable copy of the class,
 * and doFix delegates the insertion to the declare-field intention. The other helpers form a
 * chain: createField builds a detached field, addFieldToClass inserts it, and createFieldTemplate,
 * createTemplate or runTemplate let the user retype its modifier in an editor.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateBuilder;
import com.intellij.codeInsight.template.TemplateBuilderFactory;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.intentions.PhpDeclareFieldIntention;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddFieldDeclarationQuickFix extends ModCommandQuickFix {
  /**
   * The fix keeps no state, so one shared object serves every caller.
   */
  public static final PhpAddFieldDeclarationQuickFix INSTANCE = new PhpAddFieldDeclarationQuickFix();
  /**
   * The fix works the same on the fly and in a batch run; inspections name it by the mode they
   * run in.
   */
  public static final PhpAddFieldDeclarationQuickFix INSTANCE_ON_THE_FLY = INSTANCE;
  public static final PhpAddFieldDeclarationQuickFix INSTANCE_BATCH = INSTANCE;

  /**
   * Protected so subclasses can override doFix; other code uses INSTANCE.
   */
  protected PhpAddFieldDeclarationQuickFix() {
  }

  @Deprecated(forRemoval = true)
  public static @Nullable PsiElement createField(@NotNull Project project,
                                                 @NotNull PhpClass klass,
                                                 @NotNull String fieldName,
                                                 @Nullable PhpType type,
                                                 boolean staticRef,
                                                 PhpModifier.Access access) {
    // fixing a class which comes from library cannot be done at all
    if (!IntentionPreviewUtils.isPreviewElement(klass) &&
        !ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      // Preview copies skip this check, so a preview never opens a dialog; a real class outside
      // the project gets an error dialog and no field.
      Messages.showErrorDialog(project,
                               PhpBundle.message("the.original.class.0.does.not.belong.to.the.project.and.cannot.be.modified", klass.getName()),
                               PhpBundle.message("quick.fix.error"));

      return null;
    }

    // staticRef picks the state, so access PUBLIC with staticRef true gives a public static field;
    // the field is always non-abstract.
    PhpModifier modifier = PhpModifier.instance(
      access,
      PhpModifier.Abstractness.IMPLEMENTED,
      staticRef ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC
    );

    // The field comes back detached from any class; addFieldToClass is what inserts it.
    return PhpPsiElementFactory.createClassField(project, modifier, false, fieldName, null,
                                                 PhpRefactoringUtil.createFieldTypeDeclaration(project, type, klass));
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("php.add.field.declaration.quick.fix.text");
  }
  
  @Override
  public @NotNull String getFamilyName() {
    // The fix text takes no arguments, so the same string serves as the family name for batch
    // grouping.
    return getName();
  }

  @Override
  public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement fieldNameElement = descriptor.getPsiElement();
    // For a usage such as $this->count the flagged element is the name count, and its reference is
    // the whole $this->count expression; without one there is nothing to declare.
    MemberReference reference = PhpPsiUtil.getParentOfClass(fieldNameElement, false, MemberReference.class);
    if (reference == null) return ModCommand.nop();
    PhpClass klass = PhpQuickFixBase.resolveClass(reference, true);
    if (klass == null) {
      return ModCommand.nop();
    }
    // fixing a class which comes from library cannot be done at all
    if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      // The check runs before any edit, so a library class yields an error message instead of a
      // modification.
      return ModCommand.error(PhpBundle.message("the.original.class.0.does.not.belong.to.the.project.and.cannot.be.modified", klass.getName()));
    }
    // psiUpdate passes a writable copy of the class and an updater; the changes made to that copy
    // become the returned command.
    return ModCommand.psiUpdate(klass, (c, u) -> doFix(u, c, reference, fieldNameElement));
  }

  /**
   * Hook for subclasses; the default takes the field name from the text of the flagged name
   * element.
   */
  protected void doFix(@NotNull ModPsiUpdater updater,
                       @NotNull PhpClass klass,
                       @NotNull MemberReference reference,
                       @NotNull PsiElement fieldNameElement) {
    PhpDeclareFieldIntention.insertFieldFromUsage(klass.getProject(), klass, reference, fieldNameElement.getText(), false);
  }

  /**
   * Opens the element's file in a focused editor and replaces the element's text with a live
   * template; it returns without doing anything when there is no file, virtual file or editor.
   */
  public static void runTemplate(@NotNull PsiElement element,
                                 @NotNull Template template,
                                 @Nullable TemplateEditingListener listener) {
    Project project = element.getProject();
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null) return;
    VirtualFile vFile = psiFile.getVirtualFile();
    if (vFile == null) return;
    Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, vFile), true);
    if (editor == null) return;
    // The range is read before the deletion, since the element's offsets are not meaningful once
    // its text is gone.
    TextRange range = element.getTextRange();
    // Deleting, moving the caret and starting the template share one write action, so the template
    // begins exactly where the element stood.
    WriteAction.run(() -> {
      editor.getDocument().deleteString(range.getStartOffset(), range.getEndOffset());
      editor.getCaretModel().moveToOffset(range.getStartOffset());
      TemplateManager.getInstance(project).startTemplate(editor, template, listener);
    });
  }

  /**
   * Inserts a field made by createField into the class, with its doc comment before it when there
   * is one, and returns the inserted field; null when there is no field.
   */
  public static @Nullable PsiElement addFieldToClass(@NotNull PhpClass klass, @Nullable PsiElement field, @Nullable PhpDocComment docComment) {
    if (field == null) return null;
    return PhpCodeEditUtil.insertClassMemberWithPhpDoc(klass, field, docComment);
  }

  /**
   * A template of the inserted field's text in which its modifier is the one variable, prefilled
   * with the modifier it has, so the user can retype the visibility.
   */
  public static @NotNull Template createFieldTemplate(@NotNull PsiElement newField) {
    TemplateBuilderImpl builder = new TemplateBuilderImpl(newField);
    // The first PSI child is taken as the modifier; any other element gives a template with no
    // variables, which reproduces the field's text unchanged.
    PsiElement modifier = newField instanceof PhpPsiElement ? ((PhpPsiElement)newField).getFirstPsiChild() : null;
    if (modifier != null) {
      builder.replaceElement(modifier, modifier.getText());
    }
    return builder.buildTemplate();
  }

  public static void createTemplate(@NotNull Project project, PsiElement newField) {
    if (newField != null) {
      // Pending formatting is applied first and the element re-found, so the template's offsets
      // match the document.
      newField = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(newField);
      TemplateBuilder builder = TemplateBuilderFactory.getInstance().createTemplateBuilder(newField);
      // Unlike createFieldTemplate this casts directly, so newField must be a PhpPsiElement.
      PsiElement modifier = ((PhpPsiElement)newField).getFirstPsiChild();
      if (modifier != null) {
        builder.replaceElement(modifier, modifier.getText());
        // The template runs in whichever editor is selected, and with no selected editor nothing
        // happens.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

        if (editor == null) {
          return;
        }

        WriteAction.run(() -> builder.run(editor, false));
      }
    }
  }

  /**
   * Declares a field without a type or doc comment: fieldName "count" with staticRef false parses
   * from "class c { public $count;}", and staticRef true gives "static $count"; a leading "$" is
   * added only when missing.
   */
  protected static void addFieldToClass(Project project, PhpClass phpClass, String fieldName, boolean staticRef) {
    if(!ModuleUtilCore.projectContainsFile(project, phpClass.getContainingFile().getVirtualFile(), false)) {
        Messages.showErrorDialog(
                project,
                "The original class " + phpClass.getName() + " does not belong to the project\nand can not be modified.",
                "Quick Fix Error"
        );
        return;
    }

    Field field = PhpPsiElementFactory.createFromText(phpClass.getProject(), Field.class, "class c { " +
            (staticRef ? "static " : "public ") + (fieldName.startsWith("$") ? fieldName : "$" + fieldName) + ";}");
    if (field != null) {
      // The field's parent from the dummy class is inserted instead of the bare field, and the
      // file with the inserted member is then opened.
      PsiElement inserted = PhpCodeEditUtil.insertClassMember(phpClass, field.getParent());
      PhpCodeUtil.openRelatedFile(project, inserted);
    }
  }
}
