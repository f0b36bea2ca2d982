/*
 * Builds a PHP constructor for a class by filling the PHP Constructor code template and parsing
 * the result into a method. Fields and parameters are collected through the with methods in call
 * order, and each becomes a constructor parameter with an @param doc line. Fields also get an
 * assignment to the property of the same name, while parameters are forwarded to
 * parent::__construct. createConstructor fills the class name, parameter list, parameter doc and
 * body attributes, then returns the method paired with the doc comment in front of it, or null in
 * that slot if there is none.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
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
 * Contains methods allowing to generate constructor code according to specified
 * settings.
 */
public class PhpConstructorGenerator {

  public static final String PHP_CONSTRUCTOR_TEMPLATE = "PHP Constructor";
  private static final String ARRAY_HINT = "array";
  private static final String CALLABLE_HINT = "callable";

  public static final String CLASS_NAME_ATTR = "CLASS_NAME";
  public static final String PARAM_LIST_ATTR = "PARAM_LIST";
  public static final String PARAM_DOC_ATTR = "PARAM_DOC";
  public static final String BODY_ATTR = "BODY";

  /**
   * Fields and parameters in the order they were added; this order sets the order of parameters,
   * doc lines and forwarded arguments.
   */
  @NotNull
  private Collection<PhpNamedElement> myElements;
  @NotNull
  private PhpClass myClass;

  public PhpConstructorGenerator(@NotNull PhpClass phpClass) {
    myElements = new ArrayList<>();
    myClass = phpClass;
  }

  /**
   * Returns this so calls can be chained; adding the same element twice lists it twice.
   */
  public PhpConstructorGenerator withFields(@NotNull Collection<Field> fields) {
    myElements.addAll(fields);
    return this;
  }

  public PhpConstructorGenerator withParameters(@NotNull Collection<Parameter> parameters) {
    myElements.addAll(parameters);
    return this;
  }

  /**
   * Throws PhpInvalidTemplateException when the filled template does not parse into a method.
   */
  @Nullable
  public Pair<PhpDocComment, Method> createConstructor() throws PhpInvalidTemplateException {
    final String constructorTemplate = PhpCodeUtil.getCodeTemplate(PHP_CONSTRUCTOR_TEMPLATE, getConstructorAttributes(), myClass.getProject());
    return createConstructorFromTemplate(myClass.getProject(), myClass.isInterface(), constructorTemplate);
  }

  @NotNull
  public static Pair<PhpDocComment, Method> createConstructorFromTemplate(Project project,
                                                                          boolean isInterface, String constructorTemplate)
    throws PhpInvalidTemplateException {
    final Method constructor = PhpCodeUtil.createMethodFromTemplate(project, isInterface, constructorTemplate);
    // The exception message carries the full template text that failed to parse.
    if (constructor == null) {
      throw new PhpInvalidTemplateException("Invalid template:\n" + constructorTemplate);
    }

    return Pair.create(getPhpDoc(constructor), constructor);
  }

  @Nullable
  private static PhpDocComment getPhpDoc(@NotNull Method constructor) {
    // Only one whitespace element between the doc comment and the method is skipped; anything else
    // in between means null is returned.
    PsiElement prev = constructor.getPrevPsiSibling();
    if (prev instanceof PsiWhiteSpace) {
      prev = prev.getPrevSibling();
    }
    if (prev instanceof PhpDocComment) {
      return (PhpDocComment)prev;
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
    final StringBuilder sb = new StringBuilder();
    for (PhpNamedElement element : myElements) {
      // Lines are joined by newlines with none trailing; a field id of type int gives * @param int
      // $id, and an element whose type presentation is empty gives * @param $id.
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append("* ").append("@param ");

      final String typeStr = PhpDocUtil.getTypePresentation(myClass.getProject(), element.getType(),
                                                               PhpCodeInsightUtil.findScopeForUseOperator(element));
      if (!typeStr.isEmpty()) {
        sb.append(typeStr).append(' ');
      }
      sb.append('$').append(element.getName());
    }

    return sb.toString();
  }

  protected String getParameterList() {
    StringBuilder buf = new StringBuilder();
    boolean isFirst = true;
    // Entries are joined by a bare comma; an array field items followed by an unhinted parameter x
    // gives array $items,$x.
    for (PhpNamedElement element : myElements) {
      if (isFirst) {
        isFirst = false;
      } else {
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

  private String getBody() {
    StringBuilder fieldAssignments = new StringBuilder();
    StringBuilder parentCallList = new StringBuilder();

    // Elements that are neither fields nor parameters add nothing to the body.
    for (PhpNamedElement element : myElements) {
      if (element instanceof Field) {
        final String fieldName = element.getName();
        fieldAssignments.append("$this->").append(fieldName);
        fieldAssignments.append("=").append('$').append(fieldName);
        fieldAssignments.append(";\n");
      } else if (element instanceof Parameter) {
        if (parentCallList.length() > 0) {
          parentCallList.append(',');
        }
        parentCallList.append('$').append(element.getName());
      }
    }

    // With a parameter a and a field b the result is parent::__construct($a); then a newline and
    // $this->b=$b; and trim drops the newline that follows the last assignment.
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
    // Only a single resolved type can give a hint. Union types give null, and so do primitive
    // types other than array and callable, compared after a leading backslash is stripped.
    PhpType filedType = element.getType().global(myClass.getProject());
    Set<String> typeStrings = filedType.getTypes();

    if (typeStrings.size() == 1) {
      String simpleType = typeStrings.iterator().next();
      simpleType = StringUtil.trimStart(simpleType, "\\");
      if (!PhpType.isPrimitiveType(simpleType) || ARRAY_HINT.equalsIgnoreCase(simpleType) || CALLABLE_HINT.equalsIgnoreCase(simpleType)) {

        // A type ending in ], such as \Foo[], becomes the array hint; otherwise the element's type
        // presentation is used, and an empty presentation gives null.
        String typeString = simpleType.endsWith("]") ? ARRAY_HINT : getFieldTypeString(element);
        if (!typeString.isEmpty()) {
          return typeString;
        }
      }
    }

    return null;
  }

  /**
   * Presents the element's own type, not the globally resolved one, relative to the use-statement
   * scope found for the element.
   */
  private String getFieldTypeString(@NotNull PhpNamedElement element) {
    return PhpDocUtil.getTypePresentation(myClass.getProject(), element.getType(),
                                          PhpCodeInsightUtil.findScopeForUseOperator(element));
  }
}
