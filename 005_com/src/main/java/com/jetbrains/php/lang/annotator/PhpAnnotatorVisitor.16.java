package com.jetbrains.php.lang.annotator;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpUnusedFieldDefaultValueInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Removes the `= value` part from an enum case.
   */
  private static class PhpDeleteCaseInitExpressionQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpDeleteCaseInitExpressionQuickFix(PhpEnumCase aCase) {
      super(aCase);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PhpExpression expression = ((PhpEnumCase)startElement).getExpression();
      PsiElement opAsgn = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(expression, true);
      // Only an `=` directly before the expression is removed together with it. A case without an
      // initializer is left unchanged.
      if (expression != null && PhpPsiUtil.isOfType(opAsgn, PhpTokenTypes.opASGN)) {
        startElement.deleteChildRange(opAsgn, expression);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.delete.initializer");
    }
  }

  /**
   * Adds `: type` after an enum's name, creating the colon if needed.
   */
  public static class PhpAddEnumBackedTypeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final PhpType myBackedType;

    private PhpAddEnumBackedTypeQuickFix(PhpClass phpClass, PhpType backedType) {
      super(phpClass);
      myBackedType = backedType;
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      insertBackedType(project, (PhpClass)startElement, myBackedType);
    }

    public static void insertBackedType(Project project, PhpClass clazz, PhpType type) {
      PsiElement nameIdentifier = clazz.getNameIdentifier();
      if (nameIdentifier == null) return;

      // An existing colon after the name is reused, and one is added only when absent. Repeated
      // calls therefore never produce two colons.
      PsiElement opColon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);
      if (!PhpPsiUtil.isOfType(opColon, PhpTokenTypes.opCOLON)) {
        opColon = clazz.addAfter(PhpPsiElementFactory.createColon(project), nameIdentifier);
      }

      PsiElement backedType = PhpPsiUtil.getNextSiblingIgnoreWhitespace(opColon, true);
      // If a type already follows the colon, it is kept and nothing is inserted.
      if (backedType instanceof PhpTypeDeclaration) return;
      // A type declaration node is obtained by parsing a minimal enum declaration that carries the
      // requested type.
      PhpTypeDeclaration backedTypeToInsert = PhpPsiElementFactory.createPhpPsiFromText(project, PhpTypeDeclaration.class,
                                                                                "<?php enum a : " + type.toString() + " {}");

      opColon.getParent().addAfter(backedTypeToInsert, opColon);
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.to.containing.enum", myBackedType.toString());
    }
  }

  /**
   * Removes the `: type` part from an enum declaration.
   */
  private static class PhpDeleteEnumBackedTypeQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpDeleteEnumBackedTypeQuickFix(PhpClass clazz) {
      super(clazz);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getChildByCondition(startElement,
                                                                          PhpTypeDeclaration.class::isInstance);
      // The colon and the type declaration are deleted as one range. Nothing changes unless a
      // colon precedes the type.
      PsiElement opColon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(typeDeclaration, true);
      if (typeDeclaration != null && PhpPsiUtil.isOfType(opColon, PhpTokenTypes.opCOLON)) {
        startElement.deleteChildRange(opColon, typeDeclaration);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.backed.type.from.containing.enum");
    }
  }

  /**
   * Turns extra names listed in one enum case into separate cases, keeping each one's initializer.
   */
  private static class PhpSplitIdentifiersToEnumCasesQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpSplitIdentifiersToEnumCasesQuickFix(PhpEnumCase enumCase) {
      super(enumCase);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement enumCase,
                       @NotNull PsiElement endElement) {
      PhpClass containingClass = ((PhpEnumCase)enumCase).getContainingClass();
      if (containingClass == null) return;

      // Copied into a mutable set so names added during this split also block later repeats within
      // the same case.
      Collection<String> alreadyTakenEnumCases = new HashSet<>(ContainerUtil.map2Set(containingClass.getEnumCases(),
                                                                                     PhpNamedElement::getName));
      List<PsiElement> identifiersToDelete = new ArrayList<>();
      Collection<PhpEnumCase> enumCasesNamesToInsert = new ArrayList<>();

      processRedundantEnumCaseNameIdentifiers((PhpEnumCase)enumCase, identifier -> {
        identifiersToDelete.add(identifier);
        // Set.add returns false for a name the enum already has. Such an identifier is still
        // deleted, but no case is created for it, so duplicate names are never inserted.
        if (alreadyTakenEnumCases.add(identifier.getText())) {
          PsiElement defaultValue = getNextDefaultValue(identifier);
          PhpEnumCase enumCaseToInsert = PhpPsiElementFactory
            .createEnumCase(project, identifier.getText(), defaultValue != null ? defaultValue.getText() : null);
          enumCasesNamesToInsert.add(enumCaseToInsert);
        }
      });

      // The new cases are built from text read before any tree change. Inserting them as siblings
      // after the case leaves its children intact, so the redundant identifiers collected above
      // can still be deleted afterwards.
      insertNewCases(enumCase, containingClass, enumCasesNamesToInsert);
      deleteRedundantIdentifiers(enumCase, identifiersToDelete);
    }

    @Nullable
    private static PsiElement getNextDefaultValue(PsiElement identifier) {
      PsiElement asgn = PhpPsiUtil.getNextSiblingIgnoreWhitespace(identifier, true);
      // A value is taken only when `=` is followed by an expression. Otherwise the new case gets
      // no initializer.
      return PhpPsiUtil.isOfType(asgn, PhpTokenTypes.opASGN)
             ? ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(asgn, true), PhpExpression.class)
             : null;
    }

    private static void deleteRedundantIdentifiers(@NotNull PsiElement enumCase, List<PsiElement> identifiersToDelete) {
      if (identifiersToDelete.isEmpty()) return;

      PsiElement first = ContainerUtil.getFirstItem(identifiersToDelete);
      PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(first, true);
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA)) {
        first = prev;
      }

      // The range stops before the case's last child, so that child survives. It starts at the
      // comma before the first redundant identifier, so e.g. `case A, B, C;` becomes `case A;`.
      PsiElement last = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(enumCase.getLastChild(), true);
      enumCase.deleteChildRange(first, last);
    }

    private static void insertNewCases(@NotNull PsiElement enumCase, PhpClass containingClass, Collection<PhpEnumCase> enumCasesToInsert) {
      PsiElement anchor = enumCase;
      for (PhpEnumCase caseToInsert : enumCasesToInsert) {
        // Each inserted case becomes the next anchor, which keeps the new cases in their source
        // order.
        anchor = containingClass.addAfter(caseToInsert, anchor);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.multiple.enum.cases");
    }
  }

  /**
   * Moves a field's default value into an assignment in the constructor, creating the constructor
   * when there is none.
   */
  private static class PhpInitializePropertyInConstructorQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpInitializePropertyInConstructorQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement defaultValue,
                       @NotNull PsiElement endElement) {
      // The fix requires the element to sit inside a field that belongs to a class.
      Field field = PhpPsiUtil.getParentOfClass(defaultValue, Field.class);
      assert field != null;
      PhpClass clazz = field.getContainingClass();
      assert clazz != null;

      Method constructor = PhpIntroduceFieldHandler.getOrCreateConstructor(clazz);

      // The default value's source text is copied verbatim into the constructor assignment.
      Statement initStatement = PhpIntroduceFieldHandler.getFieldInitialization(project, field.getName(), false, defaultValue.getText());

      GroupStatement methodBlock = (GroupStatement)PsiTreeUtil.getChildOfType(constructor, GroupStatement.class);
      assert methodBlock != null;

      // With no children reported, the statement goes right after the block's first child.
      // Otherwise it goes before the last child, i.e. after the existing body content.
      if(methodBlock.getChildren().length == 0) {
        methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      } else {
        methodBlock.addBefore(initStatement, methodBlock.getLastChild());
      }

      // The field is replaced only after the initializer text has been read from the default
      // value. Replacing it drops that element.
      field.replace(PhpUnusedFieldDefaultValueInspection.PhpRemoveFieldDefaultValueQuickFix.createFieldWithoutDefaultValue(project, field));
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.initialize.property.in.constructor");
    }
  }
}
