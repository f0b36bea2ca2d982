/*
 * Suggests keys while the caret is in a string literal inside an array access such as $a['...'].
 * There are three sources of keys. Own fields of each class are offered when a variable's type
 * converts to ArrayObject. Index texts come from other array accesses on references to the same
 * resolved declaration. String keys come from array literals assigned around those references or
 * used as a field's default value. Every candidate goes straight to the result set as a plain
 * lookup element.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class PhpArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {

	/**
	 * Target type for testing whether a variable's type can be treated as an ArrayObject.
	 */
	private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");

	@Override
	protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
		PsiElement position = parameters.getOriginalPosition();
		StringLiteralExpression literal = PhpPsiUtil.getParentByCondition(position, true, StringLiteralExpression.INSTANCEOF);
		// Without an enclosing string literal, nothing is offered.
		if (literal == null) return;

		ArrayAccessExpression array = PhpPsiUtil.getParentByCondition(position, true, ArrayAccessExpression.INSTANCEOF);
		if (array == null) return;

		Project project = array.getProject();
		PhpIndex phpIndex = PhpIndex.getInstance(project);

		PsiElement arrayValue = array.getValue();
		// ArrayObject fields are added first, so they appear even when the resolution below fails.
		addArrayObjectFields(result, arrayValue, project, phpIndex);
		if (!(arrayValue instanceof PhpReference)) return;

		PsiElement decl = ((PhpReference) arrayValue).resolve();
		if (decl != null) {
			GlobalSearchScope scope = phpIndex.getSearchScope();
			// Every reference to the resolved declaration within the PhpIndex search scope is
			// visited.
			for (PsiReference reference : ReferencesSearch.search(decl.getOriginalElement(), scope, false).toArray(PsiReference.EMPTY_ARRAY)) {
				if (reference instanceof PhpPsiElement) {
					ArrayAccessExpression arr = PhpPsiUtil.getParentByCondition((PhpPsiElement) reference, ArrayAccessExpression.INSTANCEOF);
					// The access being completed is skipped so it does not suggest its own text.
					if (arr != null && arr != array) {
						ArrayIndex index = arr.getIndex();
						if (index != null) {
							String text = index.getText();
							// Quotes are stripped only when both sides are string literals: index
							// text 'name' becomes name, while an index like $i is kept as it is.
							if (position.getParent() instanceof StringLiteralExpression && index.getFirstPsiChild() instanceof StringLiteralExpression) {
								text = text.substring(1, text.length() - 1);
							}
							// Empty keys are dropped, and so is any index that sits inside the
							// access being completed.
							if (text.length() > 0 && !PsiTreeUtil.isAncestor(array, index, false)) {
								result.addElement(LookupElementBuilder.create(text));
							}
						}
					}

					// The nearest enclosing assignment may build the array from a literal whose
					// keys are also offered.
					AssignmentExpression ae = PhpPsiUtil.getParentByCondition((PsiElement) reference, AssignmentExpression.INSTANCEOF);
					if (ae != null) {
						PsiElement aeValue = ae.getValue();
						addArrayHashVariants(result, aeValue);
					}
				}
			}

			// A field default such as ['a' => 1, 'b' => 2] adds a and b.
			if (decl instanceof Field) {
				PsiElement aeValue = ((Field) decl).getDefaultValue();
				addArrayHashVariants(result, aeValue);
			}

		}
	}

	private static PsiElement addArrayObjectFields(CompletionResultSet result, PsiElement arrayValue, Project project, PhpIndex phpIndex) {
		if (arrayValue instanceof Variable) {
			Variable value = (Variable) arrayValue;
			PhpType type = value.getType().global(project);
			if (ARRAY_OBJECT.isConvertibleFrom(type, phpIndex)) {
				// Every class with each FQN in the type contributes all of its own field names.
				for (String fqn : type.getTypes()) {
					Collection<PhpClass> classes = phpIndex.getClassesByFQN(fqn);
					for(PhpClass phpClass: classes) {
						if (phpClass != null) {
							for(Field field: phpClass.getOwnFields()) {
								String name = field.getName();
								result.addElement(LookupElementBuilder.create(name));
							}
						}
					}
				}
			}
		}
		return arrayValue;
	}

	/**
	 * Only string literal keys are offered; numeric and computed keys are ignored.
	 */
	private static void addArrayHashVariants(CompletionResultSet result, PsiElement aeValue) {
		if (aeValue instanceof ArrayCreationExpression) {
			Iterable<ArrayHashElement> elements = ((ArrayCreationExpression) aeValue).getHashElements();
			for(ArrayHashElement element: elements) {
				PhpPsiElement key = element.getKey();
				if (key instanceof StringLiteralExpression) {
					String text = key.getText();
					// One character is cut from each end, so the key text 'id' yields id.
					text = text.substring(1, text.length() - 1);
					result.addElement(LookupElementBuilder.create(text));
				}
			}
		}
	}
}
