/*
 * Offers candidate names when a PHP element is renamed. It starts with the element's current name,
 * then adds names based on the element's kind. These come from how the element is used in its file
 * or enclosing function, from its constant or default value, from its type, or, for files, from
 * their content, all through PhpNameSuggestionUtil. A LinkedHashSet keeps the first-seen order and
 * drops repeats before the batch is added to the caller's set.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.SuggestedNameInfo;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PhpNameSuggestionProvider implements NameSuggestionProvider {

  @Override
  public SuggestedNameInfo getSuggestedNames(PsiElement element, PsiElement nameSuggestionContext, Set<String> suggestedNames) {
    // Keeps insertion order: the old name comes first, then usage-based names, then value- or
    // type-based ones, and a repeated name stays at its first position.
    LinkedHashSet<String> result = new LinkedHashSet<String>();
    if (element instanceof PsiNamedElement) {
      final String oldName = ((PsiNamedElement)element).getName();
      if (oldName != null) {
        result.add(oldName);
      }
    }

    final Project project = element.getProject();

    // For variables and doc variables, each reference found in the containing file that is also a
    // PsiElement adds names from its surrounding code. Type-based names follow with true as the
    // last flag, unlike the false used for fields and parameters. Both kinds are cast to
    // PhpTypedElement.
    if (element instanceof Variable || element instanceof PhpDocVariable) {
      final PsiFile containingFile = element.getContainingFile();
      if (containingFile != null) {
        final Collection<PsiReference> useSearch =
          ReferencesSearch.search(element, new LocalSearchScope(containingFile)).findAll();
        for (PsiReference usage : useSearch) {
          if (usage instanceof PsiElement) {
            result.addAll(PhpNameSuggestionUtil.variableNameByPlace((PsiElement)usage));
          }
        }
      }
      result.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement)element, project, true));
    }
    else if (element instanceof Constant) {
      final PsiElement value = ((Constant)element).getValue();
      if (value instanceof StringLiteralExpression) {
        result.addAll(PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression)value));
      }
    }
    else if (element instanceof Field) {
      if (((Field)element).isConstant()) {
        final PsiElement value = ((Field)element).getDefaultValue();
        if (value instanceof StringLiteralExpression) {
          result.addAll(PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression)value));
        }
      }
      else {
        // Ordinary fields draw on the default value, on references in the same file, and on the
        // declared type. Unlike the variable branch, only references that are FieldReference
        // instances count here.
        final PsiElement defaultValue = ((Field)element).getDefaultValue();
        if (defaultValue != null) {
          result.addAll(PhpNameSuggestionUtil.variableNameByValue(defaultValue));
        }
        final PsiFile containingFile = element.getContainingFile();
        if (containingFile != null) {
          final Collection<PsiReference> useSearch =
            ReferencesSearch.search(element, new LocalSearchScope(containingFile)).findAll();
          for (PsiReference usage : useSearch) {
            if (usage instanceof FieldReference) {
              result.addAll(PhpNameSuggestionUtil.variableNameByPlace((FieldReference)usage));
            }
          }
        }
        result.addAll(PhpNameSuggestionUtil.variableNameByType((Field)element, project, false));
      }
    }
    else if (element instanceof Parameter) {
      // Usages are searched only inside the nearest enclosing Function; the search is strict, so
      // the lookup starts above the parameter itself. A parameter with no enclosing function still
      // gets type-based names.
      Function function;
      if ((function = PsiTreeUtil.getParentOfType(element, Function.class, true)) != null) {
        final Collection<PsiReference> useSearch = ReferencesSearch.search(element, new LocalSearchScope(function)).findAll();
        for (PsiReference usage : useSearch) {
          if (usage instanceof Variable) {
            result.addAll(PhpNameSuggestionUtil.variableNameByPlace((Variable)usage));
          }
        }
      }
      result.addAll(PhpNameSuggestionUtil.variableNameByType((Parameter)element, project, false));
    }
    else if (element instanceof PhpFile) { //by content
      result.addAll(PhpNameSuggestionUtil.fileNameByContent((PhpFile)element));
    }

    // The caller's set may already hold names, and addAll adds these without removing them.
    suggestedNames.addAll(result);
    return null;
  }
}
