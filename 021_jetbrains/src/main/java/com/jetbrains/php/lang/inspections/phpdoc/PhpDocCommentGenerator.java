/*
 * Builds the text of a PHPDoc comment for a PHP element and parses it into a PhpDocComment.
 * constructDocComment writes the opening and closing delimiters around a body produced by one
 * subclass, which getInstance picks by element kind. Fields get @var, functions get @param,
 * @return and @throws, and methods can add @static and @abstract. Classes, constant lists and
 * anything else get a single placeholder line. The base constructor captures the project and the
 * element's namespace, which the subclasses use to print types relative to that namespace.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDocCommentGenerator {

  protected final Project myProject;
  protected final String myNamespace;

  protected abstract void generateContent(StringBuilder doc);

  @Nullable
  public static PhpDocComment constructDocComment(@NotNull final Project project, @Nullable PsiElement phpElement) {
    if (phpElement == null) {
      return null;
    }
    final StringBuilder doc = new StringBuilder();
    // The '<?php' prefix makes the text parse as PHP so the factory can find the doc comment in
    // it. Each body line is written as '* ...' and ends with a newline.
    doc.append("<?php\n");
    doc.append("/**\n");
    getInstance(phpElement).generateContent(doc);
    doc.append(" */");
    return PhpPsiElementFactory.createFromText(project, PhpDocComment.class, doc.toString());
  }

  @NotNull
  private static PhpDocCommentGenerator getInstance(@NotNull PsiElement phpElement) {
    // Branches are tried in order and the first match wins, so a class-constant list gets the
    // default body before any type test. A CLASS_FIELDS list is documented through its first
    // Field, and a list with no Field child falls through to the default.
    if (phpElement.getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
      return new DefaultDocCommentGenerator(phpElement);
    }
    else if (phpElement instanceof PhpClass) {
      return new ClassDocCommentGenerator((PhpClass)phpElement);
    }
    else if (phpElement instanceof Method) {
      return new MethodDocCommentGenerator((Method)phpElement);
    }
    else if (phpElement instanceof Function) {
      return new FunctionDocCommentGenerator((Function)phpElement);
    }
    else if (phpElement instanceof Field) {
      return new FieldDocCommentGenerator((Field)phpElement);
    }
    else if (phpElement.getNode().getElementType() == PhpElementTypes.CLASS_FIELDS) {
      PsiElement[] fields = PhpPsiUtil.findChildrenByClass(phpElement, Field.class);
      if (fields.length > 0) {
        return new FieldDocCommentGenerator((Field)fields[0]);
      }
    }

    return new DefaultDocCommentGenerator(phpElement);
  }

  /**
   * Globalizes the parameter's declared type within its project and prints it relative to
   * currentNamespace.
   */
  public static String getParameterNamespace(final Parameter parameter, final String currentNamespace) {
    return parameter.getType().global(parameter.getProject()).toStringRelativized(currentNamespace);
  }

  private PhpDocCommentGenerator(final PsiElement psiElement) {
    myProject = psiElement.getProject();
    // Elements that are not PhpNamedElement get a null namespace, which is passed unchanged to
    // toStringRelativized.
    myNamespace = psiElement instanceof PhpNamedElement ? ((PhpNamedElement)psiElement).getNamespaceName() : null;
  }

  private static class FieldDocCommentGenerator extends PhpDocCommentGenerator {
    private Field myClassField;

    FieldDocCommentGenerator(Field classField) {
      super(classField);
      myClassField = classField;
    }

    @Override
    protected void generateContent(StringBuilder doc) {
      final String type = myClassField.getType().global(myProject).toStringRelativized(myNamespace);
      PsiElement parent = myClassField.getParent();
      // A field inside a class-constant list gets only a bare '*' line; every other field gets
      // '@var' with its relativized type.
      if (parent.getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
        doc.append("*\n");
      }
      else {
        doc.append("* @var ").append(type).append('\n');
      }
    }
  }

  private static class MethodDocCommentGenerator extends FunctionDocCommentGenerator {
    private Method myMethod;

    MethodDocCommentGenerator(Method method) {
      super(method);
      myMethod = method;
    }

    @Override
    protected void generateContent(StringBuilder doc) {
      // Names are compared ignoring case, so __CONSTRUCT also matches. These methods get only
      // @param lines, plus a placeholder '* ' line when they have no parameters, so the body is
      // never empty.
      if ("__construct".equalsIgnoreCase(myMethod.getName()) || "__destruct".equalsIgnoreCase(
        myMethod.getName())) { // skip return for this methods
        final int size = doc.length();
        addParameters(doc);
        if (doc.length() == size) {
          doc.append("* \n");
        }
      }
      else {
        // These tags are written before the function body. super records its starting length only
        // after them, so a static void method with no parameters or exceptions gets '* @static'
        // followed by a placeholder line.
        if (myMethod.isStatic()) {
          doc.append("* @static\n");
        }
        if (myMethod.isAbstract()) {
          doc.append("* @abstract\n");
        }
        super.generateContent(doc);
      }
    }
  }

  private static class FunctionDocCommentGenerator extends PhpDocCommentGenerator {
    private Function myFunction;

    FunctionDocCommentGenerator(Function function) {
      super(function);
      myFunction = function;
    }

    protected void addParameters(StringBuilder doc) {
      for (Parameter parameter : myFunction.getParameters()) {
        doc.append("* @param ");
        final String type = getParameterNamespace(parameter, myNamespace);
        if (type != null && !type.isEmpty()) {
          doc.append(type).append(' ');
        }
        doc.append('$').append(parameter.getName()).append('\n');
      }
    }

    @Override
    protected void generateContent(StringBuilder doc) {
      final int size = doc.length();
      addParameters(doc);
      String type = myFunction.getType().global(myProject).toStringRelativized(myNamespace);
      // An empty return type is written as 'mixed', so @return is left out only when the type
      // prints as exactly 'void'.
      if (type.isEmpty()) {
        type = "mixed";
      }
      if (!"void".equals(type)) {
        doc.append("* @return ").append(type).append('\n');
      }
      for (PhpType exception : myFunction.getExceptionClasses()) {
        doc.append("* @throws ").append(exception.global(myProject).toStringRelativized(myNamespace)).append('\n');
      }

      // This compares against the length recorded before any tags were written. With no
      // parameters, a 'void' return and no exception classes, nothing was written, so a
      // placeholder '* ' line keeps the body non-empty.
      if (doc.length() == size) {
        doc.append("* \n");
      }
    }
  }

  private static class ClassDocCommentGenerator extends PhpDocCommentGenerator {

    private PhpClass myClass;

    ClassDocCommentGenerator(PhpClass phpClass) {
      super(phpClass);
      myClass = phpClass;
    }

    @Override
    protected void generateContent(StringBuilder doc) {
      doc.append("* \n");
    }
  }

  private static class DefaultDocCommentGenerator extends PhpDocCommentGenerator {
    private DefaultDocCommentGenerator(final PsiElement psiElement) {
      super(psiElement);
    }

    @Override
    protected void generateContent(StringBuilder doc) {
      doc.append("* \n");
    }
  }
}
