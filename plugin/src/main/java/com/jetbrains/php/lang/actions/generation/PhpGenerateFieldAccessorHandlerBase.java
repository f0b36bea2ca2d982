/*
 * Shared flow for actions that generate accessor methods for fields of the PHP class at the caret.
 * invoke gathers the class's non-constant fields that the subclass marks as selectable, sorted by
 * name. The user then picks among them, or every field is taken in headless mode. In one write
 * action the subclass's createAccessors runs for each chosen field and the document is committed.
 * During generation the PHP code style is set to keep no line breaks or blank lines, and it is
 * restored afterwards; subclasses provide createAccessors, the error message and usually
 * hasAccessors.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.ide.util.MemberChooser;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpGenerateFieldAccessorHandlerBase implements LanguageCodeInsightActionHandler {

  /**
   * Called inside the write action, once for each chosen field, with the field element taken from
   * its chooser node.
   */
  protected abstract void createAccessors(PsiElement field);

  /**
   * The base default reports no accessors, so every non-constant field is offered.
   */
  protected boolean hasAccessors(Field field) {
    return false;
  }

  // Which fields are offered: by default those without accessors yet.
  protected boolean isSelectable(PhpClass phpClass, Field field) {
    return !hasAccessors(field);
  }

  protected abstract String getErrorMessage();

  public boolean isValidFor(Editor editor, PsiFile file) {
    if (!(file instanceof PhpFile)) return false;
    // The action is enabled only in PHP files where a class can be found from the caret.
    return PhpGenerationUtil.getContextClass(editor, file) != null;
  }

  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile psiFile) {
    final PhpFile file = (PhpFile)psiFile;
    final ClassMember[] fieldsToShow = collectFields(editor, file);
    // Null means no class was found at the caret, so nothing is shown.
    if (fieldsToShow == null) {
      return;
    }
    // A class with nothing to offer gets an error hint, which is skipped when there is no UI.
    if (fieldsToShow.length == 0) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        HintManager.getInstance().showErrorHint(editor, getErrorMessage());
      }
      return;
    }
    // The fields are collected a second time for the chooser; a cancelled chooser (null) or an
    // empty selection stops before any setting is changed.
    final ClassMember[] members = chooseMembers(collectFields(editor, file), true, psiFile.getProject());
    if (members == null || members.length == 0) return;

    // generated code is formatted without keeping line breaks or blank lines; settings are restored afterwards
    final CommonCodeStyleSettings settings =
      CodeStyleSettingsManager.getInstance().getCurrentSettings().getCommonSettings(PhpLanguage.INSTANCE);
    final boolean currLineBreaks = settings.KEEP_LINE_BREAKS;
    final int currBlankLines = settings.KEEP_BLANK_LINES_IN_CODE;
    settings.KEEP_LINE_BREAKS = false;
    settings.KEEP_BLANK_LINES_IN_CODE = 0;

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        for (final ClassMember member : members) {
          if (member instanceof PhpNamedElementNode) {
            final PsiElement field = ((PhpNamedElementNode)member).getPsiElement();
            createAccessors(field);
          }
        }
        // Committing makes the PSI match the document after all the inserts.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      }
    });

    // The saved values are put back once the write action has finished.
    settings.KEEP_LINE_BREAKS = currLineBreaks;
    settings.KEEP_BLANK_LINES_IN_CODE = currBlankLines;
  }

  // Adds a created accessor (and its doc comment) to its class; null, when none could be made, adds nothing.
  protected static void insert(@Nullable PhpCodeUtil.AccessorMethodData accessor) {
    if (accessor != null) {
      PhpCodeEditUtil.insertClassMemberWithPhpDoc(accessor.getTargetClass(), accessor.getMethod(), accessor.getDocComment());
    }
  }

  public boolean startInWriteAction() {
    return false;
  }

  @Nullable
  protected ClassMember[] collectFields(Editor editor, PhpFile file) {
    PhpClass currElement = PhpGenerationUtil.getContextClass(editor, file);
    if (currElement == null) return null;

    // Keying by field name orders the offer alphabetically, so fields $zeta and $alpha appear as
    // alpha, zeta; a second field with the same name replaces the first.
    final TreeMap<String, PhpNamedElementNode> nodes = new TreeMap<String, PhpNamedElementNode>();
    Collection<Field> fields = currElement.getFields();

    for (final Field field : fields) {
      // Constants are never offered, whatever isSelectable says.
      if (!field.isConstant() && isSelectable(currElement, field)) {
        nodes.put(field.getName(), new PhpNamedElementNode(field));
      }
    }
    return nodes.values().toArray(new PhpNamedElementNode[nodes.size()]);
  }

  /**
   * The nodes in the order their elements stand in their files (files in the order they first
   * come), not in name order.
   */
  public static @NotNull Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(PhpNamedElementNode @NotNull [] nodes) {
    // Files are ranked by their first appearance. For example, nodes b (file A, offset 50), a
    // (file B, offset 10) and c (file A, offset 5) give files [A, B] and the order c, b, a.
    List<PsiFile> files = new java.util.ArrayList<>();
    for (PhpNamedElementNode node : nodes) {
      PsiFile file = node.getPsiElement().getContainingFile();
      if (!files.contains(file)) files.add(file);
    }
    List<PhpNamedElementNode> result = new java.util.ArrayList<>(List.of(nodes));
    result.sort(java.util.Comparator.<PhpNamedElementNode>comparingInt(n -> files.indexOf(n.getPsiElement().getContainingFile()))
                  .thenComparingInt(n -> n.getPsiElement().getTextOffset()));
    return result;
  }

  @Nullable
  protected static ClassMember[] chooseMembers(ClassMember[] classMembers, boolean allowEmptySelection, Project project) {
    // In headless mode every offered member is returned as if all had been selected.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      return classMembers;
    }
    MemberChooser<ClassMember> chooser = new MemberChooser<ClassMember>(classMembers, allowEmptySelection, true, project);
    chooser.setTitle("Choose Fields");
    chooser.setCopyJavadocVisible(false);
    chooser.show();
    final List<ClassMember> list = chooser.getSelectedElements();
    // A null list from the chooser becomes null, which invoke treats like an empty selection.
    return list == null ? null : list.toArray(new ClassMember[list.size()]);
  }
}
