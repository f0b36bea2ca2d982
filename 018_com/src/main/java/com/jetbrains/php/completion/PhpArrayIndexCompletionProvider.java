/*
 * Proposes keys while the caret is inside a quoted index such as $bar['fo']. addCompletions finds
 * the enclosing array access, adds the own fields of an ArrayObject-typed variable, then resolves
 * the accessed reference and searches all its references in the index's search scope. Each
 * reference contributes the index used in its own array access and the string keys of an array
 * literal assigned around it. A field declaration also contributes the keys of its default array.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * Completion in index expression, for example: $bar['foo'|]; - auto completion should propose keys from every assignments to $bar
 */
class PhpArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Target type for the ArrayObject check; a variable whose type converts to it gets its classes'
   * own fields offered as keys.
   */
  private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition().getOriginalElement();
    // Completion only runs when the caret sits in a string literal; an unquoted index gets nothing
    // from this provider.
    StringLiteralExpression literal = PhpPsiUtil.getParentByCondition(position, true, StringLiteralExpression.INSTANCEOF);
    if (literal == null) return;

    ArrayAccessExpression array = PhpPsiUtil.getParentByCondition(position, true, ArrayAccessExpression.INSTANCEOF);
    if (array == null) return;

    final Project project = array.getProject();
    final PhpIndex index = PhpIndex.getInstance(project);

    PsiElement arrayValue = array.getValue();
    addArrayObjectFields(result, arrayValue, project, index);

    // Only a reference can be resolved to a declaration whose usages are searched; any other array
    // value ends the key collection here.
    if(arrayValue instanceof PhpReference) {
      PsiElement decl = ((PhpReference) arrayValue).resolve();
      if(decl != null) {
        // find usages and propose resulting keys of usage
        GlobalSearchScope scope = index.getSearchScope();
        PsiReference[] references = ReferencesSearch.search(decl.getOriginalElement(), scope, false).toArray(PsiReference.EMPTY_ARRAY);
        for (PsiReference ref :references) {
          ArrayAccessExpression arr = PhpPsiUtil.getParentByCondition(ref.getElement(), ArrayAccessExpression.INSTANCEOF);
          if(arr != null) {
            PsiElement idx = arr.getIndex();
            if (idx != null) {
              String s = idx.getText();
              // When both the caret and this usage's index are string literals, the text loses its
              // first and last characters, so 'foo' becomes foo, and stopHere keeps the result
              // from being passed on to further contributors.
              if (position.getParent() instanceof StringLiteralExpression && ((PhpPsiElement) idx).getFirstPsiChild() instanceof StringLiteralExpression) {
                s = s.substring(1, s.length() - 1); //strip quotes
                result.stopHere();
              }
              // Empty keys are dropped, and so is an index inside the access being completed,
              // which would otherwise propose the partly typed text itself.
              if (s.length() > 0 && !PsiTreeUtil.isAncestor(array, idx, false)) {
                result.addElement(LookupElementBuilder.create(s));
              }
            }
          }

          // The nearest assignment around the usage, whichever side the usage is on, adds the
          // string keys of its value if that value is an array literal.
          AssignmentExpression ae = PhpPsiUtil.getParentByCondition(ref.getElement(), AssignmentExpression.INSTANCEOF);
          if(ae != null) {
            PsiElement aeValue = ae.getValue();
            addArrayHashVariants(result, aeValue);
          }
        }

        // A field's default value, such as ['a' => 1], adds key a as well.
        if(decl instanceof Field) {
          PsiElement aeValue = ((Field) decl).getDefaultValue();
          addArrayHashVariants(result, aeValue);
        }
      }
    }
  }

  /**
   * Offers field names of every class in the variable's global type, but only when that type
   * converts to ArrayObject; values that are not variables add nothing.
   */
  private static PsiElement addArrayObjectFields(CompletionResultSet result, PsiElement arrayValue, Project project, PhpIndex index) {
    if(arrayValue instanceof Variable) {
      PhpType type = ((Variable) arrayValue).getType().global(project);
      if(ARRAY_OBJECT.isConvertibleFrom(type, index)) {
        for(String fqn : type.getTypes()) {
          for (PhpClass it : index.getClassesByFQN(fqn)) {
            if(it == null) continue;
            for (Field field : it.getOwnFields()) {
                String name = field.getName();
                result.addElement(LookupElementBuilder.create(name));
            }
          }
        }
      }
    }
    return arrayValue;
  }

  private static void addArrayHashVariants(CompletionResultSet result, PsiElement aeValue) {
    if(aeValue instanceof ArrayCreationExpression) {
      Iterable<ArrayHashElement> elements = ((ArrayCreationExpression) aeValue).getHashElements();
      for (ArrayHashElement element : elements) {
        PhpPsiElement key = element.getKey();
        if(key instanceof StringLiteralExpression) {
          String keyText = key.getText();
          // Drops the quotes, so key 'id' is proposed as id; keys that are not string literals,
          // such as numbers, are skipped.
          keyText = keyText.substring(1, keyText.length() - 1);
          result.addElement(LookupElementBuilder.create(keyText));
        }
      }
    }
  }
}
