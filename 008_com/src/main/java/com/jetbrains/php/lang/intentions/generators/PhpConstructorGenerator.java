/*
 * Generates a PHP constructor for a class from the fields and parameters collected by withFields
 * and withParameters, which must be called before createConstructor. Collected elements keep their
 * insertion order, and that order fixes the order of constructor arguments, @param lines and
 * assignments. createConstructor fills the named code template with the class name, parameter
 * list, @param doc lines and body, parses the result into a Method, and pairs it with the doc
 * comment found just before it. Fields become "$this->x=$x;" assignments, while parameters are
 * forwarded to parent::__construct.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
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
 * Constructor Generation class
 *
 */
public class PhpConstructorGenerator {
  public static final String PHP_CONSTRUCTOR_TEMPLATE = "PHP Constructor";
  private static final String ARRAY_HINT = "array";
  private static final String CALLABLE_HINT = "callable";
  /**
   * Keys of the Properties handed to the code template; the template text refers to these names to
   * receive the generated pieces.
   */
  public static final String CLASS_NAME_ATTR = "CLASS_NAME";
  public static final String PARAM_LIST_ATTR = "PARAM_LIST";
  public static final String PARAM_DOC_ATTR = "PARAM_DOC";
  public static final String BODY_ATTR = "BODY";

  /**
   * Fields and parameters in the order they were added; duplicates are not removed, so an element
   * added twice shows up twice in every generated piece.
   */
  @NotNull
  private Collection<PhpNamedElement> myElements;
  @NotNull
  private PhpClass myClass;

  public PhpConstructorGenerator(@NotNull PhpClass phpClass) {
    myElements = new ArrayList<PhpNamedElement>();
    myClass = phpClass;
  }

  public PhpConstructorGenerator withFields(@NotNull Collection<Field> fields) {
    myElements.addAll(fields);
    return this;
  }

  public PhpConstructorGenerator withParameters(@NotNull Collection<Parameter> parameters) {
    myElements.addAll(parameters);
    return this;
  }

  /**
   * Both the template text and the parse use the target class's project; a template that does not
   * parse into a method surfaces as PhpInvalidTemplateException rather than a null result.
   */
  @Nullable
  public Pair<PhpDocComment, Method> createConstructor() throws PhpInvalidTemplateException {

    String constructorTemplate = PhpCodeUtil.getCodeTemplate(PHP_CONSTRUCTOR_TEMPLATE, getConstructorAttributes(), myClass.getProject());
    return createConstructorFromTemplate(myClass.getProject(), myClass.isInterface(), constructorTemplate);

  }

  /**
   * Usable without a generator instance, for any template text; the thrown message carries the
   * full template so the broken text can be inspected.
   */
  @NotNull
  public static Pair<PhpDocComment, Method> createConstructorFromTemplate(Project project, boolean isInterface, String constructorTemplate) throws PhpInvalidTemplateException {

    Method constructor = PhpCodeUtil.createMethodFromTemplate(project, isInterface, constructorTemplate);

    if (constructor == null) {
      throw new PhpInvalidTemplateException("Invalid template:\n" + constructorTemplate);
    }

    Pair<PhpDocComment, Method> pair = Pair.<PhpDocComment, Method>create(getPhpDoc(constructor), constructor);
    return pair;
  }

  @Nullable
  private static PhpDocComment getPhpDoc(@NotNull Method constructor) {
    PsiElement prev = constructor.getPrevPsiSibling();
    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }

    if (prev instanceof PhpDocComment) {
      return (PhpDocComment) prev;
    }

    return null;
  }

  private Properties getConstructorAttributes() {
    Properties attributes = new Properties();
    attributes.setProperty(CLASS_NAME_ATTR, myClass.getName());
    attributes.setProperty(PARAM_LIST_ATTR, getParameterList());
    attributes.setProperty(PARAM_DOC_ATTR, getParameterDoc());
    attributes.setProperty(BODY_ATTR, getBody());

    return attributes;
  }

  private String getParameterDoc() {
    StringBuilder sb = new StringBuilder();

    for (PhpNamedElement element : myElements) {
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append("* ").append("@param ");
      final String typeStr = PhpDocUtil.getTypePresentation(myClass.getProject(), element.getType(), PhpCodeInsightUtil.findScopeForUseOperator(element));
      if (!typeStr.isEmpty()) {
        sb.append(typeStr).append(' ');
      }
      sb.append('$').append(element.getName());
    }

    return sb.toString();
  }

  /**
   * Comma-separated with no spaces, a type hint is written only when getTypeHint returns non-empty
   * text; e.g. a Foo-typed field a and an int parameter b give "Foo $a,$b".
   */
  protected String getParameterList() {
    StringBuilder buf = new StringBuilder();
    boolean is_first = true;

    for (PhpNamedElement element : myElements) {
      if (is_first) {
        is_first = false;
      }
      else {
        buf.append(',');
      }

      String typeHint = getTypeHint(element);

      if (typeHint != null && !typeHint.isEmpty()) {
        buf.append(typeHint).append(' ');
      }
      buf.append("$").append(element.getName());
    }

    return buf.toString();
  }

  /**
   * With fields a and parameters x, y this yields "parent::__construct($x,$y);\n$this->a=$a;"; the
   * final trim drops the newline after the last assignment, and no elements yield an empty body.
   */
  private String getBody() {
    StringBuilder fieldAssignments = new StringBuilder();
    StringBuilder parentCallList = new StringBuilder();

    for (PhpNamedElement element : myElements) {
      if (element instanceof Field) {
        String fieldName = element.getName();

        fieldAssignments.append("$this->").append(fieldName);
        fieldAssignments.append("=").append('$').append(fieldName);
        fieldAssignments.append(";\n");

      }
      else if (element instanceof Parameter) {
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
    return result.toString().trim();

  }

  @Nullable
  private String getTypeHint(@NotNull PhpNamedElement element) {

    PhpType filedType = element.getType().global(myClass.getProject());
    Set<String> typeStrings = filedType.getTypes();
    String typeString = "";

    if (typeStrings.size() == 1) {
      String simpleType = typeStrings.iterator().next();

      // The leading namespace backslash is stripped before the primitive check, so "\int" is still
      // recognized as primitive.
      if (simpleType.startsWith("\\")) {
        simpleType = simpleType.substring(1);
      }

      // Primitives get no hint except array and callable, which PHP allows as parameter hints;
      // e.g. "int" gives null while "\Foo" goes on to the type presentation.
      if (!PhpType.isPrimitiveType(simpleType) || ARRAY_HINT.equalsIgnoreCase(simpleType) || CALLABLE_HINT.equalsIgnoreCase(simpleType)) {

        // A single type ending in "]", such as "\Foo[]", is hinted as plain "array"; otherwise the
        // hint is the doc-style presentation of the element's declared type in its use-operator
        // scope.
        typeString = simpleType.endsWith("]") ? ARRAY_HINT : getFieldTypeString(element);

        if (!typeString.isEmpty()) {
          return typeString;
        }
      }
    }

    return null;
  }

  private String getFieldTypeString(@NotNull PhpNamedElement element) {
    return PhpDocUtil.getTypePresentation(myClass.getProject(), element.getType(), PhpCodeInsightUtil.findScopeForUseOperator(element));
  }
}
