/*
 * Drives the PHP Introduce Constant refactoring, choosing a scope for the constant (enclosing
 * class, namespace or file), filtering which expressions and contexts qualify, and collecting
 * matching occurrences. doRefactoring builds three things before changing the tree: the
 * declaration text, the expression that replaces the selection, and an insertion anchor. It then
 * swaps in the reference, inserts the declaration before the anchor and, if requested, rewrites
 * every collected occurrence. All steps read the same PhpIntroduceContext for the scope, the
 * logical (selected) and physical (containing) elements and the occurrences. The dialog is created
 * through PhpIntroduceConstantPresenter.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceConstantHandler extends PhpIntroduceBaseHandler<PhpIntroduceConstantSettings, PhpIntroduceConstantPresenter> {

	@NotNull
	@Override
	protected PhpIntroduceConstantPresenter getPresenter(PhpIntroduceContext introduceContext) {
		return new PhpIntroduceConstantPresenter(new PhpIntroduceConstantDialog(introduceContext.getProject()), this, introduceContext);
	}

	public String getRefactoringName() {
		return PhpBundle.message("refactoring.introduce.constant.name");
	}

	@Override
	protected String getFeatureId() {
		return "refactoring.introduceConstant";
	}

	@Override
	@NotNull
	protected PsiElement findScope(@NotNull PsiElement element) {
		// The nearest enclosing namespace, class, file, function or method decides where the
		// constant can live.
		PsiElement scope = PsiTreeUtil.getParentOfType(element, PhpNamespace.class, PhpClass.class, PhpFile.class, Function.class, Method.class);
		// A method body cannot hold a constant, so the enclosing class is used. A method with no
		// class falls through to the exception.
		if (scope instanceof Method) {
			PsiElement parentOfType = PsiTreeUtil.getParentOfType(scope, PhpClass.class);
			if (parentOfType != null) {
				return parentOfType;
			}
		} else if (scope instanceof Function) {
			PsiElement parentOfType = PsiTreeUtil.getParentOfType(scope, PhpFile.class, PhpNamespace.class);
			if (parentOfType != null) {
				return parentOfType;
			}
		} else if (scope != null) {
			return scope;
		}
		throw new IllegalStateException();
	}

	@Override
	protected boolean isSupportedExpression(@NotNull PsiElement expression) {
		return PhpRefactoringUtil.isScalarExpressions(expression);
	}

	@Override
	protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
		// A class accepts only values valid as class constants, and a namespace only values valid
		// as namespace constants. A file scope accepts any expression.
		if (scope instanceof PhpClass) {
			return PhpCodeValidationUtil.isAllowedAsClassConstantValue(expression);
		} else if (scope instanceof PhpNamespace) {
			return PhpCodeValidationUtil.isAllowedAsNamespaceConstantValue(expression);
		}
		return true;
	}

	@Override
	protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression, @NotNull PsiElement physicalExpression) {
		// When the logical and physical elements differ, the selection is only part of a larger
		// element, such as a substring of a string or part of a binary expression.
		boolean isPhysical = logicalExpression == physicalExpression;
		// Parameter contexts are always refused. Field contexts are refused only for partial
		// selections.
		if (context instanceof Parameter) {
			return false;
		} else if (!isPhysical && context instanceof Field) {
			return false;
		}
		return true;
	}

	@Override
	protected OccurrencesCollector getOccurrencesCollector(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean isPhysical, @NotNull PsiElement sampleContext, @NotNull TextRange elementRange) {
		return new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
			private boolean inClass = false;

			@Override
			protected void init() {
				// inClass is fixed once, from the scope, before contexts are processed.
				if (myScope instanceof PhpClass) {
					inClass = true;
				}
			}

			@Override
			protected boolean processContext(PsiElement element) {
				// In a class scope, any function or nested class makes processContext return
				// false.
				if (inClass) {
					if (PhpRefactoringUtil.isFunction(element)) {
						return false;
					} else if (element instanceof PhpClass) {
						return false;
					}
				} else if (element instanceof PhpClass) {
					skip = true;
				} else if (element instanceof Field) {
					return false;
				} else if (element instanceof Method) {
					skip = true;
				} else if (element instanceof Function) {
					skip = false;
				}
				return true;
			}
		};
	}

	@NotNull
	private static PsiElement getConstantDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
		// Example with name FOO and expression 42: file scope produces "define('FOO',42);" or
		// "const FOO=42;". Any other scope parses "class A{const FOO=42;\n}" and keeps only its
		// CLASS_CONSTANTS element.
		final PsiElement assignStatement;
		final StringBuilder assignBuilder = new StringBuilder();
		if (introduceContext.getScope() instanceof PhpFile) {
			if (settings.isDefineSyntax()) {
				assignBuilder.append("define('");
				assignBuilder.append(settings.getName());
				assignBuilder.append("',");
				// The logical element's source text is copied verbatim as the constant's value.
				assignBuilder.append(introduceContext.getLogicalElement().getText());
				assignBuilder.append(");");
				assignStatement = PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
			} else {
				assignBuilder.append("const ");
				assignBuilder.append(settings.getName());
				assignBuilder.append("=");
				assignBuilder.append(introduceContext.getLogicalElement().getText());
				assignBuilder.append(";\n");
				assignStatement = PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
			}
		} else {
			assignBuilder.append("class A{const ");
			assignBuilder.append(settings.getName());
			assignBuilder.append("=");
			assignBuilder.append(introduceContext.getLogicalElement().getText());
			assignBuilder.append(";\n}");
			assignStatement = PhpPsiElementFactory.createFromText(introduceContext.getProject(), PhpElementTypes.CLASS_CONSTANTS, assignBuilder.toString());
		}
		// A failed parse leaves a null element, which is reported as an illegal state.
		if (assignStatement == null) {
			throw new IllegalStateException();
		}
		return assignStatement;
	}

	@NotNull
	private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
		final PsiElement scope = introduceContext.getScope();
		// File and namespace scopes use a bare constant reference such as FOO. A class scope uses
		// self::FOO.
		if (scope instanceof PhpFile || scope instanceof PhpNamespace) {
			final ConstantReference reference = PhpPsiElementFactory.createConstantReference(introduceContext.getProject(), settings.getName());
			if (reference != null) {
				return reference;
			}
		} else {
			final ClassConstantReference reference = PhpPsiElementFactory.createClassConstantReferenceUsingSelf(introduceContext.getProject(), settings.getName());
			if (reference != null) {
				return reference;
			}
		}
		throw new IllegalStateException();
	}

	@NotNull
	private PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
		final PsiElement expression;
		// A whole-element selection is replaced by the plain reference.
		if (introduceContext.isPhysical()) {
			expression = getNewExpressionForOccurrences(introduceContext, settings);
		} else {
			// For a partial selection, the base-class helpers rebuild the containing binary
			// expression or string, putting the name in place of the logical range. The name is
			// prefixed with self:: in a class.
			if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
				if (introduceContext.getScope() instanceof PhpClass) {
					expression = insertIntoBinaryExpression((BinaryExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "self::" + settings.getName());
				} else {
					expression = insertIntoBinaryExpression((BinaryExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), settings.getName());
				}
			} else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
				if (introduceContext.getScope() instanceof PhpClass) {
					expression = insertIntoStringByConcatenation((StringLiteralExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "self::" + settings.getName());
				} else {
					expression = insertIntoStringByConcatenation((StringLiteralExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), settings.getName());
				}
			} else {
				// Only binary expressions and string literals are expected as containers of a
				// partial selection.
				assert false;
				expression = null;
			}
		}
		return expression;
	}

	@NotNull
	private static PsiElement findAnchor(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
		PsiElement anchor = null;
		PsiElement scope = introduceContext.getScope();
		// Files and namespaces anchor after their leading constants and use lists. Classes anchor
		// at their first non-field child.
		if (scope instanceof PhpFile) {
			anchor = getFirstNotConstantChild((PhpFile) scope);
		} else if (scope instanceof PhpClass) {
			anchor = PhpRefactoringUtil.getFirstNotFieldChild((PhpClass) scope);
		} else if (scope instanceof PhpNamespace) {
			anchor = getFirstNotConstantChild((PhpNamespace) scope);
		}
		assert anchor != null;
		return anchor;
	}

	@Override
	protected void doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
		// The declaration, replacement and anchor are all computed before the tree is modified.
		// The selection is replaced first, and the declaration is inserted after that.
		super.doRefactoring(introduceContext, settings);
		final PsiElement assignStatement = getConstantDeclaration(introduceContext, settings);
		final PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

		PsiElement anchor = findAnchor(introduceContext, settings);

		introduceContext.getPhysicalElement().replace(expressionForOriginalElement);
		anchor.getParent().addBefore(assignStatement, anchor);

		if (settings.isReplaceAllOccurrences()) {
			PsiElement expressionForOccurrences;
			// A whole-element replacement is exactly the constant reference, so it is reused. A
			// partial one was a rebuilt container, so a fresh reference is made for the
			// occurrences.
			if (introduceContext.isPhysical()) {
				expressionForOccurrences = expressionForOriginalElement;
			} else {
				expressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
			}
			for (PsiElement occurrence : introduceContext.getOccurrences()) {
				occurrence.replace(expressionForOccurrences);
			}
		}
	}

	@NotNull
	private static PsiElement getFirstNotConstantChild(@NotNull PhpFile file) {
		// The file's first PSI child is the statement group searched for the anchor.
		PhpPsiElement groupStatement = file.getFirstPsiChild();
		assert groupStatement != null;
		return getFirstNotConstantChild(groupStatement);
	}

	@NotNull
	private static PsiElement getFirstNotConstantChild(@NotNull PhpNamespace namespace) {
		// For a namespace, its statement group is searched.
		PhpPsiElement groupStatement = namespace.getStatements();
		assert groupStatement != null;
		return getFirstNotConstantChild(groupStatement);
	}

	@NotNull
	private static PsiElement getFirstNotConstantChild(@NotNull PhpPsiElement groupStatement) {
		PhpPsiElement candidate = groupStatement.getFirstPsiChild();
		assert candidate != null;

		// The search starts from the next PHP element after the group's first child, not from the
		// first child itself.
		candidate = PhpWorkaroundUtil.findNextPhpPsiElement(candidate);

		assert candidate != null;

		PhpPsiElement prevCandidate = null;
		// Leading constant declarations and use lists are passed over. Example: "use A; const X=1;
		// function f(){}" stops at f.
		while (candidate != null && (PhpElementTypes.CONSTANTS == candidate.getNode().getElementType() || candidate instanceof PhpUseList)) {
			prevCandidate = candidate;
			candidate = PhpWorkaroundUtil.getNextPsiSibling(candidate);
		}
		final PhpPsiElement result;
		// If only constants and use lists follow, the last of them becomes the anchor.
		if (candidate == null && prevCandidate != null) {
			result = prevCandidate;
		} else {
			if (candidate instanceof PhpNamedElement) {
				PhpNamedElement phpNamedElement = (PhpNamedElement) candidate;
				PhpDocComment docComment = phpNamedElement.getDocComment();
				// When the first other element has a doc comment, the anchor is the comment, so
				// the new declaration goes above it and does not separate the comment from its
				// element.
				if (docComment != null) {
					result = docComment;
				} else {
					result = candidate;
				}
			} else {
				result = candidate;
			}
		}
		if (result == null) {
			throw new IllegalStateException();
		}
		return result;
	}
}
