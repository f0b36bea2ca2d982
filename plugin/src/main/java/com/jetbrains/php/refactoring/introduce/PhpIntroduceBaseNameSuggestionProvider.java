/*
 * Produces candidate names for the element being introduced. A subclass's suggest() adds weighted
 * candidates to a NameSuggestionsManager using the helpers here: by place, by string literal
 * content and by resolved PHP type. getSuggestedNames then reads the manager's list and falls back
 * to the default name when the list is empty. It also runs PhpNameUtil.unique against the names
 * already declared and keeps only valid PHP identifiers.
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
  /**
   * Names already in use: built from declaration names in the first constructor, and kept as
   * passed in the second.
   */
  protected final Collection<String> myOccupiedNames;

  public PhpIntroduceBaseNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<? extends PhpNamedElement> declarations) {
    myIntroduceContext = introduceContext;
    myManager = new PhpNameUtil.NameSuggestionsManager();

    Set<String> occupiedNames = new HashSet<String>();
    for (PhpNamedElement declaration : declarations) {
      occupiedNames.add(declaration.getName());
    }
    myOccupiedNames = occupiedNames;
  }

  public PhpIntroduceBaseNameSuggestionProvider(PhpIntroduceContext introduceContext, Collection<String> occupiedNames	) {
    myIntroduceContext = introduceContext;
    myManager = new PhpNameUtil.NameSuggestionsManager();

    myOccupiedNames = occupiedNames;
  }

  @NotNull
  public final String[] getSuggestedNames() {
    // A new HashSet built from the occupied names is passed on, so myOccupiedNames itself is not
    // handed to PhpNameUtil.unique.
    Set<String> occupiedNames = new HashSet<String>(myOccupiedNames);

    suggest();

    List<String> suggestedNames = myManager.getSuggestions();

    // When suggest() added nothing, the subclass default is the only candidate.
    if (suggestedNames.size() == 0) {
      suggestedNames.add(getDefaultName());
    }

    PhpNameUtil.unique(suggestedNames, occupiedNames);

    // The filter runs last, so only names that pass the PHP identifier check reach the dialog.
    return ArrayUtil.toStringArray(ContainerUtil.filter(suggestedNames, PhpLangUtil.PHP_IDENTIFIER_CONDITION));
  }

  @NotNull
  abstract protected String getDefaultName();

  @NotNull
  abstract protected PhpNameUtil.GENERATE_MODE getGenerateMode();

  abstract protected void suggest();

  protected final void suggestByPlace() {
    // Place-based names get weight 1.
    myManager.add(PhpNameSuggestionUtil.nameByPlace(myIntroduceContext.getPhysicalElement(), getGenerateMode()), 1);
  }

  protected final void suggestByString(StringLiteralExpression expression) {

    // Only a plain STRING node with no child PSI elements is used.
    if (PhpElementTypes.STRING.equals(expression.getNode().getElementType())
        && expression.getChildren().length == 0) {

      final String text = StringUtil.unquoteString(expression.getText());
      final List<String> nameParts = PhpNameUtil.splitName(text);

      // Text containing a newline, carriage return or tab gives no suggestion.
      if (StringUtil.containsAnyChar(text, "\n\r\t")) {
        return;
      }

      StringBuilder nameBuilder = new StringBuilder();
      boolean isFirst = true;

      // Parts that do not start with a letter or digit are dropped, and the rest are joined with
      // underscores. For parts max and size the name becomes max_size, then MAX_SIZE.
      for (String part : nameParts) {
        char curChar = part.charAt(0);

        if (Character.isLetterOrDigit(curChar)) {

          if (isFirst) {
            isFirst = false;
          } else {
            nameBuilder.append("_");
          }

          nameBuilder.append(part);
        }
      }

      String name = nameBuilder.toString();

      if (PhpLangUtil.isPhpIdentifier(name)) {
        myManager.add(name.toUpperCase(), 1);
      }
    }
  }

  /**
   * Primitive types add names with weight 3 and class types add names with weight 2. If the type
   * is undefined, nothing is added.
   */
  protected final void suggestByType(PhpTypedElement typedElement, boolean allowPrimitiveTypes) {
    PhpType phpType = PhpRefactoringUtil.getCompletedType(typedElement, myIntroduceContext.getProject());

    if (phpType.isUndefined()) {
      return;
    }

    Set<String> expressionTypes = phpType.getTypes();

    for(String type : expressionTypes) {

      // Array, string and object map to fixed short names. Any other primitive type text longer
      // than one character contributes its second character, so \bool gives b.
      if (PhpType.isPrimitiveType(type) && allowPrimitiveTypes) {
        if (PhpType.isArray(type)) {
          myManager.add("arr", 3);
        } else if (PhpType.isString(type)) {
          myManager.add("str", 3);
        } else if (PhpType.isObject(type)) {
          myManager.add("obj", 3);
        } else if (type.length() > 1) {
          myManager.add(Character.toString(type.charAt(1)), 3);
        }
      } else if (PhpType.isPluralPrimitiveType(type) && allowPrimitiveTypes) {
        continue;
      } else if (PhpType.isPluralType(type)) {
        // Strips the last two characters, so \Foo[] becomes \Foo, and names are generated with the
        // plural flag set.
        final String extractedType = type.substring(0, type.length() - 2);

        myManager.add(PhpNameUtil.generateNames(PhpNameUtil.splitName(extractedType), getGenerateMode(), true), 2);
      } else if (!PhpType.isMixedType(type) && !PhpType.isUnresolved(type) && !PhpType.isNull(type)) {
        myManager.add(PhpNameUtil.generateNames(PhpNameUtil.splitName(type), getGenerateMode(), false), 2);
      }
    }
  }
}
