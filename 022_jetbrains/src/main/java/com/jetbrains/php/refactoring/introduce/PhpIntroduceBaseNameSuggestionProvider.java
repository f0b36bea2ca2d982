/*
 * Builds ranked name suggestions for a value being introduced, avoiding names already taken in
 * scope. Subclasses implement suggest by calling the protected helpers, which add candidates with
 * a weight to a shared NameSuggestionsManager. The candidates come from the element's place, a
 * string literal's words, or the value's type. getSuggestedNames then collects them, falls back to
 * a default, makes them unique against occupied names and keeps only valid PHP identifiers.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class PhpIntroduceBaseNameSuggestionProvider {
  protected final PhpIntroduceContext myIntroduceContext;
  protected final PhpNameUtil.NameSuggestionsManager myManager;
  protected final Collection<String> myOccupiedNames;

  public PhpIntroduceBaseNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<? extends PhpNamedElement> declarations) {
    myIntroduceContext = introduceContext;
    myManager = new PhpNameUtil.NameSuggestionsManager();
    // Only the declarations' names are kept, and a Set collapses duplicates.
    Set<String> occupiedNames = new HashSet<String>();
    for (PhpNamedElement declaration : declarations) {
      occupiedNames.add(declaration.getName());
    }
    myOccupiedNames = occupiedNames;
  }

  public PhpIntroduceBaseNameSuggestionProvider(PhpIntroduceContext introduceContext, Collection<String> occupiedNames) {
    myIntroduceContext = introduceContext;
    myManager = new PhpNameUtil.NameSuggestionsManager();
    myOccupiedNames = occupiedNames;
  }

  @NotNull
  public final String[] getSuggestedNames() {
    // Works on a copy so that the occupied-names collection given to the constructor is left as
    // given.
    Set<String> occupiedNames = new HashSet<String>(myOccupiedNames);
    // Suggestions accumulate in myManager, so calling this more than once passes earlier
    // candidates to the manager again.
    suggest();

    List<String> suggestedNames = myManager.getSuggestions();

    // Ensures there is at least one candidate before uniquing and filtering.
    if (suggestedNames.size() == 0) {
      suggestedNames.add(getDefaultName());
    }

    PhpNameUtil.unique(suggestedNames, occupiedNames);

    String[] ss = ArrayUtil.toStringArray(ContainerUtil.filter(suggestedNames, PhpLangUtil.PHP_IDENTIFIER_CONDITION));
    return ss;
  }

  @NotNull
  protected abstract String getDefaultName();

  @NotNull
  protected abstract PhpNameUtil.GENERATE_MODE getGenerateMode();

  protected abstract void suggest();

  protected final void suggestByPlace() {
    myManager.add(PhpNameSuggestionUtil.nameByPlace(myIntroduceContext.getPhysicalElement(), getGenerateMode()), 1);
  }

  protected final void suggestByString(StringLiteralExpression expression) {
    // Only plain string literals with no child elements are used, so interpolated strings give no
    // suggestion.
    if (PhpElementTypes.STRING.equals(expression.getNode().getElementType()) && expression.getChildren().length == 0) {
      String text = StringUtil.unquoteString(expression.getText());
      List<String> nameParts = PhpNameUtil.splitName(text);
      // Text containing a newline, carriage return or tab is rejected before any name is built.
      if (StringUtil.containsAnyChar(text, "\n\r\t")) {
        return;
      }

      StringBuilder nameBuilder = new StringBuilder();
      boolean isFirst = true;
      // Parts not starting with a letter or digit are dropped, and the rest are joined by
      // underscores. If splitting gave parts max and size, the result would be MAX_SIZE.
      for (String part : nameParts) {
        char curChar = part.charAt(0);
        if (Character.isLetterOrDigit(curChar)) {
          if (isFirst) {
            isFirst = false;
          }
          else {
            nameBuilder.append("_");
          }
          nameBuilder.append(part);
        }
      }

      String name = nameBuilder.toString();
      if (PhpLangUtil.isPhpIdentifier(name)) {
        // The upper-cased name is added with weight 1, the same weight as the place-based
        // suggestion.
        myManager.add(name.toUpperCase(), 1);
      }
    }
  }

  protected final void suggestByType(PhpTypedElement typedElement, boolean allowPrimitiveTypes) {
    PhpType phpType = PhpRefactoringUtil.getCompletedType(typedElement, myIntroduceContext.getProject());

    if (phpType.isUndefined()) {
      return;
    }

    Set<String> expressionTypes = phpType.getTypes();
    for (String type : expressionTypes) {
      // Primitive types give short names with weight 3: arr, str, obj, or else the second
      // character of the type string. A type string \int would give i.
      if (PhpType.isPrimitiveType(type) && allowPrimitiveTypes) {
        if (PhpType.isArray(type)) {
          myManager.add("arr", 3);
        }
        else if (PhpType.isString(type)) {
          myManager.add("str", 3);
        }
        else if (PhpType.isObject(type)) {
          myManager.add("obj", 3);
        }
        else if (type.length() > 1) {
          myManager.add(Character.toString(type.charAt(1)), 3);
        }
      }
      else if (PhpType.isPluralPrimitiveType(type) && allowPrimitiveTypes) {
        // plural primitive types give no suggestion
      }
      else if (PhpType.isPluralType(type)) {
        // Removes the two-character [] suffix, so \Foo[] is named from \Foo with the plural flag
        // set.
        String extractedType = type.substring(0, type.length() - 2);
        myManager.add(PhpNameUtil.generateNames(PhpNameUtil.splitName(extractedType), getGenerateMode(), true), 2);
      }
      else {
        // Mixed, unresolved and null types give no name, and any other class type is named with
        // weight 2.
        if (!PhpType.isMixedType(type) && !PhpType.isUnresolved(type) && !PhpType.isNull(type)) {
          myManager.add(PhpNameUtil.generateNames(PhpNameUtil.splitName(type), getGenerateMode(), false), 2);
        }
      }
    }
  }
}
