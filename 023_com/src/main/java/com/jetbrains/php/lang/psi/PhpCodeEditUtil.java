/*
 * Static helpers that rewrite PHP PSI trees in place: they insert statements and class members,
 * delete, negate or parenthesize expressions, move references and use lists to another namespace,
 * and add doc comments or `@method` tags. Most helpers build new PSI from PHP text through
 * PhpPsiElementFactory and then add it, replace with it or delete around it. Callers pair
 * needToParenthesizeWhenReplace with parenthesize, which is what replace does. The namespace
 * helpers call down from replaceNamespaceReference through replaceNamespaceReferenceForUse to the
 * private reference and use-list editors. Doc comment insertion commits the document before
 * reformatting, so the PSI it reads matches the text.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.arrangement.MemberOrderService;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCodeEditUtil {
  /**
   * Private so the class is only used through its static methods.
   */
  private PhpCodeEditUtil() {
  }

  /**
   * Inserts statement just before the statement that encloses point and returns the copy actually
   * placed in the tree. When the anchor is a lone body of another statement, the anchor is first
   * wrapped in braces so the new statement ends up in the same body.
   */
  @NotNull
  public static Statement putStatementBefore(@NotNull PsiElement point, @NotNull Statement statement) {
    // The non-strict lookup lets point itself be the anchor when it is a statement.
    PsiElement at = PsiTreeUtil.getParentOfType(point, Statement.class, false);
    if (at instanceof PhpCase) {
      // A case label is not a place to insert, so the search climbs strictly past it to the
      // statement that holds the switch.
      at = PsiTreeUtil.getParentOfType(at, Statement.class, true);
    }

    if (at instanceof GroupStatement) {
      // Inside a block, the anchor becomes the block's direct child that holds point, so the
      // insertion lands right before that line and not before the whole block.
      at = findChildAncestor(at, point);
    }

    assert at != null;

    PsiElement parent = at.getParent();
    // For `if ($a) foo();` the body `foo();` is replaced by a braced group, giving `if ($a) {
    // new(); foo(); }`.
    if (parent instanceof Statement && !(parent instanceof GroupStatement)) {  // create a new parent
      PsiElement context = at.copy();

      Project project = point.getProject();
      GroupStatement group =
        (GroupStatement)at.replace(PhpPsiElementFactory.createFromText(project, GroupStatement.class, "if(true){}"));
      // The copy goes after the group's first child, which for `{}` is the opening brace, and
      // becomes the new anchor.
      at = group.addAfter(context, group.getFirstChild());
    }
    Statement inserted = (Statement) at.getParent().addBefore(statement, at);
    return inserted;
  }

  /**
   * Returns the direct child of outerElement that is innerElement or contains it, found by
   * scanning the children from first to last. The assertion requires innerElement to lie strictly
   * inside outerElement.
   */
  @NotNull
  public static PsiElement findChildAncestor(@NotNull PsiElement outerElement, @NotNull PsiElement innerElement) {
    assert PsiTreeUtil.isAncestor(outerElement, innerElement, true);
    for (PsiElement curElement = outerElement.getFirstChild(); curElement != null; curElement = curElement.getNextSibling()) {
      if (PsiTreeUtil.isAncestor(curElement, innerElement, false)) {
        return curElement;
      }
    }
    assert false;
    return null;
  }

  /**
   * Removes the expression only when it stands alone as an expression statement, deleting the
   * statement and the whitespace after it. It returns false and leaves the tree untouched when the
   * expression is part of a larger construct.
   */
  public static boolean deleteExpression(@NotNull PhpExpression expression) {
    PsiElement parent = expression.getParent();
    IElementType parentType = parent.getNode().getElementType();
    if (PhpElementTypes.STATEMENT.equals(parentType)) {
      // The sibling is read before the statement is deleted, because afterwards the statement no
      // longer has a place in the tree.
      PsiElement nextSibling = parent.getNextSibling();
      if (nextSibling instanceof PsiWhiteSpace) {
        nextSibling.delete();
      }
      parent.getParent().deleteChildRange(parent, parent);
      return true;
    }

    return false;
  }

  /**
   * Returns a new element parsed from the wrapped text, for example `$a + $b` gives `($a + $b)`.
   * The argument is not changed, and the caller must put the result into the tree.
   */
  @NotNull
  public static PhpExpression parenthesize(@NotNull PhpExpression expression) {
    Project project = expression.getProject();
    String newText = '(' + expression.getText() + ')';
    ParenthesizedExpression parenthesizedExpression =
      PhpPsiElementFactory.createPhpPsiFromText(project, ParenthesizedExpression.class, newText);
    return parenthesizedExpression;
  }

  /**
   * Builds a new negation from text. References and parenthesized expressions get `!` directly
   * (`$x` gives `!$x`), and everything else is wrapped first (`$a && $b` gives `!($a && $b)`) so
   * that `!` binds to the whole expression.
   */
  @NotNull
  public static UnaryExpression negate(@NotNull PhpExpression expression) {
    String expressionText = expression.getText();
    StringBuilder textBuilder = new StringBuilder();
    textBuilder.append("!");
    if(expression instanceof PhpReference || expression instanceof ParenthesizedExpression) {
      textBuilder.append(expressionText);
    }
    else {
      textBuilder.append("(").append(expressionText).append(")");
    }

    UnaryExpression negation = PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), UnaryExpression.class, textBuilder.toString());
    return negation;
  }

  /**
   * Returns true when putting elementToReplace in place of elementToBeReplaced needs parentheses
   * to keep its meaning. That can only happen when the parent is an expression, and the answer is
   * false for every parent type not listed.
   */
  public static boolean needToParenthesizeWhenReplace(@NotNull PsiElement elementToBeReplaced,
                                                      @NotNull PsiElement elementToReplace) {
    PsiElement parent = elementToBeReplaced.getParent();

    if (!(parent instanceof PhpExpression)) {
      return false;
    }

    // Under any expression parent, a unary replacement is always wrapped.
    if (elementToReplace instanceof UnaryExpression) {
      return true;
    }

    if (parent instanceof BinaryExpression) {
      if (elementToReplace instanceof BinaryExpression) {
        final IElementType parentOperationType = ((BinaryExpression)parent).getOperationType();
        final IElementType elementToReplaceOperationType = ((BinaryExpression)elementToReplace).getOperationType();
        // The same operator nested again keeps its grouping without parentheses only if the
        // operator is in the associative set, so for example a non-associative `-` inside `-` is
        // wrapped.
        if (parentOperationType == elementToReplaceOperationType) {
          return !PhpCodeInsightUtil.tsASSOCIATIVE_OPS.contains(parentOperationType);
        }
        return true;
      }
    }
    else if (parent instanceof UnaryExpression) {
      // An operand of a unary operator is always wrapped, so `!$x` with `$x` replaced by `$a ||
      // $b` becomes `!($a || $b)`.
      return true;
    }

    return false;
  }

  /**
   * Replaces the element, wrapping the new expression in parentheses when the parent needs it, and
   * returns the element the tree now holds.
   */
  public static PsiElement replace(@NotNull PsiElement elementToBeReplaced, @NotNull PhpExpression elementToReplace) {
    if (needToParenthesizeWhenReplace(elementToBeReplaced, elementToReplace)) {
      return elementToBeReplaced.replace(parenthesize(elementToReplace));
    }
    return elementToBeReplaced.replace(elementToReplace);
  }

  /**
   * Elements are equivalent if their PSI is structurally equal. Failing that, two string literals
   * are also equivalent when their decoded contents match, so `'a'` and `"a"` compare equal.
   */
  public static boolean isEquivalent(@NotNull PsiElement sample, @NotNull PsiElement element) {
    if (PsiEquivalenceUtil.areElementsEquivalent(sample, element)) {
      return true;
    }
    // compare string literal with different quotes type
    if (sample instanceof StringLiteralExpression && element instanceof StringLiteralExpression) {
      String sampleString = PhpCodeInsightUtil.toString( (StringLiteralExpression)sample );
      // A sample that cannot be turned into a plain string never matches another literal.
      if ( sampleString == null ) {
        return false;
      }
      return sampleString.equals(PhpCodeInsightUtil.toString((StringLiteralExpression)element));
    }
    return false;
  }

  /**
   * Uses the first namespace reference found anywhere under the class reference as the part to
   * replace.
   */
  public static void replaceNamespaceReference(@NotNull PhpPsiElement classReference, @Nullable String newNamespaceQualifiedName) {
    PhpNamespaceReference namespaceReference = PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class);

    replaceNamespaceReference(classReference, newNamespaceQualifiedName, namespaceReference);
  }

  /**
   * Outside a use list, an empty or null namespace removes the existing qualifier. The root
   * namespace rebuilds the whole reference as `\Name`, and any other namespace replaces the
   * qualifier or adds one in front. Inside a use list the work goes to
   * replaceNamespaceReferenceForUse, with null treated as an empty name.
   */
  public static void replaceNamespaceReference(@NotNull PhpPsiElement classReference,
                                               @Nullable String newNamespaceQualifiedName,
                                               @Nullable PhpNamespaceReference namespaceReference) {
    final PhpUseList useList = PhpUseImpl.getUseList(classReference);
    if (useList == null) {
      if (StringUtil.isEmpty(newNamespaceQualifiedName)) {
        if (namespaceReference != null) {
          namespaceReference.delete();
        }
      }
      else {
        if(PhpLangUtil.equals(newNamespaceQualifiedName, "\\")) { // simplify reference if we have top level namespace
          Project project = classReference.getProject();
          String newReferenceText = newNamespaceQualifiedName + classReference.getName();
          // Doc-comment references are rebuilt by parsing a `@var` tag, since a doc type has to
          // come from doc-comment text and not from PHP code.
          PhpPsiElement newClassReference = classReference instanceof PhpDocPsiElement
                                            ? PhpPsiElementFactory.createPhpPsiFromText(project,
                                  PhpDocType.class, "/*** @var " + newReferenceText + " */\n")
                                            : PhpPsiElementFactory.createClassReference(project, newReferenceText);
          classReference.replace(newClassReference);
        }
        else {
          Project project = classReference.getProject();
          // The boolean asks the factory for a doc-comment form of the namespace reference when
          // the target sits inside a doc comment.
          PhpNamespaceReference newNamespaceReference =
            classReference instanceof PhpDocPsiElement ? PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, true)
                                                       : PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, false);
          if (namespaceReference != null) {
            namespaceReference.replace(newNamespaceReference);
          }
          else {
            // A reference with no qualifier gets the new namespace added before its first child.
            classReference.addBefore(newNamespaceReference, PsiTreeUtil.firstChild(classReference));
          }
        }
      }
    }
    else {
      // if in 'use' operator, replace part of imported namespace.
      replaceNamespaceReferenceForUse(StringUtil.notNullize(newNamespaceQualifiedName), classReference, true);
    }
  }

  /**
   * Moves a name inside a use list to a new namespace, and does nothing outside a use list. The
   * new namespace always ends in a backslash after concat. A plain list has only the holder's own
   * qualifier changed. A list with a shared prefix keeps that prefix where it can, and otherwise
   * the use is reissued as a separate statement.
   */
  public static void replaceNamespaceReferenceForUse(@NotNull String newNamespaceQualifiedName, @NotNull PsiElement nsReferenceHolder, boolean updateGlobalName) {
    String newNamespaceName = PhpLangUtil.concat(newNamespaceQualifiedName, "\\");
    PhpUseList useList = PhpUseImpl.getUseList(nsReferenceHolder);
    if (useList == null) {
      return;
    }

    PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
    if (namespaceReference == null) {
      updateSingleReference(nsReferenceHolder, newNamespaceName);
    }
    else {
      // The search for the enclosing use stops at the first statement, so a holder outside any
      // single use gives null here.
      PhpUse phpUse = PhpPsiUtil.getParentByCondition(nsReferenceHolder, true, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
      String globalName = namespaceReference.getFullName();
      // When the new namespace still begins with the shared prefix, the holder keeps only the
      // remainder after that prefix.
      if (phpUse != null && newNamespaceName.startsWith(globalName)) {
        updateSingleReference(nsReferenceHolder, newNamespaceName.substring(globalName.length()));
      }
      else if (updateGlobalName && phpUse == null && !"\\".equals(newNamespaceName)) {
        updateSingleReference(nsReferenceHolder, newNamespaceName);
      }
      else if (phpUse != null) {
        // The reissue logic lives in this branch.
        String localName = PhpUseImpl.getReferenceText(phpUse);
        String className = PhpLangUtil.toShortName(phpUse.getFQN());
        String newFullName = PhpLangUtil.concat(newNamespaceName, className);
        // The prefix length is what remains after dropping the local name from the new full name:
        // for `N\M\C` (5 characters) and local name `M\C` (3), offset is 2 and the shared prefix
        // becomes `N\`.
        int offset = newFullName.length() - localName.length();
        if (updateGlobalName && newFullName.endsWith(localName) && offset != 0 && !"\\".equals(newNamespaceName)) {
          replaceReference(newFullName.substring(0, offset), namespaceReference);
        }
        else {
          // When the shared prefix cannot be rewritten, the use is inserted anew with its full
          // name into the enclosing scope and the old entry is removed.
          PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(useList);
          if (scope != null) {
            createNewUseAndDeleteOld(phpUse, useList, newFullName, scope);
          }
        }
      }
      else if ("\\".equals(newNamespaceName)) {
        PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(useList);
        if (scope != null) {
          // Moving to the root namespace reissues every declaration in the list as its own use
          // statement under its reference text.
          for (PhpUse use : useList.getDeclarations()) {
            createNewUseAndDeleteOld(use, useList, PhpUseImpl.getReferenceText(use), scope);
          }
        }
      }
    }
  }

  /**
   * Keeps the old entry's keyword and alias, inserts the new use under the fully qualified name,
   * and only then removes the old entry.
   */
  private static void createNewUseAndDeleteOld(@NotNull PhpUse use,
                                               @NotNull PhpUseList useList,
                                               @NotNull String newFullName,
                                               @NotNull PhpPsiElement scope) {
    String keyword = PhpGroupUseElement.getKeyword(use, useList);
    String alias = use.getAliasName();
    PhpAliasImporter.insertUseStatementWithKeyword(keyword, PhpLangUtil.toFQN(newFullName), alias, scope);
    deleteUseOrUseList(use, useList);
  }

  /**
   * Replaces the holder's direct namespace-reference child, or, when there is none, puts a new one
   * before its identifier. A holder with neither is left unchanged.
   */
  private static void updateSingleReference(@NotNull PsiElement nsReferenceHolder, @NotNull String newNamespaceName) {
    PsiElement reference = PhpPsiUtil.getChildOfType(nsReferenceHolder, PhpElementTypes.NS_REFERENCE);
    if (reference != null) {
      replaceReference(newNamespaceName, reference);
    }
    else {
      PsiElement identifier = PhpPsiUtil.getChildOfType(nsReferenceHolder, PhpTokenTypes.IDENTIFIER);
      if (identifier != null) {
        Project project = nsReferenceHolder.getProject();
        String name = PhpLangUtil.toName(newNamespaceName);
        PhpNamespaceReference nsReference = PhpPsiElementFactory.createNamespaceReference(project, name, false);
        nsReferenceHolder.addBefore(nsReference, identifier);
      }
    }
  }

  /**
   * A namespace name that reduces to empty, such as the root, removes the qualifier entirely and
   * does not write an empty one.
   */
  private static void replaceReference(@NotNull String newNamespaceName, @NotNull PsiElement reference) {
    String name = PhpLangUtil.toName(newNamespaceName);
    if (StringUtil.isEmpty(name)) {
      reference.delete();
    }
    else {
      reference.replace(PhpPsiElementFactory.createNamespaceReference(reference.getProject(), name, false));
    }
  }

  /**
   * A null use removes the whole list. Otherwise the entry is cut out together with the separator
   * next to it, and a list whose only entry is removed is deleted whole.
   */
  @SuppressWarnings("WeakerAccess")
  public static void deleteUseOrUseList(@Nullable PhpUse use, @NotNull PhpUseList useList) {
    if (use == null) {
      useList.delete();
    }
    else {
      PsiElement first = PhpPsiUtil.getPrevSiblingByCondition(use, PhpUse.INSTANCEOF);
      if (first != null) {
        // The range starts right after the previous use, so for `use A, B;` removing `B` also
        // removes the `, ` before it.
        use.getParent().deleteChildRange(first.getNextSibling(), use);
      }
      else {
        PsiElement second = PhpPsiUtil.getNextSiblingByCondition(use, PhpUse.INSTANCEOF);
        if (second != null) {
          // For a first entry, the range runs up to just before the next use, taking the comma and
          // whitespace that follow.
          use.getParent().deleteChildRange(use, second.getPrevSibling());
        }
        else {
          useList.delete();
        }
      }
    }
  }

  /**
   * Remove the given element together with a dangling delivery element before or after it.
   *
   * @param element  element {@link PsiElement} to remove
   * @param delivery Element type of delivery element to remove (e.g. {@code PhpTokenTypes.opCOMMA}  in arguments lists)
   */
  public static void removeStatementWithDelivery(@NotNull PsiElement element, @Nullable IElementType delivery) {
    // A detached element has no parent and is left as is.
    PsiElement parentElement = element.getParent();
    if (parentElement == null) {
      return;
    }
    // With no separator type, only the element itself is removed.
    if (delivery == null) {
      parentElement.deleteChildRange(element, element);
      return;
    }

    // When the parent has just one child, its whole content from first to last child is cleared,
    // so no stray separators remain.
    if (parentElement.getChildren().length == 1) {
      parentElement.deleteChildRange(parentElement.getFirstChild(), parentElement.getLastChild());
      return;
    }

    // A preceding separator is preferred. In `f($a, $b)`, removing `$b` deletes from the comma
    // through `$b`, and whitespace before the comma is taken too.
    PsiElement prevElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
    if (PhpPsiUtil.isOfType(prevElement, delivery)) {
      PsiElement prevPrevElement = PhpPsiUtil.getPrevSibling(prevElement);
      parentElement.deleteChildRange(prevPrevElement instanceof PsiWhiteSpace ? prevPrevElement : prevElement, element);//before
    }
    else {
      // Failing that, a following separator is removed, so removing `$a` deletes `$a, ` including
      // the space. If neither side has a separator, nothing is deleted.
      PsiElement nextElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
      if (PhpPsiUtil.isOfType(nextElement, delivery)) {
        PsiElement nextNextElement = PhpPsiUtil.getNextSibling(nextElement);
        parentElement.deleteChildRange(element, nextNextElement instanceof PsiWhiteSpace ? nextNextElement : nextElement);//after
      }
    }
  }

  /**
   * Insert a new doc method into the class doc comment, before the existing doc methods.
   *
   * @param clazz     class to insert to, must not be null
   * @param docMethod Doc method to insert
   */
  public static PsiElement insertDocMethodBeforeClass(@NotNull PhpClass clazz, PsiElement docMethod) {
    PhpDocComment docComment = clazz.getDocComment();
    if (docComment != null) {                               //find first @method tag, if not found will insert before last element
      PhpDocMethod[] methods = docComment.getMethods();
      // Offsets are taken relative to the comment start, so they index directly into the comment's
      // text when it is split.
      final int docOffset = docComment.getTextRange().getStartOffset();
      if (methods.length > 0) {
        PhpDocMethod method = methods[0];
        if (method != null) {
          PsiElement parent = method.getParent();
          final int methodOffset = parent.getTextRange().getStartOffset();
          int offset = methodOffset - docOffset;
          // The new tag goes in front of the first `@method` line, and a `* ` is added after it so
          // the shifted line still starts with an asterisk.
          return insertDocMethod(docMethod, docComment, offset, true);
        }
      }
      else {
        // With no `@method` tags, the split point is the start of the comment's last child, and no
        // asterisk is added there.
        int lastChildOffset = docComment.getLastChild().getTextRange().getStartOffset();
        int offset = lastChildOffset - docOffset;
        return insertDocMethod(docMethod, docComment, offset, false);
      }
    }
    else {
      // A class with no doc comment gets a new one parsed from text that holds only the method.
      // The returned value is this parsed comment.
      PhpDocComment newComment =
        PhpPsiElementFactory.createFromText(clazz.getProject(), PhpDocComment.class, " /**\n" + docMethod.getText() + "\n*/");
      if (newComment != null) {
        PsiElement parent = clazz.getParent();
        parent.addBefore(newComment, clazz);

        // The leading space in the generated text gives the parsed comment a whitespace sibling.
        // That sibling is copied in between the new comment and the class to separate them.
        PsiElement singleLineSeparator = newComment.getPrevSibling();
        if (PhpPsiUtil.isOfType(singleLineSeparator, TokenType.WHITE_SPACE)) {
          parent.addBefore(singleLineSeparator, clazz);
        }
      }
      return newComment;
    }
    return null;
  }

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.lang.psi.PhpCodeEditUtil");

  /**
   * Splits the comment text at offset, puts the method text and a newline there, rebuilds the
   * whole comment from the joined text and swaps it in. It returns the rebuilt element, or null
   * when parsing failed and the comment was left alone.
   */
  private static PsiElement insertDocMethod(PsiElement docMethod, PhpDocComment docComment, int offset, boolean withAsteriks) {
    String text = docComment.getText();
    String firstPart = text.substring(0, offset);
    String secondPart = text.substring(offset);
    PsiElement newDoc =
      PhpPsiElementFactory.createFromText(docComment.getProject(), PhpDocComment.class,
                                                   firstPart + docMethod.getText() + "\n" + (withAsteriks ? "* " : "") + secondPart);
    if (newDoc != null) {
      docComment.replace(newDoc);
    }
    return newDoc;
  }


  /**
   * The doc comment is added only when member insertion returned an element, and it is placed
   * directly before that element in the same parent.
   */
  public static PsiElement insertClassMemberWithPhpDoc(@NotNull PhpClass clazz, @NotNull PsiElement member, @Nullable PhpDocComment comment) {
    PsiElement inserted = insertClassMember(clazz, member);
    if (inserted != null && comment != null) {
      inserted.getParent().addBefore(comment, inserted);
    }
    return inserted;
  }

  /**
   * Places the member where the PHP arrangement settings put it, through MemberOrderService. When
   * the service gives no anchor, or gives the class itself, the member goes before the first
   * existing member.
   */
  public static PsiElement insertClassMember(@NotNull PhpClass clazz, @NotNull PsiElement member) {
    CodeStyleSettings settings = CodeStyleSettingsManager.getSettings(clazz.getProject());
    MemberOrderService service = ServiceManager.getService(MemberOrderService.class);
    PsiElement anchor = service.getAnchor(member, settings.getCommonSettings(PhpLanguage.INSTANCE), clazz);
    if (anchor != null && anchor != clazz) {
      return clazz.addAfter(member, anchor);
    }
    return clazz.addBefore(member, getBeforeAnchorForClassMember(clazz));
  }

  @Nullable
  private static PsiElement getBeforeAnchorForClassMember(@NotNull PhpClass clazz) {
    PsiElement firstChild = clazz.getFirstChild();
    PsiElement firstMember =
      firstChild == null ? null : PhpPsiUtil.findNextSiblingOfAnyType(firstChild, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS, PhpStubElementTypes.CLASS_METHOD);
    if (firstMember == null) {
      return clazz.getLastChild();
    }

    PsiElement comment = null;
    if (firstMember instanceof PhpNamedElement) {
      comment = ((PhpNamedElement)firstMember).getDocComment();
    }
    else if (PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_FIELDS) ||
             PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_CONSTANTS)) {
      // Field and constant groups carry their doc comment on the first Field inside them, not on
      // the group.
      List<Field> fields = PhpPsiUtil.getChildren(firstMember, Field.INSTANCEOF);
      if (!fields.isEmpty()) {
        comment = fields.get(0).getDocComment();
      }
    }
    return comment != null ? comment : firstMember;
  }

  @Nullable
  public static PhpClass findClassAtCaret(@NotNull Editor editor, @NotNull PsiFile file) {
    return PsiTreeUtil.findElementOfClassAtOffset(file, editor.getCaretModel().getOffset(), PhpClass.class, false);
  }

  /**
   * @deprecated use insertDocCommentBeforeAndGetTextRange
   */
  @Deprecated
  public static void insertDocCommentBefore(@NotNull PsiElement element, @NotNull PhpDocComment docComment) {
    PsiElement parent = element.getParent();
    PsiElement added = parent.addBefore(docComment, element);
    reformatDoComment(element.getProject(), parent, added);
  }

  public static TextRange insertDocCommentBeforeAndGetTextRange(@NotNull PsiElement element, @NotNull PhpDocComment docComment) {
    PsiElement parent = element.getParent();
    PsiElement added = parent.addBefore(docComment, element);
    // The range is taken before reformatting, so it describes the comment as inserted and may not
    // match its text afterwards.
    TextRange textRange = added.getTextRange();
    reformatDoComment(element.getProject(), parent, added);
    return textRange;
  }

  /**
   * Reformats a newly added doc comment. A range marker tracks the comment's position through
   * document changes, and pending PSI edits are applied and committed first so the PSI lookup sees
   * current text. The comment is reformatted only if its start token is still found at the tracked
   * offset.
   */
  private static void reformatDoComment(Project project, PsiElement parent, PsiElement docComment) {
    if (docComment == null) {
      return;
    }

    PsiFile psiFile = parent.getContainingFile();

    PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
    Document doc = docManager.getDocument(psiFile);

    if (doc != null) {
      RangeMarker rangeMarker = doc.createRangeMarker(docComment.getTextRange());

      // A document locked by uncommitted PSI changes must be unblocked and committed before
      // findElementAt can be relied on.
      if (docManager.isDocumentBlockedByPsi(doc)) {
        docManager.doPostponedOperationsAndUnblockDocument(doc);
        docManager.commitDocument(doc);
      }

      PsiElement docStart = psiFile.findElementAt(rangeMarker.getStartOffset());
      if (PhpPsiUtil.isOfType(docStart, PhpDocTokenTypes.DOC_COMMENT_START)) {
        ASTNode newDocNode = docStart.getParent().getNode();
        CodeStyleManager.getInstance(project).reformatNewlyAddedElement(newDocNode.getTreeParent(), newDocNode);
      }

      // The marker is released once formatting is done, since it is only needed for this one
      // lookup.
      rangeMarker.dispose();
    }
  }

  /**
   * Delegates to PhpAliasImporter and adds a use for fqn without an alias in the given scope.
   */
  public static void insertUseStatement(@NotNull String fqn, @NotNull PhpPsiElement scopeForUseOperator) {
    PhpAliasImporter.insertUseStatement(fqn, scopeForUseOperator);
  }

  /**
   * Same as the two-argument overload but with an optional alias, also passed on to
   * PhpAliasImporter.
   */
  public static void insertUseStatement(@NotNull String fqn, @Nullable String alias, @NotNull PhpPsiElement scopeForUseOperator) {
    PhpAliasImporter.insertUseStatement(fqn, alias, scopeForUseOperator);
  }
}
