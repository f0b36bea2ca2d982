/*
 * Offers a quick fix that rewrites a PHP type declaration into disjunctive normal form text, where
 * every union member that is an intersection of several types is wrapped in parentheses. The text
 * is built once in the constructor and is used both for the action's displayed name and for the
 * edit that invoke performs.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGroupIntersectionTypesQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  private final String myText;

  public PhpGroupIntersectionTypesQuickFix(PhpTypeDeclaration declaration) {
    super(declaration);
    // Computed from the declaration as it stands at construction; invoke inserts this stored text
    // and does not recompute it.
    myText = createDnfTypeText(declaration);
  }

  private static String createDnfTypeText(PhpTypeDeclaration declaration) {
    // For union groups [A] and [B, C] this yields "A|(B&C)": a one-element group is written bare,
    // and a larger group is joined with & and put in parentheses.
    return PhpAnnotatorVisitor.splitByUnionType(declaration)
      .stream()
      .map(typeList -> {
        if (typeList.size() == 1) return ContainerUtil.getFirstItem(typeList).getText();
        return "(" + StringUtil.join(typeList, PsiElement::getText, "&") + ")";
      })
      .collect(Collectors.joining("|"));
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement typeDeclaration,
                     @NotNull PsiElement endElement) {
    // The cast assumes the start element is the PhpTypeDeclarationImpl given to the constructor,
    // and the whole declaration is swapped for one created from the stored text.
    typeDeclaration.replace(((PhpTypeDeclarationImpl)typeDeclaration).createWithText(myText));
  }

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("intention.family.name.replace.with", myText);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.group.intersection.types");
  }
}
