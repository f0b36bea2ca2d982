/*
 * Static helpers for PHP code insight, all working on PSI trees and holding no per-call state.
 * They read number and string literals as Java values, rank operator precedence, decide whether an
 * expression's result is used, and mark which document lines hold executable code. They also build
 * the shortest usable name for a class from the scope's use imports and namespace, judge whether
 * an import is unused, and classify how a variable is accessed for control flow. The import
 * helpers share one path: findScopeForUseOperator yields a file or namespace, collectImports
 * returns that scope's use lists, and callers scan those lists' declarations.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("Duplicates")
public final class PhpCodeInsightUtil {

  /**
   * Matches the only elements treated as holding use imports, a PHP file or a namespace;
   * isScopeForUseOperator and findScopeForUseOperator both test with it.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = new Condition<PsiElement>() {
    public boolean value(PsiElement element) {
      return element instanceof PhpFile
             || element instanceof PhpNamespace;

    }
  };

  public static Class<? extends PhpScopeHolder>[] SCOPE_HOLDERS = new Class[]{PhpFile.class, PhpNamespace.class, Function.class, Method.class};

  /**
   * Same test as the use-operator scope condition, but it also accepts any Function.
   */
  public static final Condition<PsiElement> SCOPE_HOLDERS_ = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpFile
             || element instanceof PhpNamespace
             || element instanceof Function;
    }
  };

  /**
   * Matches a switch as well as the four loop statements (for, while, do-while, foreach).
   */
  public static final Condition<PsiElement> LOOP_STATEMENTS = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpSwitch
             || element instanceof For
             || element instanceof While
             || element instanceof DoWhile
             || element instanceof ForeachStatement;
    }
  };

  /**
   * Accepts a use list only when it has no USE_BRACES child, so braced group imports are left out
   * of collectSimpleImports.
   */
  private static final Condition<PsiElement> SIMPLE_USE_LIST = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof PhpUseList && PhpPsiUtil.getChildOfType(element, PhpElementTypes.USE_BRACES) == null;
    }
  };

  private PhpCodeInsightUtil() {
  }

  /**
   * Yields a value only for a NUMBER element; any other element, an empty NUMBER node, or text the
   * parser rejects gives null. For example, integer text above 2147483647 fails Integer.parseInt
   * and returns null.
   */
  @Nullable
  public static Integer toInt(@NotNull PsiElement element) {
    ASTNode elementNode = element.getNode();

    IElementType elementType = elementNode.getElementType();
    if (PhpElementTypes.NUMBER.equals(elementType)) {
      ASTNode childNode = elementNode.getFirstChildNode(); //integer or float

      if (childNode == null) {
        return null;
      }

      IElementType childNodeType = childNode.getElementType();

      if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)) {
        try {
          return Integer.parseInt(childNode.getText());
        } catch (NumberFormatException exception) {
          return null;
        }
      } else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)) {
        // Float text is cast to int, which truncates toward zero: 2.9 gives 2 and -2.9 gives -2,
        // while a value beyond the int range clamps to Integer.MAX_VALUE or MIN_VALUE.
        try {
          return (int) Float.parseFloat(childNode.getText());
        } catch (NumberFormatException exception) {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Only a literal with no child PSI elements is converted; its raw text has the surrounding
   * quotes removed, so 'abc' gives abc, and escape sequences stay as written.
   */
  @Nullable
  public static String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
    if (stringLiteralExpression.getChildren().length == 0) {
      return StringUtil.stripQuotesAroundValue(stringLiteralExpression.getText());
    }

    // string with "-strings, "${}"-strings are not supported
    return null;
  }


  @Nullable
  public static String toString(@NotNull PsiElement element) {
    return toString(element, true);
  }

  /**
   * With allowCasting, a NUMBER element is returned as its source text unchanged, so 1.50 gives
   * "1.50". A STRING-typed element that is not a StringLiteralExpression gives null.
   */
  @Nullable
  public static String toString(@NotNull PsiElement element, boolean allowCasting) {
    ASTNode elementNode = element.getNode();

    IElementType elementType = elementNode.getElementType();
    if (PhpElementTypes.STRING == elementType) {
      if(element instanceof StringLiteralExpression) {
        return toString((StringLiteralExpression)element);
      }
    } else if (allowCasting && PhpElementTypes.NUMBER == elementType) {
      return element.getText();
    }


    return null;
  }

  /**
   * A bare constant used as a key yields its name, so $a[FOO] gives "FOO". String and number keys
   * go through toString with casting, and a missing key value gives null.
   */
  @Nullable
  public static String getKey(@NotNull ArrayIndex arrayIndex) {
    PsiElement value = arrayIndex.getValue();
    if (value != null) {
      return value instanceof ConstantReference ? ((ConstantReference) value).getName() : toString(value);
    }

    return null;
  }

  /**
   * A higher number binds tighter: comma is lowest at 0 and new or clone highest at 22. For a + b
   * * c, the multiplication ranks 15 against 14 for the plus. A token not listed here gives -1,
   * below every real operator.
   */
  public static int getOperatorPriority(@NotNull IElementType opType) {
    if (PhpTokenTypes.opCOMMA.equals(opType)) {
      return 0;
    } else if (PhpTokenTypes.opLIT_OR.equals(opType)) {
      return 1;
    } else if (PhpTokenTypes.opLIT_XOR.equals(opType)) {
      return 2;
    } else if (PhpTokenTypes.opLIT_AND.equals(opType)) {
      return 3;
    } else if (PhpTokenTypes.tsASGN_OPS.contains(opType)) {
      return 4;
    } else if (PhpTokenTypes.tsTERNARY_OPS.contains(opType)) {
      return 5;
    } else if (PhpTokenTypes.opOR.equals(opType)) {
      return 6;
    } else if (PhpTokenTypes.opAND.equals(opType)) {
      return 7;
    } else if (PhpTokenTypes.opBIT_OR.equals(opType)) {
      return 8;
    } else if (PhpTokenTypes.opBIT_XOR.equals(opType)) {
      return 9;
    } else if (PhpTokenTypes.opBIT_AND.equals(opType)) {
      return 10;
    } else if (PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(opType)) {
      return 11;
    } else if (PhpTokenTypes.tsCOMPARE_ORDER_OPS.contains(opType)) {
      return 12;
    } else if (PhpTokenTypes.tsSHIFT_OPS.contains(opType)) {
      return 13;
    } else if (PhpTokenTypes.opPLUS.equals(opType) || PhpTokenTypes.opMINUS.equals(opType) || PhpTokenTypes.opCONCAT.equals(opType)) {
      return 14;
    } else if (PhpTokenTypes.opMUL.equals(opType) || PhpTokenTypes.opDIV.equals(opType) ||
               PhpTokenTypes.opREM.equals(opType)) {
      return 15;
    } else if (PhpTokenTypes.opNOT.equals(opType)) {
      return 16;
    } else if (PhpTokenTypes.kwINSTANCEOF.equals(opType)) {
      return 17;
    } else if (PhpTokenTypes.tsCAST_OPS.contains(opType) || PhpTokenTypes.opSILENCE.equals(opType) || PhpTokenTypes.opBIT_NOT.equals(opType)) {
      return 18;
    } else if (PhpTokenTypes.opINCREMENT.equals(opType) || PhpTokenTypes.opDECREMENT.equals(opType)) {
      return 19;
    } else if (PhpTokenTypes.opEXP.equals(opType)) {
      return 20;
    } else if (PhpTokenTypes.chLBRACKET.equals(opType)) {
      return 21;
    } else if (PhpTokenTypes.kwCLONE.equals(opType) || PhpTokenTypes.kwNEW.equals(opType)) {
      return 22;
    }
    return -1;
  }

  /**
   * Finds the first GroupStatement among the function's descendants. No body at all counts as
   * empty, and so does a body whose only children are doc elements or non-PHP PSI such as
   * whitespace and comments.
   */
  public static boolean isEmptyBody(@NotNull Function function) {
    GroupStatement groupStatement = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
    if(groupStatement != null) {
      for (PsiElement psiElement : groupStatement.getChildren()) {
        if (psiElement instanceof PhpPsiElement && !(psiElement instanceof PhpDocPsiElement)) {
          return false;
        }
      }
    }

    return true;
  }

  public static boolean isDeclaredAsVoid(@NotNull Function function) {
    PhpDocComment docComment = function.getDocComment();
    if (docComment != null) {
      PhpDocReturnTag returnTag = docComment.getReturnTag();
      if (returnTag != null) {
        return PhpType.equals(returnTag.getType(), PhpType.VOID);
      }
    }
    return false;
  }

  public static final TokenSet tsASSOCIATIVE_OPS =
    TokenSet.create(
      PhpTokenTypes.opPLUS,
      PhpTokenTypes.opCONCAT
    );

  /**
   * True only for a constant reference named null in any letter case, such as NULL or Null. Every
   * other element, including a null argument, gives false.
   */
  public static boolean isNull(@Nullable PsiElement value) {
    if (value instanceof ConstantReference) {
      String name = ((ConstantReference) value).getName();
      if (name != null && PhpLangUtil.equalsIgnoreCase("null", name)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Looks at the parent of element. An expression that forms a plain statement, sits in a group or
   * use, or sits in a for header outside the condition part is unused. @ and ternary branches
   * defer to their own parent: in the statement $a ? f() : g(); the call f() climbs to the
   * ternary, whose statement parent yields false. The ternary condition counts as used.
   */
  public static boolean isResultUsed(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();

    IElementType parentNodeType = parent.getNode().getElementType();

    if (parent instanceof PhpUse) {
      return false;
    }

    // Only a parent whose node type is exactly STATEMENT discards the value; other Statement kinds
    // fall through to the later checks and count as using it.
    if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) {
      return false;
    }

    if (parent instanceof For) {
      // In for ($i = 0; $i < $n; $i++), only $i < $n is used; the init and step expressions return
      // false.
      if (ArrayUtil.contains(element, ((For) parent).getConditionalExpressions())) {
        return true;
      }
      return false;
    }

    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
      return false;
    }


    if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression)parent)) {
      return isResultUsed(parent);
    }

    if (parent instanceof TernaryExpression && element != ((TernaryExpression) parent).getCondition()) {
     return isResultUsed(parent);
    }

    return true;
  }

  public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
    return PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
    return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * True when the nearest preceding non-whitespace sibling is &, as with $v in foreach ($a as
   * &$v).
   */
  public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    return prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType();
  }

  // first element is 0!!!
  public static boolean[] getExecutableLinesMap(@NotNull Project project,
                                                @NotNull Document document,
                                                boolean allowFunctionMethodBlockCloseBrace,
                                                boolean allowClassBlockOpenBrace,
                                                boolean allowFunctionNameIdentifier) {
    // Every entry starts false, so a document whose PSI is not a PhpFile comes back with no
    // executable lines.
    int lineCount = document.getLineCount();
    boolean[] map = new boolean[lineCount];

    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (!(file instanceof PhpFile)) {
      return map;
    }

    int lineStart, lineEnd;

    for (int curLine = 0; curLine < lineCount; curLine++) {
      // If a line offset lookup throws, the map is returned at once, with only the lines already
      // scanned filled in and the rest left false.
      try {
        lineStart = document.getLineStartOffset(curLine);
        lineEnd = document.getLineEndOffset(curLine);
      } catch (IndexOutOfBoundsException e) {
        return map;
      }

      map[curLine] = hasExecutableElements(file, lineStart, lineEnd, allowFunctionMethodBlockCloseBrace, allowClassBlockOpenBrace, allowFunctionNameIdentifier);
    }

    return map;
  }

  /**
   * Walks the leaves in [startOffset, endOffset), skipping whitespace and anything inside a
   * comment, and returns true at the first leaf inside a Statement that is not a bare brace block.
   * The three flags add extra cases: a plain function's name identifier, the closing brace of a
   * body whose parent is a Function, and the opening brace of a class.
   */
  public static boolean hasExecutableElements(@NotNull PsiFile file,
                                              int startOffset,
                                              int endOffset,
                                              boolean allowFunctionMethodBlockCloseBrace,
                                              boolean allowClassBlockOpenBrace,
                                              boolean allowFunctionNameIdentifier) {
    if (!(file instanceof PhpFile)) {
      return false;
    }

    for (int off = startOffset; off < endOffset; ) {
      PsiElement element = file.findElementAt(off);
      if (element != null) {
        // The comment check includes the element itself (strict is false), so a comment token is
        // skipped as well as its inner parts.
        if (!(element instanceof PsiWhiteSpace) && PsiTreeUtil.getParentOfType(element, PsiComment.class, false) == null) {
          IElementType elementType = element.getNode().getElementType();

          // ignore braces
          if (elementType != PhpTokenTypes.chLBRACE) {
            if (allowFunctionNameIdentifier) {
              PsiElement elementParent = element.getParent();
              if (elementParent instanceof Function && !(elementParent instanceof Method) && elementType == PhpTokenTypes.IDENTIFIER) {
                return true;
              }
            }

            Statement statement = PsiTreeUtil.getParentOfType(element, Statement.class, false);

            if (statement != null) {
              if (!(statement instanceof GroupStatement)) { // skip plain braces block
                return true;
              } else if (allowFunctionMethodBlockCloseBrace && elementType == PhpTokenTypes.chRBRACE && statement.getParent() instanceof Function) { // function?
                return true;
              }
            }
          } else if (allowClassBlockOpenBrace && element.getParent() instanceof PhpClass) {
            return true;
          }
        }
      } else {
        // No leaf at this offset, so step one character and try again.
        off++; // continue search
        continue;
      }

      // Jumping to the leaf's end visits each multi-character token once and keeps the loop moving
      // forward.
      off = element.getTextRange().getEndOffset();
    }

    return false;
  }

  /**
   * For each type string, looks up every class with that FQN and asks for a method named
   * magicName. It is true when a match's containing class is not one PhpLangUtil.isObject reports.
   * A null name gives false.
   */
  public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
    if (magicName == null) {
      return false;
    }

    for (String fqn : type.getTypes()) {
      Collection<PhpClass> classes = index.getAnyByFQN(fqn);
      for (PhpClass aClass : classes) {
        Method method = aClass.findMethodByName(magicName);
        if (method != null) {
          PhpClass containingClass = method.getContainingClass();
          if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public static boolean isScopeForUseOperator(@NotNull PhpPsiElement element) {
    return USE_OPERATOR_SCOPES_CONDITION.value(element);
  }

  @Nullable
  public static PhpPsiElement findScopeForUseOperator(@NotNull PsiElement psiElement) {
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
  }

  /**
   * True when the reference has a namespace reference child, as in Foo\Bar or \Bar, and false for
   * a plain Bar.
   */
  public static boolean hasQualifier(@NotNull PhpReference reference) {
    //noinspection BooleanMethodIsAlwaysInverted
    return !PhpPsiUtil.getChildren(reference, PhpNamespaceReference.INSTANCEOF).isEmpty();
  }

  /**
   * Any backslash in the text counts as a qualifier.
   */
  public static boolean hasQualifier(@NotNull String name) {
    //noinspection ConstantConditions
    return name.contains("\\");
  }

  /**
   * Returns the shortest name for fqn in the scope. In the same namespace it returns the short
   * name, or the full fqn when an import already uses that short name. Otherwise it starts from
   * fqn, trimmed by the current namespace prefix when allowed, and then tries a candidate from
   * each import.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, boolean useCurrentNamespace) {
    PhpContractUtil.assertFqn(fqn);

    if (isSameNamespace(scopeForUseOperator, fqn)) {
      String shortName = PhpLangUtil.toShortName(fqn);
      if (isAliasUsed(scopeForUseOperator, shortName)) {
        return fqn;
      }
      return shortName;
    }

    String qualifiedName = fqn;
    if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace) {
      String namespaceFqn = ((PhpNamespace)scopeForUseOperator).getFQN();
      if (namespaceFqn != null && PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
        // With namespace FQN \App and fqn \App\Model\User, the prefix \App\ is trimmed and the
        // result is Model\User.
        String prefix = namespaceFqn + "\\";
        if (StringUtil.startsWith(fqn, prefix)) {
          qualifiedName = StringUtil.trimStart(fqn, prefix);
        }
      }
    }

    for (PhpUseList anImport : collectImports(scopeForUseOperator)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        String original = declaration.getFQN();
        if (!StringUtil.isEmpty(original) && PhpLangUtil.isFqn(original)) {
          String name = createQualifiedName(fqn, original, declaration.getAliasName());
          // An unqualified candidate replaces the result even when it is longer, and a later
          // unqualified candidate replaces an earlier one; a qualified candidate wins only when it
          // is shorter.
          if (name != null && (!hasQualifier(name) || name.length() < qualifiedName.length())) {
            qualifiedName = name;
          }
        }
      }
    }

    return qualifiedName;
  }

  /**
   * True when any import in the scope declares the given name, as its alias or its short name.
   */
  private static boolean isAliasUsed(@NotNull final PhpPsiElement scopeForUseOperator, @NotNull String name) {
    for (PhpUseList anImport : collectImports(scopeForUseOperator)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) {
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    return createQualifiedName(scopeForUseOperator, fqn, true);
  }

  /**
   * When the reference is itself the target of a non-trait use statement, it returns the full name
   * without its leading backslash, so \A\B gives A\B. Every other case defers to the scope-based
   * overload.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, @Nullable PhpReference nameHolder, boolean useCurrentNamespace) {
    if (nameHolder != null) {
      PsiElement parent = nameHolder.getParent();
      if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
        return StringUtil.trimStart(fqn, "\\"); // strict
      }
    }

    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace);
  }


  // with alias
  @Nullable
  public static String createQualifiedName(@NotNull String fqn, @NotNull String importedFqn, @Nullable String alias) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertFqn(importedFqn);
    PhpContractUtil.assertNoQualifier(alias);

    if (PhpLangUtil.equalsClassNames(fqn, importedFqn)) {
      return alias != null ? alias : PhpLangUtil.toShortName(fqn);
    }

    String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);
    if (isAliassed(importedFqn, parentNamespaceFQN)) {
      if (alias != null) {
        return alias + StringUtil.trimStart(fqn, importedFqn);
      }

      // Without an alias, the text up to the imported name's parent namespace is trimmed, so the
      // imported name's last segment leads the result, and any leading backslash left over is
      // removed.
      String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
      return StringUtil.trimStart(qualifiedName, "\\");
    }

    return null;
  }

  /**
   * Checks that parentNamespaceFQN is importedFqn itself or lies below it at a segment boundary.
   * With import \Lib\Util and parent \Lib\Utils, the prefix matches, but the character at index 9
   * is s, not a backslash, so the result is false.
   */
  private static boolean isAliassed(@NotNull String importedFqn, @NotNull String parentNamespaceFQN) {
    if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn)) {
      return false;
    }

    //noinspection SimplifiableIfStatement
    if (parentNamespaceFQN.length() == importedFqn.length()) {
      return true;
    }

    return parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0);
  }

  @NotNull
  public static List<PhpUseList> collectSimpleImports(@NotNull PhpPsiElement scopeForUseOperator) {
    return collectImports(scopeForUseOperator, SIMPLE_USE_LIST);
  }

  @NotNull
  public static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    return collectImports(scopeForUseOperator, PhpUseList.INSTANCEOF);
  }

  /**
   * Looks only at the first GroupStatement child of the scope and returns its matching use lists.
   * If that holds none and the scope has more than one child, the scope's own direct children are
   * tried. A scope with no GroupStatement child gives an empty list, and nested use lists are
   * never searched.
   */
  @NotNull
  private static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator, @NotNull Condition<PsiElement> condition) {
    GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
    if (groupStatement != null) {
      List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, condition);
      if (!children.isEmpty()) {
        return children;
      }
      else if (scopeForUseOperator.getChildren().length > 1) {
        List<PhpUseList> childrenFromScope = PhpPsiUtil.getChildren(scopeForUseOperator, condition);
        if (!childrenFromScope.isEmpty()) {
          return childrenFromScope;
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Returns only the namespaces that are direct children of the file's first GroupStatement child;
   * any other layout gives an empty list.
   */
  @NotNull
  public static List<PhpNamespace> collectNamespaces(@NotNull PsiFile phpFile) {
    GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
    if (groupStatement != null) {
      List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }

    return Collections.emptyList();
  }

  /**
   * A file scope matches only an fqn that has no parent namespace. A namespace scope compares
   * fqn's parent, made into an FQN, with the namespace's FQN. Any other scope gives false.
   */
  public static boolean isSameNamespace(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    PhpContractUtil.assertFqn(fqn);

    String parentNamespace = PhpLangUtil.getParentQualifiedName(fqn);


    if (scopeForUseOperator instanceof PhpFile) {
      //noinspection SimplifiableIfStatement
      if (StringUtil.isEmpty(parentNamespace)) { // root namespace
        return true;
      }
      else {
        return false;
      }
    }
    else if (scopeForUseOperator instanceof PhpNamespace) {
      return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(parentNamespace), ((PhpNamespace)scopeForUseOperator).getFQN());
    }
    else {
      return false;
    }
  }

  /**
   * The short name is taken when an import in the scope declares it for a different FQN, or when a
   * class in the scope has that name. The FQN check uses String.equals, so the import's FQN must
   * match fqn exactly.
   */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    PhpContractUtil.assertFqn(fqn);
    final String className = PhpLangUtil.toShortName(fqn);
    final Ref<Boolean> isNameAvailable = new Ref<Boolean>(true);

    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse use) {
        if (PhpLangUtil.equalsClassNames(className, use.getName()) && !fqn.equals(use.getFQN())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (PhpLangUtil.equalsClassNames(className, clazz.getName())) {
          isNameAvailable.set(false);
        }
      }

      // Once a conflict is found, descent stops, which cuts the walk short; the Ref is what lets
      // the anonymous visitor report back.
      @Override
      public void visitElement(PsiElement element) {
        if (isNameAvailable.get()) {
          super.visitElement(element);
        }
      }
    });

    return isNameAvailable.get();
  }

  /**
   * Returns the name already usable for fqn: the short name in the same namespace, otherwise the
   * alias or name of the first declaration whose target resolves by FQN to fqn, otherwise null.
   */
  @Nullable
  public static String alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
    if (isSameNamespace(scopeHolder, fqn)) {
      return PhpLangUtil.toShortName(fqn);
    }

    List<PhpUseList> lists = collectImports(scopeHolder);
    for (PhpUseList list : lists) {
      PhpUse[] declarations = list.getDeclarations();
      // An empty use list is skipped, and the search goes on with later lists.
      if (ArrayUtil.isEmpty(declarations)) {
        continue;
      }

      for (PhpUse declaration : declarations) {
        PhpReference reference = declaration.getTargetReference();
        if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
          String aliasName = declaration.getAliasName();

          return aliasName == null ? declaration.getName() : aliasName;
        }
      }
    }

    return null;
  }

  public static boolean isFullyQualified(@NotNull PhpReference reference) {
    return reference.getText().startsWith("\\");
  }

  /**
   * A reference inside a use statement supports import only when that use is a trait import; a
   * reference anywhere else does. The parent is taken through stubs when present.
   */
  public static boolean isImportSupported(@NotNull PhpReference reference) {
    PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
    if (parent instanceof PhpUse) {
      return ((PhpUse)parent).isTraitImport();
    }

    return true;
  }

  /**
   * Classifies access by the anchor's direct parent. In list($a, $b) = $c, $c is read and the
   * others are written. In $a += 1, $a is read-write and 1 is read. In $a = &$b, $a is write-ref
   * and $b is read-ref. Any parent not matched falls through to plain read.
   */
  @NotNull
  public static PhpAccessInstruction.Access getAccess(@NotNull PhpPsiElement anchor) {
    PsiElement variableParent = anchor.getParent();

    if (variableParent instanceof MultiassignmentExpression) {
      if (((MultiassignmentExpression)variableParent).getValue_2() != anchor) {
        return PhpAccessInstruction.Access.WRITE_ACCESS;
      }
      else {
        return PhpAccessInstruction.Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof SelfAssignmentExpression) {
      final SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression)variableParent;

      if (anchor == selfAssignmentExpression.getVariable()) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
      else {
        return PhpAccessInstruction.Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof AssignmentExpression) {
      boolean assignByReference = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression) variableParent);
      if (((AssignmentExpression) variableParent).getVariable() == anchor) {
        return assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
      }
      else {
        return assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof ForeachStatement) {
      ForeachStatement foreach = (ForeachStatement)variableParent;
      if (foreach.getKey() == anchor) {
        final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        // A foreach key or value with no preceding sibling matches neither branch and ends as a
        // plain read.
        if (prevSibling != null) {
          if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
            return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
          } else {
            return PhpAccessInstruction.Access.WRITE_ACCESS;
          }
        }
      } else if (foreach.getValue() == anchor) {
        final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        if (prevSibling != null) {
          if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
            return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
          } else {
            return PhpAccessInstruction.Access.WRITE_ACCESS;
          }
        }
      }
    }
    else if (variableParent instanceof UnaryExpression) {
      if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
    }
    else if (variableParent instanceof ParameterList && anchor instanceof Variable) {
      // Decided on each query: a variable passed as an argument reads by reference when it reports
      // write access, otherwise it is a plain read.
      return new PhpAccessInstruction.Access.DefaultAccess() {
        @Override
        public boolean isReadRef() {
          return ((Variable) anchor).isWriteAccess();
        }

        @Override
        public boolean isRead() {
          return !isReadRef();
        }

        @Override
        public String toString() {
          return PhpBundle.message("control.flow.access.variable.readOrReadRef");
        }
      };
    } else if (variableParent instanceof PhpUnset) {
      // unset of a variable is an unset access; an anchor that is not a Variable is only read.
      return anchor instanceof Variable ? PhpAccessInstruction.Access.UNSET_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    } else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      return PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
    } else if (variableParent instanceof Global) {
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    } else if (variableParent instanceof Catch) {
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    } else if (variableParent instanceof PhpUseList) {
      return PhpWorkaroundUtil.isReadReference(anchor) ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    } else if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.STATIC_STATEMENT)) {
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    }

    return PhpAccessInstruction.Access.READ_ACCESS;
  }

  /**
   * True only for $var->field, where the object part is a Variable named variableName and the
   * field is named fieldName. For ("this", "x"), $this->x matches but $other->x does not.
   */
  public static boolean isSameElementFieldReference(@Nullable PsiElement anchor, @NotNull CharSequence variableName, @NotNull CharSequence fieldName) {
    if (anchor instanceof FieldReference) {
      PhpExpression classReference = ((FieldReference)anchor).getClassReference();
      if (classReference instanceof Variable && PhpLangUtil.equalsVariableNames(variableName, ((Variable)classReference).getNameCS())) {
        if (PhpLangUtil.equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns false, treating the import as used, when there is no scope or no target, when the
   * target does not resolve to a class, or for a trait imported inside a class. A non-aliased
   * import whose class namespace equals the use's namespace is unused outright. Otherwise the
   * scope is searched for references to the class under its imported name.
   */
  public static boolean isUnused(@NotNull final PhpUse phpUse) {
    final PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return false;
    }

    final PhpReference targetReference = phpUse.getTargetReference();
    if (targetReference == null) {
      return false;
    }

    PsiElement element = targetReference.resolve();
    if (element instanceof PhpClass) {
      PhpClass aClass = (PhpClass)element;

      // a trait imported inside a class is not treated as unused
      if (aClass.isTrait() && PhpPsiUtil.getParentByCondition(phpUse, false, PhpClass.INSTANCEOF) != null) {
        return false;
      }

      final String aliasedName = phpUse.getName();
      boolean aliased = !PhpLangUtil.equalsClassNames(aClass.getName(), aliasedName);

      if (!aliased && PhpLangUtil.equalsClassNames(aClass.getNamespaceName(), phpUse.getNamespaceName())) {
        return true;
      }

      // An aliased import is searched through a wrapper that carries the alias name; a class
      // without an AST node cannot be wrapped and counts as used.
      PhpClass aliasedClass = !aliased ? aClass : (aClass.getNode() == null ? null : new PhpClassImpl.PhpAliasedClassWrapper(aClass, aliasedName));
      if (aliasedClass == null) {
        return false;
      }

      final LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);
      boolean hasRefs = PhpPsiUtil.hasReferencesInSearchScope(searchScope, aliasedClass, new CommonProcessors.FindProcessor<PsiReference>() {
        @Override
        protected boolean accept(PsiReference reference) {
          // A reference that is not a PhpPsiElement is accepted outright and marks the import as
          // used.
          if (!(reference instanceof PhpPsiElement)) {
            return true;
          }

          PhpPsiElement psiElement = (PhpPsiElement) reference;
          // For non-traits, references inside use statements, including this import itself, do not
          // count as a use.
          if (!aClass.isTrait() && PhpPsiUtil.getParentByCondition(psiElement, false, PhpUse.INSTANCEOF) != null) {
            return false; // skip use operators
          }

          String text = extractTypeText(psiElement);
          return PhpLangUtil.equalsClassNames(text, aliasedName);
        }

        @NotNull
        private String extractTypeText(@NotNull PsiElement reference) {
          String name = PhpLangUtil.toName(reference.getText());

          // cut array brackets
          int i = name.indexOf("[");
          // Cuts at the first [, so text read as Foo[] compares as Foo; a [ at index 0 is left in
          // place.
          return i > 0 ? name.substring(0, i) : name;
        }
      });

      return !hasRefs;
    }

    return false;
  }

  /**
   * Joins the type strings with |, shortening each FQN through createQualifiedName in the scope
   * and skipping strings that start with ?. The order follows the type set's iteration. A null
   * scope gives an empty string.
   */
  @NotNull
  public static String toQualifiedPresentation(@NotNull PhpType phpType, @Nullable PhpPsiElement scopeForUseOperator) {
    if (scopeForUseOperator == null) {
      return "";
    }

    final Set<String> types = phpType.getTypes();
    final StringBuilder typeBuilder = new StringBuilder();
    // The flag turns true after the first written type, so a separator goes before every type
    // except the first.
    boolean first = false;
    for (String type : types) {
      if (type.startsWith("?")) {
        continue;
      }

      if (!first) {
        first = true;
      }
      else {
        typeBuilder.append("|");
      }

      String normalizedType = PhpType.toString(type);
      if (PhpLangUtil.isFqn(normalizedType)) {
        typeBuilder.append(PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, normalizedType, true));
      }
      else {
        typeBuilder.append(normalizedType);
      }
    }

    return typeBuilder.toString();
  }

  /**
   * Two nulls or the same instance match, one null does not, and otherwise the full names are
   * compared.
   */
  public static boolean isSameNamespace(@Nullable PhpNamespaceReference namespaceReference1, @Nullable PhpNamespaceReference namespaceReference2) {
    if (namespaceReference1 == namespaceReference2) {
      return true;
    }

    if (namespaceReference1 == null || namespaceReference2 == null) {
      return false;
    }

    return PhpLangUtil.equalsClassNames(namespaceReference1.getFullName(), namespaceReference2.getFullName());
  }

  /**
   * Compares the names as written, not as resolved. Both must have name nodes with equal text and
   * equal namespace qualifiers, so Foo against \A\Foo fails because only one side has a qualifier.
   */
  public static boolean isSameClass(@NotNull ClassReference classReference, @NotNull PhpDocType phpDocType) {
    final ASTNode phpDocNameNode = phpDocType.getNameNode();
    final ASTNode classReferenceNameNode = classReference.getNameNode();

    return phpDocNameNode != null &&
           classReferenceNameNode != null &&
           PhpLangUtil.equalsClassNames(phpDocNameNode.getChars(), classReferenceNameNode.getChars()) &&
           isSameNamespace(
             (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(phpDocType, PhpNamespaceReference.INSTANCEOF),
             (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(classReference, PhpNamespaceReference.INSTANCEOF)
           );
  }

  /**
   * Concatenates the immediate namespace name with the name; nullize turns an empty result into
   * null.
   */
  @Nullable
  public static String getImmediateFQN(@NotNull final PhpReference phpReference) {
    return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
  }

  /**
   * Maps each imported name (alias or short name) to its FQN, then each class declared in the
   * scope to its own FQN. Classes are added second, so a class overwrites an import of the same
   * name.
   */
  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    final Map<String, String> aliases = new THashMap<String, String>();
    List<PhpUseList> lists = collectImports(scopeHolder);
    for (PhpUseList list : lists) {
      for (PhpUse declaration : list.getDeclarations()) {
        String original = declaration.getFQN();
        String name = declaration.getName();
        aliases.put(name, original);
      }
    }

    // collect real name
    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
          aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        // Descent goes explicitly through group statements so that classes nested in them are
        // reached as well.
        groupStatement.acceptChildren(this);
      }
    });

    return aliases;
  }
}
