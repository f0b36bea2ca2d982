package com.jetbrains.php.lang.intentions.generators;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a constructor from the "PHP Constructor" code template. Fields become assignments and
 * parameters are passed on to the parent constructor, in the order they were added.
 */
public class PhpConstructorGenerator {
  public final static String PHP_CONSTRUCTOR_TEMPLATE = "PHP Constructor";
  private final static String ARRAY_HINT = "array";
  private final static String CALLABLE_HINT = "callable";
  public final static String CLASS_NAME_ATTR = "CLASS_NAME";
  public final static String PARAM_LIST_ATTR = "PARAM_LIST";
  public final static String PARAM_DOC_ATTR = "PARAM_DOC";
  public final static String THROWS_DOC_ATTR = "THROWS_DOC";
  public final static String BODY_ATTR = "BODY";
  @NotNull
  private final Collection<PhpNamedElement> myElements;
  @NotNull private final PhpClass myClass;

  /**
   * @param phpClass - Class needs to generate constructor php code.
   */
  public PhpConstructorGenerator(@NotNull PhpClass phpClass) {
    myElements = new ArrayList<PhpNamedElement>();
    myClass = phpClass;
  }

  /**
   * Prepare Fields for generation constructor php code.
   *
   * @param fields - Fields needs to generate constructor php code.
   * @return - Return this for chain function call.
   */
  public PhpConstructorGenerator withFields(@NotNull Collection<Field> fields) {
    myElements.addAll(fields);
    return this;
  }

  /**
   * Prepare parameters for generation constructor php code.
   *
   * @param parameters - Parameters needs to generate constructor php code.
   * @return - Return this for chain function call.
   */
  public PhpConstructorGenerator withParameters(@NotNull Collection<Parameter> parameters) {
    myElements.addAll(parameters);
    return this;
  }

  /**
   * Create constructor from template
   *
   * @return - Pair of php documentation and constructor
   * @throws PhpInvalidTemplateException - Template can be modified by user and thrown this Exception when it invalid.
   */
  @Nullable
  public Pair<PhpDocComment, Method> createConstructor() throws PhpInvalidTemplateException {
    String constructorTemplate = PhpCodeUtil.getCodeTemplate(PHP_CONSTRUCTOR_TEMPLATE, getConstructorAttributes(), myClass.getProject());
    // Collapses runs of blank or whitespace-only lines into a single newline, so empty template
    // attributes leave no gaps. For example "a\n  \n\nb" becomes "a\nb".
    constructorTemplate = constructorTemplate.replaceAll("(\\s*\\n)+", "\n");
    return createConstructorFromTemplate(myClass.getProject(), myClass.isInterface(), constructorTemplate);      
  }
  
  @NotNull
  public static Pair<PhpDocComment, Method> createConstructorFromTemplate(final Project project, boolean isInterface, final String constructorTemplate) throws PhpInvalidTemplateException {
    // A null result means the possibly user-edited template did not parse into a method, so this
    // throws instead of returning null.
    Method constructor = PhpCodeUtil.createMethodFromTemplate(project, isInterface, constructorTemplate);

    if (constructor == null) {
      throw new PhpInvalidTemplateException("Invalid template:\n" + constructorTemplate);
    }

    return Pair.create(getPhpDoc(constructor), constructor);
  }

  /**
   * Get php documentation from constructor
   *
   * @param constructor constructor
   * @return - documentation (may be null)
   */
  @Nullable
  private static PhpDocComment getPhpDoc(@NotNull Method constructor) {
    // A doc comment counts only when it directly precedes the method, with at most one whitespace
    // element in between.
    PsiElement prev = constructor.getPrevPsiSibling();

    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    if (prev instanceof PhpDocComment) {
      return (PhpDocComment)prev;
    }
    return null;
  }

  /**
   * Get attributes which needs to create constructor from template
   *
   * @return Properties attributes
   */
  private Properties getConstructorAttributes() {
    final Properties attributes = new Properties();

    attributes.setProperty(CLASS_NAME_ATTR, this.myClass.getName());
    attributes.setProperty(PARAM_LIST_ATTR, this.getParameterList());
    attributes.setProperty(PARAM_DOC_ATTR, this.getParameterDoc());
    // No thrown-exception doc is generated, but the attribute is set empty so the template
    // variable still resolves.
    attributes.setProperty(THROWS_DOC_ATTR, "");
    attributes.setProperty(BODY_ATTR, this.getBody());
    return attributes;
  }

  /**
   * Generate php documentation string for class fields
   *
   * @return documentation string
   */
  private String getParameterDoc() {
    final StringBuilder sb = new StringBuilder();

    for (PhpNamedElement element : this.myElements) {
      // Each element yields one line like "* @param string $name". The type is omitted when its
      // presentation is empty.
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append("* ").append("@param ");

      String typeStr = PhpDocUtil.getTypePresentation(
        this.myClass.getProject(),
        element.getType(),
        PhpCodeInsightUtil.findScopeForUseOperator(element));
      if (!typeStr.isEmpty()) {
        sb.append(typeStr).append(' ');
      }
      sb.append('$').append(element.getName());
    }
    return sb.toString();
  }

  /**
   * Generate php Parameter list string for fields and constructor parameters
   *
   * @return php parameter list string
   */
  protected String getParameterList() {
    final StringBuilder buf = new StringBuilder();
    boolean isFirst = true;
    for (PhpNamedElement element : this.myElements) {
      if (isFirst) {
        isFirst = false;
      } else {
        buf.append(',');
      }
      String typeHint = getTypeHint(element);
      // An element without a usable hint is emitted as a bare "$name".
      if (typeHint != null && !typeHint.isEmpty()) {
        buf.append(typeHint).append(' ');
      }

      buf.append("$").append(element.getName());

      // Only parameters carry default values over; fields never get a default.
      if (element instanceof Parameter) {
        PsiElement defaultValue = ((Parameter)element).getDefaultValue();
        if (defaultValue != null) {
          buf.append(" = ").append(defaultValue.getText());
        }
      }
    }
    return buf.toString();
  }

  /**
   * Generate body list string for fields and constructor parameters
   *
   * @return php body string
   */
  private String getBody() {
    final StringBuilder fieldAssignments = new StringBuilder();
    final StringBuilder parentCallList = new StringBuilder();
    for (PhpNamedElement element : this.myElements) {
      // A promoted constructor parameter is a Field too; as a parameter it is passed on.
      if (element instanceof Field && !(element instanceof Parameter)) {
        String fieldName = element.getName();
        fieldAssignments.append("$this->").append(fieldName);
        fieldAssignments.append("=").append('$').append(fieldName);
        fieldAssignments.append(";\n");
      }
      else if (element instanceof Parameter) {
        // Parameters are joined in insertion order into a single parent::__construct(...) call,
        // placed before the field assignments.
        if (parentCallList.length() > 0) {
          parentCallList.append(',');
        }
        parentCallList.append('$').append(element.getName());
      }
    }
    StringBuilder result = new StringBuilder();
    if (parentCallList.length() > 0) {
      result.append("parent::__construct(").append(parentCallList).append(");");
      if (fieldAssignments.length() > 0) {
        result.append('\n');
      }
    }
    if (fieldAssignments.length() > 0) {
      result.append(fieldAssignments);
    }
    // Trim drops the trailing newline after the last assignment, and gives "" when there are no
    // elements.
    return result.toString().trim();
  }

  /**
   * Generate type hint string which placed before field
   * !Important
   * This works only for one type.
   *
   * @param element to generate hint
   * @return hint
   */
  @Nullable
  private String getTypeHint(@NotNull PhpNamedElement element) {
    // The type is resolved globally first, so the set holds fully qualified names such as "\\Foo"
    // or "\\null".
    PhpType filedType = element.getType().global(myClass.getProject());
    Set<String> typeStrings = filedType.getTypes();
    String typeString = null;
    // A hint is produced only for a single type, or for two types where one is null.
    if (typeStrings.size() == 1) {
      typeString = convertTypeToString(element, typeStrings);
    }
    //Other type is NULL
    if (typeStrings.size() == 2) {
      // Two types that are not exactly X plus null (for example int|string) leave the hint null.
      PhpType filteredNullType = filterNullCaseInsensitive(filedType);
      if (filteredNullType.getTypes().size() == 1) {
        // The "?" nullable prefix is added only when the language level supports nullables;
        // otherwise the plain type is emitted without it.
        if (PhpProjectConfigurationFacade.getInstance(element.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.NULLABLES)) {
          typeString = "?" + convertTypeToString(element, filteredNullType.getTypes());
        }
        else {
          typeString = convertTypeToString(element, filteredNullType.getTypes());
        }
      }
    }
    return typeString;
  }

  private static PhpType filterNullCaseInsensitive(PhpType filedType) {
    // An empty input returns the shared EMPTY type rather than a new instance.
    if (filedType.getTypes().isEmpty()) {
      return PhpType.EMPTY;
    }
    PhpType phpType = new PhpType();
    for (String type : filedType.getTypes()) {
      // Null is matched case-insensitively, in its fully qualified form "\\null".
      if (!type.equalsIgnoreCase("\\null")) {
        phpType.add(type);
      }
    }
    return phpType;
  }

  @Nullable
  private String convertTypeToString(@NotNull PhpNamedElement element, Set<String> typeStrings) {
    String simpleType = typeStrings.iterator().next();
    simpleType = StringUtil.trimStart(simpleType, "\\"); //lets remove first slash symbol
    // Primitive names become hints only when scalar hints are supported; class names, array and
    // callable are always allowed.
    if (!PhpType.isPrimitiveType(simpleType) ||
        PhpProjectConfigurationFacade.getInstance(element.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.SCALAR_TYPE_HINTS) ||
        ARRAY_HINT.equalsIgnoreCase(simpleType) ||
        CALLABLE_HINT.equalsIgnoreCase(simpleType)) {
      // A name ending in "]", such as "\\Foo[]", is hinted as plain array. Otherwise the element's
      // own type, minus null, is presented relative to its use-scope.
      String typeString = simpleType.endsWith("]") ? ARRAY_HINT : getFieldTypeString(element, filterNullCaseInsensitive(element.getType()));
      if (!typeString.isEmpty()) {
        return typeString;
      }
    }
    return null;
  }

  private String getFieldTypeString(PhpNamedElement element, @NotNull PhpType type) {
    return PhpDocUtil.getTypePresentation(
        myClass.getProject(),
        type,
        PhpCodeInsightUtil.findScopeForUseOperator(element));
  }
}
