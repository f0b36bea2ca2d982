/*
 * Converts a PHP array literal between two bracket forms by editing document text. Subclasses
 * supply the availability test, the opening token span, the closing token offset and the
 * replacement strings. invoke replaces the opening span first, then the single closing character
 * at an offset shifted by the first edit's length change. It then commits the document so the PSI
 * matches the new text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public abstract class PhpConvertArraySyntaxBase extends PsiElementBaseIntentionAction
{
	/**
	 * Offset hooks return -1 when their token is absent, which makes invoke leave the document
	 * unchanged.
	 */
	abstract boolean isAvailable(ArrayCreationExpression arrayCreationExpression);

	abstract int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression);

	abstract int getRightStartOffset(ArrayCreationExpression arrayCreationExpression);

	abstract int getEndOffset(ArrayCreationExpression arrayCreationExpression);

	abstract String openStringToInsert();

	abstract String closeStringToInsert();

	@Override
	public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException
	{
		ArrayCreationExpression arrayCreationExpression = (ArrayCreationExpression) PhpPsiUtil.getParentByCondition(element, false, ArrayCreationExpression.INSTANCEOF);
		PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
		Document document = documentManager.getDocument(element.getContainingFile());
		if (arrayCreationExpression != null && isAvailable(arrayCreationExpression))
		{
			int endOffset = getEndOffset(arrayCreationExpression);
			int leftStartOffset = getLeftStartOffset(arrayCreationExpression);
			int rightStartOffset = getRightStartOffset(arrayCreationExpression);
			// All offsets must be found and lie within the document before any edit, so a partial
			// conversion cannot start.
			if (document != null && endOffset > -1 && leftStartOffset > -1 && rightStartOffset > -1 &&
				document.getTextLength() >= endOffset && document.getTextLength() > rightStartOffset && document.getTextLength() >= leftStartOffset)
			{
				// Example for "array(1)": left 0, right 6, end 7 and open "[" give totalOffset 5;
				// replacing [0,6) yields "[1)", and the ')' now sits at 7 - 5 = 2 and becomes "]".
				// A negative totalOffset shifts the end right instead.
				int totalOffset = rightStartOffset - leftStartOffset - openStringToInsert().length();
				document.replaceString(leftStartOffset, rightStartOffset, openStringToInsert());
				document.replaceString(endOffset - totalOffset, endOffset - totalOffset + 1, closeStringToInsert());
				// Commits so the PSI tree reflects both replacements.
				documentManager.commitDocument(document);
			}
		}
	}

	@Override
	public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element)
	{
		//[] or array()
		ArrayCreationExpression arrayCreationExpression = (ArrayCreationExpression) PhpPsiUtil.getParentByCondition(element, ArrayCreationExpression.INSTANCEOF);
		if (arrayCreationExpression == null || !isAvailable(arrayCreationExpression))
		{
			return false;
		}
		// Sets the presentable text from the subclass each time the intention is offered.
		setText(getText());
		return true;
	}

	@Override
	@NotNull
	public String getFamilyName()
	{
		return getText();
	}
}
