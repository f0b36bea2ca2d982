/*
 * Collects rename suggestions for PHP elements, starting with the element's current name.
 * Variables and PHPDoc variables add names derived from their usages in the file and from their
 * type. Constants and constant fields add names derived from a string value. Other fields use
 * their default value, field-reference usages and type, and parameters use usages inside their
 * enclosing function and their type. Files get names from their content. Everything is merged into
 * the caller's set, and no SuggestedNameInfo is returned.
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
  public SuggestedNameInfo getSuggestedNames(PsiElement element, PsiElement nameSuggestionContext, Set<String> names) {
    // Insertion order is kept, so the current name comes first, and a name produced by both usage
    // and type appears once.
    LinkedHashSet<String> result = new LinkedHashSet<>();
    if (element instanceof PsiNamedElement) {
      String oldName = ((PsiNamedElement)element).getName();
      if (oldName != null) {
        result.add(oldName);
      }
    }

    Project project = element.getProject();

    if (element instanceof Variable || element instanceof PhpDocVariable) {
      PsiFile containingFile = element.getContainingFile();
      if (containingFile != null) {
        // Usages are searched only within the containing file.
        Collection<PsiReference> references = ReferencesSearch.search(element, new LocalSearchScope(containingFile)).findAll();
        for (PsiReference reference : references) {
          if (reference instanceof PsiElement) {
            result.addAll(PhpNameSuggestionUtil.variableNameByPlace((PsiElement)reference));
          }
        }
      }
      // The variable and PHPDoc variable branch passes true as the third argument, while the field
      // and parameter branches pass false.
      result.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement)element, project, true));
    } else if (element instanceof Constant) {
      PsiElement value = ((Constant)element).getValue();
      if (value instanceof StringLiteralExpression) {
        result.addAll(PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression)value));
      }
    } else if (element instanceof Field) {
      // A constant field takes the same string-value path as a global constant.
      if (((Field)element).isConstant()) {
        PsiElement value = ((Field)element).getDefaultValue();
        if (value instanceof StringLiteralExpression) {
          result.addAll(PhpNameSuggestionUtil.constantNameByString((StringLiteralExpression)value));
        }
      } else {
        PsiElement defaultValue = ((Field)element).getDefaultValue();
        if (defaultValue != null) {
          result.addAll(PhpNameSuggestionUtil.variableNameByValue(defaultValue));
        }
        PsiFile containingFile = element.getContainingFile();
        if (containingFile != null) {
          Collection<PsiReference> references = ReferencesSearch.search(element, new LocalSearchScope(containingFile)).findAll();
          for (PsiReference reference : references) {
            // Only FieldReference usages in the same file contribute names.
            if (reference instanceof FieldReference) {
              result.addAll(PhpNameSuggestionUtil.variableNameByPlace((FieldReference)reference));
            }
          }
        }
        result.addAll(PhpNameSuggestionUtil.variableNameByType((Field)element, project, false));
      }
    } else if (element instanceof Parameter) {
      // A strict parent search skips the parameter itself, so the search scope is the enclosing
      // function.
      Function containingFunction = PsiTreeUtil.getParentOfType(element, Function.class, true);
      if (containingFunction != null) {
        Collection<PsiReference> references = ReferencesSearch.search(element, new LocalSearchScope(containingFunction)).findAll();
        for (PsiReference reference : references) {
          // Only usages that are Variable elements contribute names.
          if (reference instanceof Variable) {
            result.addAll(PhpNameSuggestionUtil.variableNameByPlace((Variable)reference));
          }
        }
      }
      result.addAll(PhpNameSuggestionUtil.variableNameByType((Parameter)element, project, false));
    } else if (element instanceof PhpFile) {
      result.addAll(PhpNameSuggestionUtil.fileNameByContent((PhpFile)element));
    }

    names.addAll(result);

    // Suggestions reach the caller only through the names set, since the return value is null.
    return null;
  }
}
