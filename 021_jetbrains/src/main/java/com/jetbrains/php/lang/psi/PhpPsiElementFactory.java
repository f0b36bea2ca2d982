/*
 * Builds PHP PSI elements by wrapping a snippet in whatever surrounding code makes it valid,
 * parsing that into a throwaway in-memory PHP file, and pulling the wanted node back out. Each
 * public builder composes the snippet and hands it to one of the lookup methods, which search by
 * Java class, by element type, by token set or by a fixed child-index path. The lookups differ in
 * which match they return and in whether a miss gives null or fails an assertion. No state is
 * shared between calls; every call parses a fresh file.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiElementFactory {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.lang.psi.PhpPsiElementFactory");
  /**
   * Prefix of every assertion message here; the whole dummy file text, including the added PHP
   * open tag, follows it so the failing parse can be inspected.
   */
  private static final String CANNOT_CREATE_ELEMENT_FROM_TEXT = "cannot create element from text:\n";

  /**
   * Private so the class is used only through its static methods.
   */
  private PhpPsiElementFactory() {
  }

  public static PsiElement createExtendsList(Project project, String fqn) {
    // Same snippet as createClassReference, but the whole extends list is returned instead of its
    // first reference.
    return createPhpPsiFromText(project, ExtendsList.class, "class A extends " + fqn + " {}");
  }

  @NotNull
  public static Method createClassEmptyConstructor(@NotNull Project project) {
    Method method = createMethod(project, "public function __construct(){ }");
    return method;
  }

  @NotNull
  public static ConstantReference createConstantReference(Project project, @NotNull String constantName) {
    // The bare name parses as a constant usage, so a name such as FOO yields the ConstantReference
    // for FOO.
    ConstantReference element = createFromText(project, ConstantReference.class, constantName);
    assert element != null : "createConstantReference failed for '" + constantName + "'";
    return element;
  }

  @NotNull
  public static ClassConstantReference createClassConstantReferenceUsingSelf(Project project, @NotNull String constantName) {
    StringBuilder exprBuilder = new StringBuilder();
    // self:: only has meaning inside a class, hence the class A and method f scaffolding around
    // the expression.
    exprBuilder.append("class A{\npublic function f(){\n");
    exprBuilder.append("self::").append(constantName).append(";\n}\n}");
    ClassConstantReference element = createFromText(project, ClassConstantReference.class, exprBuilder.toString());
    assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReferenceUsingSelf(Project project, @NotNull String fieldName) {
    StringBuilder exprBuilder = new StringBuilder();
    exprBuilder.append("class A{\npublic function f(){\n");
    // For fieldName "count" the method body becomes self::$count, a static field access.
    exprBuilder.append("self::$").append(fieldName).append("\n}}");
    FieldReference element = createFromText(project, FieldReference.class, exprBuilder.toString());
    assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReferenceUsingThis(Project project, @NotNull String fieldName) {
    StringBuilder exprBuilder = new StringBuilder();
    exprBuilder.append("class A{\npublic function f(){\n");
    // For fieldName "count" the body becomes $this->count; the name must not carry a leading "$".
    exprBuilder.append("$this->").append(fieldName).append("\n}}");
    FieldReference element = createFromText(project, FieldReference.class, exprBuilder.toString());
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static Parameter createParameter(Project project, @NotNull String parameterName) {
    StringBuilder builder = new StringBuilder();
    // The parameter is declared in a throwaway function foo, so "x" becomes function foo($x){}.
    builder.append("function foo($").append(parameterName).append("){}");

    Parameter element = createPhpPsiFromText(project, Parameter.class, builder.toString());
    assert element != null : "createParameter failed for '" + parameterName + "'";
    return element;
  }

  @NotNull
  public static Variable createVariable(@NotNull final Project project, @NotNull String variableName, boolean usualVariable) {
    // The "$" is added below, so a name already starting with one would produce "$$name", which is
    // rejected here.
    LOG.assertTrue(!variableName.startsWith("$"));
    String text;
    if (usualVariable) {
      text = "$" + variableName + ";";
    }
    else {
      // Non-usual variables are built as string interpolation: name "x" gives the text "${x}";
      // inside double quotes.
      text = "\"${" + variableName + "}\";";
    }
    Variable variable = createPhpPsiFromText(project, Variable.class, text);
    return variable;
  }

  @NotNull
  private static PsiFile createDummyFile(Project project, String fileText) {
    // The "<?php\n" prefix makes the snippet parse as PHP code rather than inline text; the
    // current time is the modification stamp and false keeps PSI change events off for this
    // throwaway file.
    return PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                                                                  PhpFileType.INSTANCE, "<?php\n" + fileText, System.currentTimeMillis(),
                                                                  false);
  }

  @NotNull
  public static Statement createStatement(@NotNull Project project, @NotNull String statementText) {
    // Path {0,2} is traced by createFromText: take the file's first child, then that child's first
    // child, then move two siblings on, landing on its third child.
    Statement variable = createFromText(project, Statement.class, statementText, new int[]{0, 2});
    return variable;
  }

  @NotNull
  public static ClassReference createClassReference(@NotNull Project project, @NotNull String classFQN) {
    // Any class name, qualified or not, is parsed in an extends clause and the first reference
    // element is taken, so "\Foo\Bar" yields a reference to \Foo\Bar.
    ClassReference classReference = createPhpPsiFromText(project, ExtendsList.class, "class A extends " + classFQN + " {}").getReferenceElements()[0];
    return classReference;
  }

  @NotNull
  public static PhpReturn createReturnStatement(@NotNull Project project, @Nullable String statementText) {
    StringBuilder statementTextBuilder = new StringBuilder();
    statementTextBuilder.append("return");
    // A null argument produces a bare "return;"; "1" produces "return 1;".
    if (statementText != null) {
      statementTextBuilder.append(" " + statementText);
    }
    statementTextBuilder.append(";");
    PhpReturn returnStatement = createPhpPsiFromText(project, PhpReturn.class, statementTextBuilder.toString());
    return returnStatement;
  }

  @NotNull
  public static Function createFunction(@NotNull Project project, @NotNull String text) {
    Function function = createPhpPsiFromText(project, Function.class, text);
    return function;
  }

  @NotNull
  public static FunctionReference createFunctionReference(@NotNull Project project, @NotNull String text) {
    // The trailing semicolon turns the call text into a complete statement so it parses as a
    // function call.
    FunctionReference functionReference = createPhpPsiFromText(project, FunctionReference.class, text + ";");
    return functionReference;
  }

  @NotNull
  public static Method createMethod(@NotNull Project project, @NotNull String text) {
    StringBuilder dummyFileTextBuilder = new StringBuilder();
    // Method text only parses inside a class body, so it is wrapped in class A{ ... }.
    dummyFileTextBuilder.append("class A{");
    dummyFileTextBuilder.append(text);
    dummyFileTextBuilder.append("}");

    Method method = createPhpPsiFromText(project, Method.class,
                                                                     dummyFileTextBuilder.toString());
    return method;
  }

  @NotNull
  public static MethodReference createMethodReference(@NotNull Project project, @NotNull String text) {
    // As with function references, the appended semicolon completes the statement around the call
    // text.
    final MethodReference methodReference = createPhpPsiFromText(project, MethodReference.class, text + ";");
    return methodReference;
  }

  @Nullable
  public static PhpPsiElement createPhpPsiFromText(Project project, final TokenSet set, @NotNull String text) {
    // A one-slot array lets the anonymous visitor write the result.
    final PhpPsiElement[] ret = {null};
    createDummyFile(project, text).accept(new PhpElementVisitor() {

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        // On a match the element is stored and its children are not visited, but traversal goes on
        // through later siblings, so the last match that is not nested inside an earlier match
        // wins; null is returned when nothing in the set occurs.
        if (node != null && set.contains(node.getElementType())) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }

      @Override
      public void visitElement(PsiElement element) {
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  @NotNull
  public static PhpPsiElement createPhpPsiFromText(Project project, final IElementType type, @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        element.acceptChildren(this);
      }

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        // Same search as the TokenSet variant, matching one element type by identity, but a miss
        // fails the assertion instead of returning null.
        if (node != null && node.getElementType() == type) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    assert !ret.isNull() : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return ret.get();
  }

  @NotNull
  public static <T extends PhpPsiElement> T createPhpPsiFromText(@NotNull Project project, final Class<T> aClass, @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<PhpPsiElement>();
    final PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        // Stops descending at each instance of aClass while visiting later siblings, so the last
        // outermost instance is returned; a miss leaves null and fails the isInstance assertion.
        if (aClass.isInstance(element)) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    final PhpPsiElement element = ret.get();
    assert aClass.isInstance(element) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return (T)element;
  }

  @NotNull
  public static <T extends PsiElement> T createFromText(@NotNull Project project, Class<T> aClass, String text, int[] path) {
    PsiElement ret;
    PsiFile dummyFile = createDummyFile(project, text);
    ret = dummyFile;
    // Each path entry means: step down to the first child, then step right that many siblings; a
    // null step on the way fails the assertion instead of throwing.
    for (int skip : path) {
      assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
      ret = ret.getFirstChild();
      for (int i = 0; i < skip; i++) {
        assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        ret = ret.getNextSibling();
      }
    }
    assert aClass.isInstance(ret) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    //noinspection unchecked
    return (T)ret;
  }

  @Nullable
  public static <T extends PsiElement> T createFromText(@NotNull Project project, final Class<T> aClass, String text) {
    final PsiElement[] ret = {null};
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Every matching element is recorded and traversal still descends into it, so the last
        // match visited wins, which can be nested inside an earlier one; null when none is found.
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    //noinspection unchecked
    return (T)ret[0];
  }

  public static PsiElement createFromText(Project project, final IElementType elementType, String text) {
    final PsiElement[] ret = {null};
    createDummyFile(project, text).accept(new PhpElementVisitor() {

      @Override
      public void visitElement(PsiElement element) {
        ASTNode node = element.getNode();
        // Same last-visited rule as the class-based variant above, keyed on the node's element
        // type; returns null on no match.
        if (node != null && node.getElementType() == elementType) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  public static PsiFile createPsiFileFromText(final Project project, String text) {
    // Returns the parsed dummy file itself, with the open tag already prepended to the text.
    return createDummyFile(project, text);
  }

  @NotNull
  public static PhpExpressionCodeFragment createExpressionCodeFragment(@NotNull final Project project, @NotNull final CharSequence text, @Nullable final PsiElement context, final boolean isPhysical) {
    // Unlike the other builders, the text is not given an open tag or parsed through
    // createDummyFile; the fragment takes it with the optional context element and physical flag.
    String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    PhpExpressionCodeFragment fragment = new PhpExpressionCodeFragment(project, name, text, context, isPhysical);
    return fragment;
  }

  @NotNull
  public static PsiElement createOpConcat(@NotNull Project project) {
    // The snippet exists only to contain a "." concatenation operator, whose token element is
    // returned.
    PsiElement element = createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
    return element;
  }

  @NotNull
  public static PsiElement createOpConcatAsgn(@NotNull Project project) {
    // Parses a ".=" assignment and returns just the operator token.
    PsiElement element = createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
    return element;
  }

  @NotNull
  public static PsiElement createArrow(@NotNull Project project) {
    // Parses a property access to obtain the "->" token.
    PsiElement element = createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
    return element;
  }

  @NotNull
  public static PsiElement createComma(@NotNull Project project) {
    // The comma between the two parameters $a and $b is the element returned.
    PsiElement element = createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}");
    return element;
  }
}
