/*
 * Builds PHP PSI elements by wrapping caller text in a throwaway PHP file, parsing it and pulling
 * the wanted node out of the resulting tree. Nearly every public method goes through
 * createDummyFile, which adds the "<?php\n" open tag, and then through one of several lookups: by
 * PSI class, by element type, by TokenSet, or by a fixed walk of first-child and next-sibling
 * steps. The visitor lookups keep overwriting their result as traversal goes on, so a later match
 * replaces an earlier one. The returned elements belong to the dummy file, not to any file the
 * caller edits.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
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
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates PHP PSI elements by parsing element text in a dummy file
 */
public class PhpPsiElementFactory {
  /**
   * Its assertTrue calls check caller preconditions, such as variable names without "$" and
   * namespace references without a trailing backslash.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.lang.psi.PhpPsiElementFactory");
  /**
   * Prefix of every assertion message; the full text of the dummy file is appended after it so the
   * failing snippet can be seen.
   */
  private static final String CANNOT_CREATE_ELEMENT_FROM_TEXT = "cannot create element from text:\n";

  private PhpPsiElementFactory() {
  }

  /**
   * The fqn is placed verbatim after "extends", so "Foo\Bar" parses as "class A extends Foo\Bar
   * {}".
   */
  public static PsiElement createExtendsList(final Project project, final String fqn) {
    return createPhpPsiFromText(project, ExtendsList.class, "class A extends " + fqn + " {}");
  }

  @NotNull
  public static Method createClassEmptyConstructor(@NotNull final Project project) {
    // Reuses createMethod, so the text is parsed inside a dummy "class A{...}".
    final Method method = createMethod(project, "public function __construct(){ }");
    return method;
  }

  @NotNull
  public static ConstantReference createConstantReference(final Project project, @NotNull final String constantName) {
    // The bare name is parsed as a whole file, and the search descends into every element, so the
    // last ConstantReference in traversal order wins.
    final ConstantReference element = createFromText(project, ConstantReference.class, constantName);
    // Only this assert backs the @NotNull; with assertions disabled a null result is returned as
    // is.
    assert element != null : "createConstantReference failed for '" + constantName + "'";
    return element;
  }

  @NotNull
  public static ClassConstantReference createClassConstantReferenceUsingSelf(final Project project, @NotNull final String constantName) {
    // The reference sits inside a method body because "self::" needs a class context to parse as a
    // class constant access.
    final String exprBuilder = "class A{\npublic function f(){\nself::" + constantName + ";\n}\n}";
    final ClassConstantReference element = createFromText(project, ClassConstantReference.class, exprBuilder);
    assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReferenceUsingSelf(final Project project, @NotNull final String fieldName) {
    // The "$" is added here, so fieldName must not carry it; "x" yields "self::$x".
    final String exprBuilder = "class A{\npublic function f(){\nself::$" + fieldName + "\n}}";
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReferenceUsingThis(final Project project, @NotNull final String fieldName) {
    // fieldName goes after "->" without a "$", so "x" yields "$this->x".
    final String exprBuilder = "class A{\npublic function f(){\n$this->" + fieldName + "\n}}";
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static FieldReference createFieldReference(final Project project, @NotNull final String objectParam, @NotNull final String fieldName) {
    // objectParam gets the "$" prefix, so ("obj", "x") yields "$obj->x".
    final String exprBuilder = "class A{\npublic function f(){\n$" + objectParam + "->" + fieldName + "\n}}";
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  @NotNull
  public static Parameter createParameter(final Project project, @NotNull final String parameterName) {
    // Adds the "$" and delegates, so "a" becomes the parameter text "$a".
    final Parameter parameter = createComplexParameter(project, "$" + parameterName);
    return parameter;
  }

  @NotNull
  public static Parameter createComplexParameter(final Project project, @NotNull final String parameterText) {
    // parameterText may carry a type or default, e.g. "int $a = 1" gives "function foo(int $a =
    // 1){}". If it holds several parameters, later siblings overwrite earlier matches, so "$a,$b"
    // returns the Parameter for $b.
    final String builder = "function foo(" + parameterText + "){}";
    final Parameter parameter = createPhpPsiFromText(project, Parameter.class, builder);
    return parameter;
  }

  @NotNull
  public static Variable createVariable(@NotNull final Project project, @NotNull String variableName, final boolean dollarPrefix) {
    // The caller passes the bare name; the "$" is added below only when dollarPrefix is set.
    LOG.assertTrue(!variableName.startsWith("$"));

    final String text;
    // With dollarPrefix, "x" becomes the statement "$x;".
    if (dollarPrefix) {
      text = "$" + variableName + ";";
    }
    else {
      // Without it, "x" becomes "\"${x}\";", so the Variable is the one inside the ${...}
      // interpolation of a double-quoted string.
      text = "\"${" + variableName + "}\";";
    }

    final Variable variable = createPhpPsiFromText(project, Variable.class, text);
    return variable;
  }

  @NotNull
  private static PsiFile createDummyFile(final Project project, final String fileText) {
    // The modification stamp is the current time and PSI events are off for this file. The
    // "<?php\n" prefix means callers pass code without an open tag.
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                                                                                PhpFileType.INSTANCE,
                                                                                "<?php\n" + fileText, System.currentTimeMillis(), false);
    return file;
  }

  @NotNull
  public static Statement createStatement(@NotNull final Project project, @NotNull final String statementText) {
    // The path walks from the file: first to its first child, then to that node's first child
    // followed by two next-sibling steps, i.e. the third child of the file's first child.
    final Statement statement =
      createFromText(project, Statement.class, statementText, new int[]{0, 2});
    return statement;
  }

  @NotNull
  public static ClassReference createClassReference(@NotNull final Project project, @NotNull final String qualifiedName) {
    final ClassReference reference =
      createPhpPsiFromText(project, ClassReference.class, "function f() : " + qualifiedName);
    return reference;
  }

  @NotNull
  public static PhpReturnType createReturnType(@NotNull final Project project, @NotNull final String returnType) {
    // returnType may hold a nullable or other type text, placed after the colon just as in
    // createClassReference.
    final PhpReturnType type = createPhpPsiFromText(project, PhpReturnType.class, "function f() : " + returnType);
    return type;
  }

  @NotNull
  public static PhpReturn createReturnStatement(@NotNull final Project project, @Nullable final String argument) {
    final StringBuilder statementTextBuilder = new StringBuilder();
    statementTextBuilder.append("return");
    // A null argument produces "return;", while "1" produces "return 1;".
    if (argument != null) {
      statementTextBuilder.append(" ").append(argument);
    }
    statementTextBuilder.append(";");

    final PhpReturn pr = createPhpPsiFromText(project, PhpReturn.class, statementTextBuilder.toString());
    return pr;
  }

  @NotNull
  public static Function createFunction(@NotNull final Project project, @NotNull final String text) {
    // text must be a complete function declaration; children of the first matching Function are
    // not searched.
    final Function function = createPhpPsiFromText(project, Function.class, text);
    return function;
  }

  @NotNull
  public static FunctionReference createFunctionReference(@NotNull final Project project, @NotNull final String text) {
    // The ";" turns the call text into a statement, e.g. "foo(1)" becomes "foo(1);".
    final FunctionReference reference = createPhpPsiFromText(project, FunctionReference.class, text + ";");
    return reference;
  }

  @NotNull
  public static Method createMethod(@NotNull final Project project, @NotNull final String text) {
    // Methods only parse inside a class body, so the text is wrapped in "class A{...}".
    final String dummyFileTextBuilder = "class A{" + text + "}";
    final Method method = createPhpPsiFromText(project, Method.class, dummyFileTextBuilder);
    return method;
  }

  @NotNull
  public static MethodReference createMethodReference(@NotNull final Project project, @NotNull final String text) {
    // text must include the receiver, e.g. "$a->b()", which is parsed as "$a->b();".
    final MethodReference reference = createPhpPsiFromText(project, MethodReference.class, text + ";");
    return reference;
  }

  @Nullable
  public static PhpPsiElement createPhpPsiFromText(final Project project, final TokenSet set, @NotNull final String text) {
    // A one-element array lets the anonymous visitor write the result back to this method.
    final PhpPsiElement[] ret = new PhpPsiElement[]{null};

    final PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        final ASTNode node = element.getNode();
        // On a match the element is stored and its children are skipped; traversal of later
        // siblings continues, so a later match replaces it. Returns null if no element type is in
        // the set.
        if (node != null && set.contains(node.getElementType())) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }

      @Override
      public void visitElement(final PsiElement element) {
        // Non-PHP elements, including the file itself, are not matched but still searched through.
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  @NotNull
  public static PhpPsiElement createPhpPsiFromText(final Project project, final IElementType type, @NotNull final String text) {
    // Same search as the TokenSet variant but compares one element type by identity, and asserts
    // instead of returning null.
    final Ref<PhpPsiElement> ret = new Ref<PhpPsiElement>();

    final PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(final PsiElement element) {
        element.acceptChildren(this);
      }

      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        final ASTNode node = element.getNode();
        if (node != null && node.getElementType() == type) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    // Enforced only with assertions enabled; otherwise null is returned despite @NotNull.
    assert !ret.isNull() : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    //noinspection ConstantConditions
    return ret.get();
  }

  @NotNull
  public static <T extends PhpPsiElement> T createPhpPsiFromText(@NotNull final Project project, final Class<T> aClass, @NotNull final String text) {
    final Ref<PhpPsiElement> ret = new Ref<PhpPsiElement>();

    final PsiFile dummyFile = createDummyFile(project, text);
    // The recursive visitor reaches PHP elements under non-PHP nodes without a visitElement
    // override.
    dummyFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        // An instance check, so subclasses of aClass match too.
        if (aClass.isInstance(element)) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    // The isInstance check guards the unchecked cast below.
    assert ret.get() != null && aClass.isInstance(ret.get()) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    //noinspection unchecked,ConstantConditions
    return (T)ret.get();
  }

  @NotNull
  public static <T extends PsiElement> T createFromText(@NotNull final Project project, final Class<T> aClass, final String text, final int[] path) {
    final PsiFile dummyFile = createDummyFile(project, text);
    PsiElement ret = dummyFile;

    // Each path entry means: step to the first child, then take skip next siblings. For {0,2} that
    // is first child, then first child plus two siblings.
    for (int skip : path) {
      // A null here means the tree is shallower than the path expects for this text.
      assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
      ret = ret.getFirstChild();
      for (int i = 0; i < skip; i++) {
        assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        ret = ret.getNextSibling();
      }
    }

    // Guards the unchecked cast; the walk may land on a node of another class if the text parses
    // differently.
    assert aClass.isInstance(ret) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    //noinspection unchecked,ConstantConditions
    return (T)ret;
  }

  @Nullable
  public static <T extends PsiElement> T createFromText(@NotNull final Project project, final Class<T> aClass, final String text) {
    final PsiElement[] ret = new PsiElement[]{null};
    final PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(final PsiElement element) {
        // Every element reaching visitElement is checked and its children are still visited, so a
        // nested or later match replaces an earlier one; null when nothing matches.
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return (T)ret[0];
  }

  public static PsiWhiteSpace createWhiteSpace(final Project project) {
    // Builds its own file instead of calling createDummyFile, because that would prepend
    // "<?php\n"; here the text is the open tag plus one space.
    final PsiFile psiFile =
      PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE,
                                                             "<?php ", System.currentTimeMillis(), false);
    // The second top-level child is cast to PsiWhiteSpace; a different tree shape would throw
    // ClassCastException.
    return (PsiWhiteSpace)psiFile.getChildren()[1];
  }

  @Nullable
  public static <T extends PsiElement> T createFirstFromText(@NotNull final Project project, final Class<T> aClass, final String text) {
    final PsiElement[] ret = new PsiElement[]{null};

    final PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(final PsiElement element) {
        // Unlike createFromText, a match stops descent into that element, though later siblings
        // may still replace it.
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    return (T)ret[0];
  }

  public static PsiElement createFromText(final Project project, final IElementType elementType, final String text) {
    final PsiElement[] ret = new PsiElement[]{null};

    final PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(final PsiElement element) {
        final ASTNode node = element.getNode();
        // Element types are compared by identity; leaf tokens also reach visitElement, so this is
        // how single tokens are lifted out. Children are searched even after a match.
        if (node != null && node.getElementType() == elementType) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  public static PsiFile createPsiFileFromText(final Project project, final String text) {
    // Returns the parsed file whole; the text is given without an open tag, since createDummyFile
    // adds "<?php\n".
    final PsiFile dummyFile = createDummyFile(project, text);
    return dummyFile;
  }

  @NotNull
  public static PhpExpressionCodeFragment createExpressionCodeFragment(@NotNull final Project project, @NotNull final CharSequence text, @Nullable final PsiElement context, final boolean isPhysical) {
    // The name only gives the fragment the PHP extension; context and isPhysical are passed
    // through to the fragment.
    final String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    final PhpExpressionCodeFragmentImpl impl = new PhpExpressionCodeFragmentImpl(project, name, text, context, isPhysical);
    return impl;
  }

  @NotNull
  public static PhpTypeCodeFragment createTypeCodeFragment(@NotNull final Project project, @NotNull final CharSequence text, @Nullable final PsiElement context, final boolean isPhysical) {
    final String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    final PhpTypeCodeFragment fragment = new PhpTypeCodeFragment(project, name, text, context, isPhysical);
    return fragment;
  }

  @NotNull
  public static PsiElement createOpConcat(@NotNull final Project project) {
    // The token is taken from the smallest snippet that contains it; here the "." of a
    // concatenation.
    final PsiElement element = createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
    return element;
  }

  @NotNull
  public static PsiElement createOpConcatAsgn(@NotNull final Project project) {
    // ".=" only appears in an assignment, so the snippet assigns to $a.
    final PsiElement element = createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
    return element;
  }

  @NotNull
  public static PsiElement createArrow(@NotNull final Project project) {
    final PsiElement element = createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
    return element;
  }

  @NotNull
  public static PsiElement createScopeResolution(@NotNull final Project project) {
    final PsiElement element = createFromText(project, PhpTokenTypes.SCOPE_RESOLUTION, "$a::b;");
    return element;
  }

  public static PsiElement createQuest(@NotNull final Project project) {
    // "?" is taken from a nullable return type; no @NotNull here, so a missing token returns null.
    return createFromText(project, PhpTokenTypes.opQUEST, "function f():?string");
  }

  public static PsiElement createColon(@NotNull final Project project) {
    // The colon comes from the return type declaration of an empty function header.
    return createFromText(project, PhpTokenTypes.opCOLON, "function f():string");
  }

  @NotNull
  public static PsiElement createComma(@NotNull final Project project) {
    // The comma comes from a two-parameter list.
    final PsiElement element = createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}");
    return element;
  }

  @NotNull
  public static PhpUseList createUseStatement(@NotNull final Project project, @NotNull final String fqn, @Nullable final String alias) {
    // Delegates with no keyword, producing a plain class import.
    final PhpUseList list = createUseStatementWithKeyword(project, null, fqn, alias);
    return list;
  }

  @NotNull
  public static PhpUseList createUseStatementWithKeyword(@NotNull final Project project, @Nullable final String keyword,
                                                         @NotNull final String fqn, @Nullable final String alias) {
    // Checks fqn via PhpContractUtil.assertFqn and that alias has no qualifier before any text is
    // built.
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertNoQualifier(alias);

    final StringBuilder builder = new StringBuilder("<?php\nuse ");

    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }

    // A leading backslash is dropped, so keyword "function", fqn "\Foo\bar" and alias "baz" give
    // "use function Foo\bar as baz;".
    builder.append(StringUtil.trimStart(fqn, "\\"));
    if (StringUtil.isNotEmpty(alias)) {
      builder.append(" as ").append(alias);
    }
    builder.append(";\n");

    final PhpUseList list = createFromText(project, PhpUseList.class, builder.toString());
    return list;
  }

  @NotNull
  public static PhpUseList createGroupUseStatementWithKeyword(@NotNull final Project project, @Nullable final String keyword,
                                                              @NotNull final String fqn,
                                                              @NotNull final Collection<PhpGroupUseElement> uses) {
    PhpContractUtil.assertFqn(fqn);

    final StringBuilder builder = new StringBuilder("<?php\nuse ");

    // A list-level keyword applies to every element of the group.
    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }

    // The brace follows the fqn with nothing in between, so fqn "\Foo\" gives "use Foo\{".
    builder.append(StringUtil.trimStart(fqn, "\\"));
    builder.append('{');
    boolean first = true;

    for (PhpGroupUseElement use : uses) {
      // Commas go before every element except the first, so elements B and c produce "B,c".
      if (!first) {
        builder.append(',');
      }
      else {
        first = false;
      }

      if (StringUtil.isNotEmpty(use.keyword)) {
        // A per-element keyword is allowed only when the list-level keyword is empty; both
        // together fail this assertion.
        LOG.assertTrue(StringUtil.isEmpty(keyword), "Either a PhpUseList or PhpUse level keyword must be provided, not both");
        builder.append(use.keyword).append(" ");
      }

      builder.append(use.name);

      // An element (null, "c", "d") adds "c as d"; an empty alias adds nothing.
      if (StringUtil.isNotEmpty(use.alias)) {
        PhpContractUtil.assertNoQualifier(use.alias);
        builder.append(" as ").append(use.alias);
      }
    }
    builder.append("};\n");

    final PhpUseList list = createFromText(project, PhpUseList.class, builder.toString());
    return list;
  }

  @NotNull
  public static PhpNamespaceReference createNamespaceReference(@NotNull final Project project,
                                                               @NotNull final String namespaceReference,
                                                               final boolean phpDoc) {
    // The code appends "\Bar" or "\A" itself, so a trailing backslash would produce a double
    // separator and empty text no namespace.
    LOG.assertTrue(!StringUtil.endsWith(namespaceReference, "\\"));
    LOG.assertTrue(!StringUtil.isEmpty(namespaceReference));

    if (phpDoc) {
      // In doc comment form "Foo\Sub" is parsed from "@var Foo\Sub\Bar", where the namespace part
      // is a PhpNamespaceReference.
      final PhpNamespaceReference reference =
        createFromText(project, PhpNamespaceReference.class, "<?php\n/*** @var " + namespaceReference + "\\Bar */\n");
      return reference;
    }
    else {
      final PhpNamespaceReference reference =
        createFromText(project, PhpNamespaceReference.class, "<?php\nnew " + namespaceReference + "\\A();\n");
      return reference;
    }
  }

  @NotNull
  public static PhpDocType createPhpDocType(@NotNull final Project project, @NotNull final String qualifiedName) {
    final PhpDocType type = createPhpPsiFromText(project, PhpDocType.class, "/** @var " + qualifiedName + "  */\n");
    return type;
  }

  @NotNull
  public static PhpDocRef createPhpDocRef(@NotNull final Project project, @NotNull final String name) {
    // Same as createPhpDocType but uses "@see", which parses the name as a PhpDocRef.
    final PhpDocRef ref = createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + name + "  */\n");
    return ref;
  }
}
