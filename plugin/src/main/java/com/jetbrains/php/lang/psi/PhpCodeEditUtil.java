/*
 * Rewrites PHP PSI trees in place: it inserts statements, negates and brackets expressions, swaps
 * one expression for another with brackets where precedence needs them, moves namespace qualifiers
 * and use declarations, deletes items from separated lists, inserts PhpDoc @method lines and class
 * members, and sets up the caret in a new method body. replace depends on
 * needToParenthesizeWhenReplace and parenthesize. replaceNamespaceReference hands use lists to
 * replaceNamespaceReferenceForUse, which works through updateSingleReference, replaceReference and
 * createNewUseAndDeleteOld, and that last ends in deleteUseOrUseList. insertClassMemberWithPhpDoc
 * sits on insertClassMember, which combines the arrangement service's anchor with
 * findLastRelatedComment or getBeforeAnchorForClassMember. The helpers keep no state of their own,
 * so each call works only on the elements it is given.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.MemberOrderService;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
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
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpLanguageConstruct;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A holder that cannot be instantiated: every member is static.
 */
public final class PhpCodeEditUtil {

	private PhpCodeEditUtil() {
	}

	/**
	 * @param point - PsiElement before which to insert. Must be inside class method, function or statement list
	 */
	@NotNull
	public static Statement putStatementBefore(@NotNull PsiElement point, @NotNull Statement statement) {
		// Non-strict search, so if point is itself a Statement it becomes the anchor.
		PsiElement anchor = PsiTreeUtil.getParentOfType(point, Statement.class, false);

		// A point sitting in the case clause itself (not in a statement inside it) would make the
		// clause the anchor, so the search climbs strictly past it to the enclosing statement.
		if (anchor instanceof PhpCase) {
			anchor = PsiTreeUtil.getParentOfType(anchor, Statement.class, true);
		}

		// When the nearest statement is a block, the point lies directly in its statement list (on
		// whitespace, say), so the anchor becomes the block's direct child holding the point and
		// the insertion lands inside the block.
		if (anchor instanceof GroupStatement) {
			anchor = findChildAncestor(anchor, point);
		}

		// With assertions off, a null anchor fails with a NullPointerException on the next line
		// instead.
		assert anchor != null;
		PsiElement parent = anchor.getParent();

		// if we insert before statement that does not have block, we surround it with block
		if (parent instanceof Statement && !(parent instanceof GroupStatement)) {
			// The copy must be taken before replace, because replace takes the original out of the
			// tree.
			PsiElement anchorStatementCopy = anchor.copy();
			Project project = point.getProject();
			GroupStatement groupStatement = (GroupStatement)anchor.replace(PhpPsiElementFactory.createFromText(project, GroupStatement.class, "if(true){}"));
			anchor = groupStatement.addAfter(anchorStatementCopy, groupStatement.getFirstChild());
		}
		// The result is the element that addBefore actually put in the tree, which may not be the
		// argument itself.
		return (Statement)anchor.getParent().addBefore(statement, anchor);
	}

	/**
	 * @param outerElement must be a strict ancestor of innerElement
	 * @return the direct child of outerElement that contains innerElement
	 */
	@NotNull
	private static PsiElement findChildAncestor(@NotNull PsiElement outerElement, @NotNull PsiElement innerElement) {
		// Precondition: outerElement strictly contains innerElement.
		assert PsiTreeUtil.isAncestor(outerElement, innerElement, true);
		for (PsiElement curElement = outerElement.getFirstChild(); curElement != null; curElement = curElement.getNextSibling()) {
			// Non-strict, so a child that is innerElement itself is returned. Children are scanned
			// from first to last.
			if (PsiTreeUtil.isAncestor(curElement, innerElement, false)) {
				return curElement;
			}
		}
		// Reached only if the precondition is broken; with assertions off it returns null despite
		// @NotNull.
		assert false;
		return null;
	}


	@NotNull
	public static ParenthesizedExpression parenthesize(@NotNull PsiElement expression) {
		Project project = expression.getProject();
		// Works on text: the result is a new element built from "(" + text + ")", and the input is
		// left unchanged.
		String newText = "(" + expression.getText() + ")";

		return PhpPsiElementFactory.createPhpPsiFromText(project, ParenthesizedExpression.class, newText);
	}

	@NotNull
	public static UnaryExpression negate(@NotNull PhpExpression expression) {
		String expressionText = expression.getText();

		// References and bracketed expressions take "!" directly. Anything else is bracketed
		// first: "$a + $b" becomes "!($a + $b)", while "$x" becomes "!$x".
		boolean dontNeedParensForNegation = expression instanceof PhpReference || expression instanceof ParenthesizedExpression;

		String parenthesizedIfNeededExpression = dontNeedParensForNegation ? expressionText : "(" + expressionText + ")";
		UnaryExpression expression1 =
				PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), UnaryExpression.class, "!" + parenthesizedIfNeededExpression);
		return expression1;
	}

	/**
	 * True when putting elementToReplace where elementToBeReplaced now sits needs brackets to keep
	 * the meaning the text had before.
	 */
	private static boolean needToParenthesizeWhenReplace(@NotNull PsiElement elementToBeReplaced, @NotNull PsiElement elementToReplace) {
		PsiElement parent = elementToBeReplaced.getParent();
		// Only an expression parent can bind the new child differently, so any other parent gets
		// no brackets.
		if (!(parent instanceof PhpExpression)) {
			return false;
		}
		// Under any expression parent a unary replacement is bracketed, e.g. "!$x" placed into "$a
		// . X" gives "$a . (!$x)".
		if (elementToReplace instanceof UnaryExpression) {
			return true;
		}
		if (parent instanceof BinaryExpression) {
			// A ternary binds more loosely than the binary operators around it: 'P' . ($a ? 1 : 2) . 'D'.
			if (elementToReplace instanceof TernaryExpression) {
				return true;
			}
			if (elementToReplace instanceof BinaryExpression) {
				IElementType parentOperationType = ((BinaryExpression)parent).getOperationType();
				IElementType elementToReplaceOperationType = ((BinaryExpression)elementToReplace).getOperationType();
				// Brackets are left out only for the same operator when that operator is in
				// tsASSOCIATIVE_OPS. With X = "$b + $c" in "$a + X" the result is "$a + $b + $c"
				// if "+" is in that set. X = "$b * $c" under "+" is bracketed in any case.
				return parentOperationType != elementToReplaceOperationType || !PhpCodeInsightUtil.tsASSOCIATIVE_OPS.contains(parentOperationType);
			}
		}
		else if (parent instanceof UnaryExpression) {
			// Under a unary parent every replacement is bracketed, a plain variable included: "-X"
			// with X = "$a" becomes "-($a)".
			return true;
		}
		else if (parent instanceof TernaryExpression) {
			// php refuses an unbracketed ternary in a ternary: $a ? 'x' : ($b ? 'y' : 'z').
			return elementToReplace instanceof TernaryExpression;
		}
		else if (parent instanceof MemberReference && ((MemberReference)parent).getClassReference() == elementToBeReplaced) {
			// php takes as a receiver only a variable, a call, a member, a constant, an element, a bracketed value or a string or
			// array literal; any other value is bracketed: ($a ?? $b)->run(), (clone $d)->modify('+1 day'), (require 'a.php')->run(),
			// ($this->app = new App())->run(), (yield)->run().
			return !(elementToReplace instanceof PhpReference && !(elementToReplace instanceof PhpLanguageConstruct) ||
			         elementToReplace instanceof ArrayAccessExpression || elementToReplace instanceof ParenthesizedExpression ||
			         elementToReplace instanceof ArrayCreationExpression ||
			         elementToReplace instanceof StringLiteralExpression && !((StringLiteralExpression)elementToReplace).isHeredoc());
		}
		// Other parents, and any other replacement under a binary or ternary parent, get no parentheses.
		return false;
	}

	/**
	 * Returns the element now in the tree. When brackets were added this is the
	 * ParenthesizedExpression wrapper, not elementToReplace, so callers must use the result.
	 */
	public static PsiElement replace(@NotNull PsiElement elementToBeReplaced, @NotNull PhpExpression elementToReplace) {
		if (needToParenthesizeWhenReplace(elementToBeReplaced, elementToReplace)) {
			return elementToBeReplaced.replace(parenthesize(elementToReplace));
		}
		else {
			return elementToBeReplaced.replace(elementToReplace);
		}
	}

	/**
	 * @param sample  quoting (single/double) will be ignored
	 * @return true iff sample and element represent identical string
	 */
	public static boolean isEquivalent(@NotNull PsiElement sample, @NotNull PsiElement element) {
		// A structural match is tried first. Only if it fails are two string literals compared by
		// their decoded values, so 'ab' and "ab" are equivalent.
		if (PsiEquivalenceUtil.areElementsEquivalent(sample, element)) {
			return true;
		}
		else if (sample instanceof StringLiteralExpression && element instanceof StringLiteralExpression) {
			String sampleString = PhpCodeInsightUtil.toString((StringLiteralExpression)sample);
			// A sample whose value PhpCodeInsightUtil.toString cannot produce (null) never
			// matches, even when the element's value is null as well.
			return sampleString != null && sampleString.equals(PhpCodeInsightUtil.toString((StringLiteralExpression)element));
		}
		return false;
	}

	/**
	 * @param newNamespaceQualifiedName if null, namespace qualifier will be removed
	 * @param namespaceReference        if not null, namespace qualifier in that reference will be changed
	 */
	public static void replaceNamespaceReference(@NotNull PhpPsiElement classReference, @Nullable String newNamespaceQualifiedName)
	{
		// findChildOfType searches all descendants, so the first namespace reference found
		// anywhere under classReference is used.
		PhpNamespaceReference namespaceReference = PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class);

		replaceNamespaceReference(classReference, newNamespaceQualifiedName, namespaceReference);
	}

	public static void replaceNamespaceReference(@NotNull PhpPsiElement classReference, @Nullable String newNamespaceQualifiedName,
			@Nullable PhpNamespaceReference namespaceReference) {

		// Three cases: outside a use list with no new name, outside a use list with a new name,
		// and inside a use list, where the work goes to replaceNamespaceReferenceForUse.
		PhpUseList useList = PhpUseImpl.getUseList(classReference);
		if (useList == null) {
			// A null or empty new name strips the qualifier. An unqualified reference is left as
			// it is.
			if (StringUtil.isEmpty(newNamespaceQualifiedName)) {
				if (namespaceReference != null) {
					namespaceReference.delete();
				}
			}
			else {
				// For the global namespace the whole reference is rebuilt as "\" plus the short
				// name, e.g. Foo becomes \Foo. A doc reference is parsed out of a "@var" tag so
				// that a PhpDocType comes back.
				if (PhpLangUtil.equals(newNamespaceQualifiedName, "\\")) {
					Project project = classReference.getProject();
					String newReferenceText = newNamespaceQualifiedName + classReference.getName();
					PhpPsiElement newClassReference;
					if (classReference instanceof PhpDocPsiElement) {
						newClassReference =
								PhpPsiElementFactory.createPhpPsiFromText(project, PhpDocType.class, "/*** @var " + newReferenceText + " */\n");
					}
					else {
						newClassReference = PhpPsiElementFactory.createClassReference(project, newReferenceText);
					}
					classReference.replace(newClassReference);
				}
				else {
					Project project = classReference.getProject();
					PhpNamespaceReference newNamespaceReference;
					// Doc references need the doc form of the namespace reference, which the true
					// flag asks for.
					if (classReference instanceof PhpDocPsiElement) {
						newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, true);
					}
					else {
						newNamespaceReference = PhpPsiElementFactory.createNamespaceReference(project, newNamespaceQualifiedName, false);
					}
					if (namespaceReference != null) {
						namespaceReference.replace(newNamespaceReference);
					}
					else {
						// A reference with no qualifier gets the new one inserted ahead of its
						// leading element.
						classReference.addBefore(newNamespaceReference, PsiTreeUtil.firstChild(classReference));
					}
				}
			}
		}
		else {
			// A null name becomes "" here, and updateGlobalName is set so qualifiers are rewritten
			// in place where possible.
			replaceNamespaceReferenceForUse(StringUtil.notNullize(newNamespaceQualifiedName), classReference, true);
		}
	}


	/**
	 * Changes namespace reference of expressions 'new Foo\Bar' & 'use Foo\Bar;'
	 * This method does not affect expression name (Bar), which is returned by PhpReference#getName
	 *
	 * @param newNamespaceQualifiedName Fully-qualified name  of new namespace
	 * @param nsReferenceHolder         Name expression (PhpReference, PhStatementUse, PhpStatementDoc, etc.)
	 * @param updateGlobalName          if set, the namespace part of the reference is replaced in place where possible
	 */
	public static void replaceNamespaceReferenceForUse(@NotNull String newNamespaceQualifiedName, @NotNull PsiElement nsReferenceHolder,
			boolean updateGlobalName) {

		// The later checks treat a result equal to "\" as the global namespace.
		String newNamespaceName = PhpLangUtil.concat(newNamespaceQualifiedName, "\\");
		PhpUseList useList = PhpUseImpl.getUseList(nsReferenceHolder);
		// Holders outside any use list are left untouched.
		if (useList == null) {
			return;
		}

		PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
		// With no list-level namespace reference, only the holder's own qualifier is rewritten.
		if (namespaceReference == null) {
			updateSingleReference(nsReferenceHolder, newNamespaceName);
			return;
		}

		// The enclosing PhpUse declaration. The climb stops at a Statement, so a holder that is
		// not in a declaration gives null.
		PhpUse use =
				(PhpUse)PhpPsiUtil.getParentByCondition(nsReferenceHolder, true, PhpUse.INSTANCEOF, Statement.INSTANCEOF);
		String globalName = namespaceReference.getFullName();
		// If the new namespace still starts with the list's prefix, only the remaining part is
		// written into the declaration. For prefix P and new name P followed by R, the declaration
		// gets R.
		if (use != null && newNamespaceName.startsWith(globalName)) {
			// Replace partially due to use group namespace is changed
			updateSingleReference(nsReferenceHolder, newNamespaceName.substring(globalName.length()));
		}
		else if (updateGlobalName && use == null && !"\\".equals(newNamespaceName)) {
			// replace full name
			updateSingleReference(nsReferenceHolder, newNamespaceName);
		}
		else if (use != null) {
			// handle use operator
			String importedClass = PhpUseImpl.getReferenceText(use);
			// Worked example: imported text "B\C" with new full name "X\Y\B\C" gives offset 4, and
			// the endsWith check passes, so the list prefix is replaced by "X\Y\".
			String className = PhpLangUtil.toShortName(use.getFQN());
			String newFullName = PhpLangUtil.concat(newNamespaceName, className);
			int offset = newFullName.length() - importedClass.length();

			// A zero offset or the global namespace leaves the prefix unchanged and falls to the
			// else branch, where the declaration is moved out.
			if (updateGlobalName && newFullName.endsWith(importedClass) && offset != 0 && !"\\".equals(newNamespaceName)) {
				replaceReference(newFullName.substring(0, offset), namespaceReference);
			}
			else {
				// The declaration is re-created as a standalone use statement in the scope with
				// the same alias, then removed from this list. If no scope is found, nothing
				// changes.
				PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(useList);
				if (scope != null) {
					createNewUseAndDeleteOld(use, useList, newFullName, scope);
				}
			}
		}
		else if ("\\".equals(newNamespaceName)) {
			// Global target with no enclosing declaration: each declaration in the list is written
			// out as a standalone use of its own reference text.
			PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(useList);
			if (scope != null) {
				for (PhpUse phpUse : useList.getDeclarations()) {
					createNewUseAndDeleteOld(phpUse, useList, PhpUseImpl.getReferenceText(phpUse), scope);
				}
			}
		}
	}

	private static void createNewUseAndDeleteOld(@NotNull PhpUse use,
			@NotNull PhpUseList useList,
			@NotNull String newFullName,
			@NotNull PhpPsiElement scope) {
		// The keyword of the original declaration is carried over to the new statement.
		String keyword = PhpGroupUseElement.getKeyword(use, useList);
		PhpAliasImporter.insertUseStatementWithKeyword(keyword, PhpLangUtil.toFQN(newFullName), use.getAliasName(), scope);

		// Deletion runs after the insertion, and it may remove the whole list if this was its last
		// declaration.
		deleteUseOrUseList(use, useList);
	}

	private static void updateSingleReference(@NotNull PsiElement nsReferenceHolder, @NotNull String newNamespaceName) {
		// An existing qualifier child is replaced. Otherwise a new one is inserted before the
		// identifier, and a holder with neither is left unchanged.
		PsiElement reference = PhpPsiUtil.getChildOfType(nsReferenceHolder, PhpElementTypes.NS_REFERENCE);
		if (reference != null) {
			replaceReference(newNamespaceName, reference);
		}
		else {
			PsiElement identifier = PhpPsiUtil.getChildOfType(nsReferenceHolder, PhpTokenTypes.IDENTIFIER);
			if (identifier != null) {
				final Project project = nsReferenceHolder.getProject();
				final String name = PhpLangUtil.toName(newNamespaceName);
				nsReferenceHolder.addBefore(PhpPsiElementFactory.createNamespaceReference(project, name, false), identifier);
			}
		}
	}

	private static void replaceReference(@NotNull String newNamespaceName, @NotNull PsiElement reference) {
		String name = PhpLangUtil.toName(newNamespaceName);
		// A name that comes out empty deletes the qualifier, so the reference becomes unqualified.
		if (StringUtil.isEmpty(name)) {
			reference.delete();
		}
		else {
			reference.replace(PhpPsiElementFactory.createNamespaceReference(reference.getProject(), name, false));
		}
	}

	/**
	 * A null use deletes the whole list. Otherwise the declaration is removed together with one
	 * separator: in "use A, B, C;" deleting B removes ", B", and deleting A removes everything
	 * from A up to (but not including) B.
	 */
	public static void deleteUseOrUseList(@Nullable PhpUse use, @NotNull PhpUseList useList) {
		if (use == null) {
			useList.delete();
		}
		else {
			PsiElement prev = PhpPsiUtil.getPrevSiblingByCondition(use, PhpUse.INSTANCEOF);
			if (prev != null) {
				use.getParent().deleteChildRange(prev.getNextSibling(), use);
			}
			else {
				PsiElement next = PhpPsiUtil.getNextSiblingByCondition(use, PhpUse.INSTANCEOF);
				if (next != null) {
					use.getParent().deleteChildRange(use, next.getPrevSibling());
				}
				else {
					// The sole declaration takes its list with it, so no empty "use ;" is left
					// behind.
					useList.delete();
				}
			}
		}
	}

	public static void deleteUse(@NotNull PhpUse use) {
		PhpUseList useList = PhpUseImpl.getUseList(use);
		// A declaration outside any use list is left alone.
		if (useList != null) {
			deleteUseOrUseList(use, useList);
		}
	}

	public static void removeStatementWithDelivery(@NotNull PsiElement element, @Nullable IElementType delivery) {
		// A null separator type means the element is removed on its own.
		removeStatementWithDelivery(element, delivery == null ? null : TokenSet.create(delivery), true);
	}

	/**
	 * As above, with any of the given separator types; a sole child takes its parent with it only when deleteSoleParent
	 * is set, so a caller that must keep the container (a JSON object, say) passes false.
	 */
	public static void removeStatementWithDelivery(@NotNull PsiElement element, @Nullable TokenSet delivery, boolean deleteSoleParent) {
		PsiElement parentElement = element.getParent();
		// A detached element has nothing to remove it from.
		if (parentElement == null) {
			return;
		}

		if (delivery == null) {
			parentElement.deleteChildRange(element, element);
			return;
		}

		// The parent is counted by getChildren. With deleteSoleParent set, a sole child takes its
		// parent with it.
		if (parentElement.getChildren().length == 1) {
			if (deleteSoleParent) parentElement.delete();
			else parentElement.deleteChildRange(element, element);
			return;
		}

		// The separator before the element is preferred. In "a, b", deleting b removes from the
		// separator, or from the whitespace just before it, through b, leaving "a".
		PsiElement prevElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(element, true);
		if (PhpPsiUtil.isOfType(prevElement, delivery)) {
			PsiElement prevPrevElement = PhpPsiUtil.getPrevSibling(prevElement);
			parentElement
					.deleteChildRange(prevPrevElement instanceof PsiWhiteSpace ? prevPrevElement : prevElement, element);
		}
		else {
			// Deleting a in "a, b" removes "a," plus the whitespace after it. If neither neighbour
			// is a separator, nothing is deleted.
			PsiElement nextElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
			if (PhpPsiUtil.isOfType(nextElement, delivery)) {
				PsiElement nextNextElement = PhpPsiUtil.getNextSibling(nextElement);
				parentElement
						.deleteChildRange(element, nextNextElement instanceof PsiWhiteSpace ? nextNextElement : nextElement);
			}
		}
	}

	public static PsiElement insertDocMethodBeforeClass(@NotNull PhpClass clazz, PsiElement docMethod) {
		PhpDocComment docComment = clazz.getDocComment();
		if (docComment != null) {
			PhpDocMethod[] methods = docComment.getMethods();
			int docOffset = docComment.getTextRange().getStartOffset();
			// With existing @method tags, the new text goes just before the first tag's parent,
			// followed by "* " to continue the comment's line prefix. Without them it goes before
			// the comment's last child, with no prefix.
			if (methods.length > 0) {
				PhpDocMethod method = methods[0];
				if (method != null) {
					PsiElement parent = method.getParent();
					int methodOffset = parent.getTextRange().getStartOffset();
					// Offsets are made relative to the comment's start, because insertDocMethod
					// splits the comment's own text.
					int offset = methodOffset - docOffset;
					return insertDocMethod(docMethod, docComment, offset, true);
				}
			}
			else {
				int lastChildOffset = docComment.getLastChild().getTextRange().getStartOffset();
				int offset = lastChildOffset - docOffset;
				return insertDocMethod(docMethod, docComment, offset, false);
			}
		}
		else { // 1. add to class 2. add whitespace
			// With no class comment, one is parsed from text around docMethod and added before the
			// class.
			PhpDocComment element = PhpPsiElementFactory
					.createFromText(clazz.getProject(), PhpDocComment.class, " /**\n" + docMethod.getText() + "\n*/");
			if (element != null) {
				PsiElement parent = clazz.getParent();
				parent.addBefore(element, clazz);
				PsiElement singleLineSeparator = element.getPrevSibling();
				if (PhpPsiUtil.isOfType(singleLineSeparator, TokenType.WHITE_SPACE)) {
					parent.addBefore(singleLineSeparator, clazz);
				}
			}
			return element;
		}
		// Reached only when the first @method entry is null.
		return null;
	}

	/**
	 * Splices text rather than PSI: with the tag starting at offset 8 of a 20-character comment,
	 * the result is those 8 characters, the method text, "\n" (plus "* " when withAsteriks is
	 * set), then the last 12 characters.
	 */
	private static PsiElement insertDocMethod(PsiElement docMethod, PhpDocComment docComment, int offset, boolean withAsteriks) {
		String text = docComment.getText();
		String firstPart = text.substring(0, offset);
		String secondPart = text.substring(offset);
		PsiElement newDoc = PhpPsiElementFactory
				.createFromText(docComment.getProject(), PhpDocComment.class, firstPart + docMethod.getText() + "\n" +
						(withAsteriks ? "* " : "") + secondPart);
		if (newDoc != null) {
			docComment.replace(newDoc);
		}
		return newDoc;
	}

	/**
	 * The member is inserted first, so the doc comment is added directly before the element
	 * actually in the tree. No whitespace is added between them.
	 */
	public static PsiElement insertClassMemberWithPhpDoc(@NotNull PhpClass clazz, @NotNull PsiElement member, @Nullable PhpDocComment comment) {
		PsiElement inserted = insertClassMember(clazz, member);
		if (inserted != null && comment != null) {
			inserted.getParent().addBefore(comment, inserted);
		}
		return inserted;
	}

	/**
	 * Add php class-member
	 * Note that Php code style formatting of added element is not run
	 */
	public static PsiElement insertClassMember(@NotNull PhpClass clazz, @NotNull PsiElement member) {
		// The file's PHP code-style settings drive the arrangement rules the service applies.
		CommonCodeStyleSettings settings = CodeStyle.getLanguageSettings(clazz.getContainingFile(), PhpLanguage.INSTANCE);

		MemberOrderService service = ApplicationManager.getApplication().getService(MemberOrderService.class);

		// A null anchor, or the class itself, means no member to follow, so the new member goes
		// before the first member or its PhpDoc.
		PsiElement anchor = service.getAnchor(member, settings, clazz);
		if (anchor == null || anchor == clazz) {
			return clazz.addBefore(member, getBeforeAnchorForClassMember(clazz));
		}

		// Plain comments trailing the anchor are skipped, so the new member is not placed between
		// the anchor and those comments.
		PsiElement lastSiblingComment = findLastRelatedComment(anchor);

		return clazz.addAfter(member, lastSiblingComment != null ? lastSiblingComment : anchor);
	}

	@Nullable
	private static PsiElement findLastRelatedComment(@NotNull PsiElement anchor) {
		PsiElement lastComment = null;
		for (PsiElement e = anchor.getNextSibling(); e != null; e = e.getNextSibling()) {
			if (e instanceof PsiWhiteSpace) {
				continue;
			}
			else if (e instanceof PsiComment && !(e instanceof PhpDocComment)) {
				lastComment = e;
			}
			else {
				return lastComment;
			}
		}
		return lastComment;
	}

	/**
	 * @param clazz - not null
	 * @return first PhpDoc or last child or first member
	 */
	@Nullable
	private static PsiElement getBeforeAnchorForClassMember(@NotNull PhpClass clazz) {
		PsiElement firstChild = clazz.getFirstChild();
		// The search starts at the first child and finds the first field group, constant group or
		// method.
		PsiElement firstMember = firstChild == null ? null :
				PhpPsiUtil
						.findNextSiblingOfAnyType(firstChild, PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS, PhpStubElementTypes.CLASS_METHOD);
		if (firstMember == null) {
			// With no members (an empty class), the last child becomes the anchor, so the member
			// is added in front of it.
			return clazz.getLastChild();
		}
		else {
			PsiElement comment = null;

			if (firstMember instanceof PhpNamedElement) {
				comment = ((PhpNamedElement)firstMember).getDocComment();
			}
			else if (PhpPsiUtil.isOfType(firstMember, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil
					.isOfType(firstMember, PhpElementTypes.CLASS_CONSTANTS)) {
				// Field and constant groups are not named elements, so the doc comment is read
				// from the first Field inside the group.
				Field field = (Field)PhpPsiUtil.getChildByCondition(firstMember, Field.INSTANCEOF);
				if (field != null) {
					comment = field.getDocComment();
				}
			}

			return comment == null ? firstMember : comment;
		}
	}

	@Nullable
	public static PhpClass findClassAtCaret(@NotNull Editor editor, @NotNull PsiFile file) {
		// Non-strict class match at the caret offset.
		return PsiTreeUtil.findElementOfClassAtOffset(file, editor.getCaretModel().getOffset(), PhpClass.class, false);
	}

	@Deprecated
	public static void insertDocCommentBefore(@NotNull PsiElement element, @NotNull PhpDocComment docComment) {
		PsiElement parent = element.getParent();
		// The comment is reformatted where it now sits; the text range reformatDocComment computes
		// is dropped here.
		PsiElement added = parent.addBefore(docComment, element);
		reformatDocComment(element.getProject(), parent, added);
	}

	/**
	 * Format doc comment
	 */
	public static TextRange insertDocCommentBeforeAndGetTextRange(@NotNull PsiElement element, @NotNull PhpDocComment docComment) {
		PsiElement parent = element.getParent();
		PsiElement added = parent.addBefore(docComment, element);
		// Returns the comment's range after reformatting, tracked by a range marker, or null if
		// nothing was added.
		return reformatDocComment(element.getProject(), parent, added);
	}

	private static TextRange reformatDocComment(Project project,
			PsiElement parent,
			PsiElement docComment) {
		if (docComment == null) return null;
		PsiFile psiFile = parent.getContainingFile();
		PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
		Document doc = docManager.getDocument(psiFile);

		if (doc != null) {
			// The marker is created before committing or reformatting so that it follows the
			// comment through those text changes.
			RangeMarker rangeMarker = doc.createRangeMarker(docComment.getTextRange());
			// A document blocked by PSI edits still lacks them. Applying and committing them first
			// makes the file tree match the text before looking up the element by offset.
			if (docManager.isDocumentBlockedByPsi(doc)) {
				docManager.doPostponedOperationsAndUnblockDocument(doc);
				docManager.commitDocument(doc);
			}

			PsiElement docStart = psiFile.findElementAt(rangeMarker.getStartOffset());
			// Reformats only when the marker's start lands on the doc-comment start token.
			// Otherwise the range is returned without formatting.
			if (PhpPsiUtil.isOfType(docStart, PhpDocTokenTypes.DOC_COMMENT_START)) {
				ASTNode newDocNode = docStart.getParent().getNode();
				CodeStyleManager
						.getInstance(project)
						.reformatNewlyAddedElement(newDocNode.getTreeParent(), newDocNode);
			}

			final TextRange result = TextRange.create(rangeMarker.getStartOffset(), rangeMarker.getEndOffset());
			// The marker is disposed once its offsets have been read.
			rangeMarker.dispose();
			return result;
		}

		// With no document, the PSI range is returned unformatted.
		return docComment.getTextRange();
	}

	/**
	 * @deprecated use {@link PhpAliasImporter#insertUseStatement(String, PhpPsiElement)}
	 */
	public static void insertUseStatement(@NotNull Project project, @NotNull String fqn, @NotNull PhpPsiElement scopeForUseOperator) {
		PhpAliasImporter.insertUseStatement(fqn, scopeForUseOperator);
	}

	/** Writes the class reference by its short name (its qualifier dropped). */
	public static void removeQualifier(@NotNull ClassReference reference) {
		// A reference with a null name is left unchanged.
		String name = reference.getName();
		if (name != null) {
			reference.replace(PhpPsiElementFactory.createClassReference(reference.getProject(), name));
		}
	}

	@Deprecated
	public static void insertUseStatement(@NotNull String fqn, @NotNull PhpPsiElement scopeForUseOperator) {
		PhpAliasImporter.insertUseStatement(fqn, scopeForUseOperator);
	}

	/**
	 * @deprecated use {@link PhpAliasImporter#insertUseStatement(String, String, PhpPsiElement)}
	 */
	@Deprecated
	public static void insertUseStatement(@NotNull String fqn,
			@Nullable String alias,
			@NotNull PhpPsiElement scopeForUseOperator) {
		PhpAliasImporter.insertUseStatement(fqn, alias, scopeForUseOperator);
	}

	public static void setupMethodBody(@NotNull final Project project) {
		// Acts on the currently selected editor only; with none open, nothing happens.
		final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
		if (editor == null) {
			return;
		}
		ApplicationManager.getApplication().runWriteAction(() -> {
			// Committing first makes the PSI match what has been typed before searching it.
			PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
			PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
			if (file == null) {
				return;
			}
			CaretModel caretModel = editor.getCaretModel();
			// Offset minus one still finds the method when the caret sits right after its last
			// character.
			Method method = PsiTreeUtil.findElementOfClassAtOffset(file, caretModel.getOffset() - 1, Method.class, false);
			// A null method gives a null body, which ends the action.
			GroupStatement methodBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class);
			if (methodBody == null) {
				return;
			}
			List<PsiElement> statements = collectStatements(methodBody);
			if (statements.isEmpty()) {
				PsiElement openBrace = PhpPsiUtil.getChildOfType(methodBody, PhpTokenTypes.chLBRACE);
				if (openBrace == null) {
					return;
				}
				// Worked example: if "{" ends at 40, the caret moves to 41 and the line indent for
				// offset 40 is inserted there. The newline is then inserted without moving the
				// caret, leaving it after the indent.
				final int offset = openBrace.getTextRange().getEndOffset();
				caretModel.moveToOffset(offset + 1);
				EditorModificationUtil.insertStringAtCaret(editor, StringUtil
						.notNullize(CodeStyleManager.getInstance(project).getLineIndent(file, offset)));
				EditorModificationUtil.insertStringAtCaret(editor, "\n", false, false);
			}
			else {
				// A non-empty body is selected from its first statement's start to its last
				// statement's end, with the caret at the start.
				int startOffset = statements.get(0).getTextRange().getStartOffset();
				int endOffset = statements.get(statements.size() - 1).getTextRange().getEndOffset();
				caretModel.moveToOffset(startOffset);
				editor.getSelectionModel().setSelection(startOffset, endOffset);
			}
		});
	}


	@NotNull
	private static List<PsiElement> collectStatements(@NotNull GroupStatement bodyStatement) {
		List<PsiElement> result = new SmartList<>();
		// Collects the body's non-whitespace children in order and drops only the braces, so
		// comments are collected too.
		for (PsiElement s = bodyStatement.getFirstChild(); s != null; s = PhpPsiUtil.getNextSiblingIgnoreWhitespace(s, true)) {
			if (!PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
				result.add(s);
			}
		}

		return result;
	}

	/**
	 * Imports fqn into scopeHolder unless it is a primitive type or already imported there; true when
	 * the short name may be used.
	 */
	public static boolean importIfNeeded(@NotNull PsiElement element, @NotNull String fqn, @Nullable PhpPsiElement scopeHolder) {
		// Delegates to PhpMoveClassUsageInfo, which takes the same arguments in a different order.
		return com.jetbrains.php.refactoring.move.clazz.PhpMoveClassUsageInfo.importIfNeeded(scopeHolder, element, fqn);
	}
}
