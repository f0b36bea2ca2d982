/*
 * Live-template macro that proposes "$"-prefixed variable names for the spot at the caret.
 * getNames finds the PSI leaf at the template's start offset and asks PhpNameSuggestionUtil for
 * names, first from the parent's place and then from its type when the parent is typed.
 * calculateResult uses only the first name, and calculateLookupItems offers them all.
 */
package com.jetbrains.php.liveTemplates.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests variables names.
 */
public class PhpSuggestVariableNameMacro extends PhpMacroBase {

  public PhpSuggestVariableNameMacro() {
    super("phpSuggestVariableName", "phpSuggestVariableName()");
  }

  @Nullable
  protected Result calculateResult(@NotNull Expression[] params, ExpressionContext context, boolean quick) {
    // The first name comes from the place-based suggestions whenever any exist, because getNames
    // adds those first. A null result means no name was found.
    final String name = ContainerUtil.getFirstItem(getNames(context));
    return name != null ? new TextResult("$" + name) : null;
  }

  @Nullable
  @Override
  public LookupElement[] calculateLookupItems(@NotNull Expression[] params, ExpressionContext context) {
    final Collection<String> names = getNames(context);
    // With no names this returns null rather than an empty array.
    if (!names.isEmpty()) {
      Collection<LookupElement> elements = ContainerUtil.newSmartList();
      for (String name : names) {
        elements.add(LookupElementBuilder.create("$" + name));
      }
      //noinspection ToArrayCallWithZeroLengthArrayArgument
      return elements.toArray(new LookupElement[elements.size()]);
    }
    return null;
  }

  @NotNull
  private static List<String> getNames(ExpressionContext context) {
    final PsiElement element = findElementAtCaret(context);

    List<String> names = ContainerUtil.newSmartList();
    if (element != null) {
      final PsiElement parent = element.getParent();
      // The parent is used because the leaf at the caret is usually just a token inside the
      // element that decides the name.
      names.addAll(PhpNameSuggestionUtil.variableNameByPlace(parent));

      // Type-based names are added only when the parent has a type, after the place-based ones;
      // duplicates between the two are kept.
      if (parent instanceof PhpTypedElement) {
        names.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement)parent, context.getProject(), true));
      }
    }
    return names;
  }

  @Nullable
  public static PsiElement findElementAtCaret(ExpressionContext context) {
    PsiElement element = null;
    final Editor editor = context.getEditor();
    if (editor != null) {
      final int offset = context.getStartOffset();
      final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(context.getProject());
      final PsiFile file = documentManager.getPsiFile(editor.getDocument());
      element = file == null ? null : file.findElementAt(offset);
    }
    return element;
  }
}
