/*
 * Turns the editor caret or selection into a PhpIntroduceContext and runs an introduce refactoring
 * whose details subclasses supply through abstract hooks. A context's physical element is a real
 * PSI node in the file, while its logical element may be a fresh element parsed from part of a
 * binary expression, string or heredoc. Scope, context and occurrences are found and checked
 * through the subclass hooks before the context is built. With only a caret, enclosing candidate
 * expressions are gathered and a chooser popup appears when there is more than one. The
 * refactoring then runs in place when a facade is offered, or through a presenter dialog, with
 * doRefactoring inside a write action and a command; static helpers build the replacement PSI that
 * splices new text into binary expressions, strings and heredocs.
 */
package com.jetbrains.php.refactoring.introduce;

import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocMethodType;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.ESCAPE_SEQUENCE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.HEREDOC_CONTENTS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.STRING_LITERAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLDOUBLE_QUOTE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLSINGLE_QUOTE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRDOUBLE_QUOTE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRSINGLE_QUOTE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opSEMICOLON;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.tsBINARY_OPS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.BINARY_EXPRESSIONS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CONCATENATION_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.DEFINE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.HEREDOC;
import static com.jetbrains.php.lang.parser.PhpElementTypes.STRING;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.findElementOfClassAtRange;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.components.JBList;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.inplace.PhpInplaceIntroduceFacade;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common actions of the introduce refactoring handlers
 */

public abstract class PhpIntroduceBaseHandler<S extends PhpIntroduceBaseSettings, P extends PhpIntroduceBasePresenter<?, S, ?>>
		implements RefactoringActionHandler, PhpIntroduceRefactoringHandler<S>
{
	protected static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceBaseHandler");

	/**
	 * Carries a message for the user; thrown by the selection, scope and context checks and caught
	 * by the editor entry point or the chooser callback, which show it through showErrorHint.
	 */
	public static class RefactoringErrorException extends Exception
	{
		public RefactoringErrorException(String errorHint)
		{
			super(errorHint);
		}
	}

	/**
	 * Walks up from the parent until isContext matches, so the expression itself is never its own
	 * context. A Constant built by define() is skipped and the walk goes on to the next enclosing
	 * context, so an expression inside define('X', ...) is tied to the enclosing function or file.
	 * The loop relies on some ancestor being a context, which a PhpFile at the root supplies.
	 */
	@NotNull
	protected static PsiElement findContext(PsiElement expression)
	{
		PsiElement context = expression.getParent();
		while(!isContext(context))
		{
			context = context.getParent();
		}
		if(context instanceof Constant && isOfType(context, DEFINE))
		{
			context = context.getParent();
			while(!isContext(context))
			{
				context = context.getParent();
			}
		}
		return context;
	}

	/**
	 * Constants, parameters, functions, fields and the file act as boundaries; findContext and
	 * OccurrencesCollector both use this test, so the two stay consistent.
	 */
	protected static boolean isContext(PsiElement element)
	{
		if(element instanceof Constant)
		{
			return true;
		}
		return element instanceof Parameter ||
				element instanceof Function ||
				element instanceof PhpFile ||
				element instanceof Field;
	}

	/**
	 * True when the selection starts at an opening single quote or inside single-quoted literal
	 * text, and ends at a closing single quote or inside such text, so part of a 'abc' literal can
	 * be picked.
	 */
	private static boolean isSingleQuotedString(@Nullable IElementType startElementType, @Nullable IElementType endElementType)
	{
		return (chLSINGLE_QUOTE.equals(startElementType) || STRING_LITERAL_SINGLE_QUOTE.equals(startElementType)) &&
				(chRSINGLE_QUOTE.equals(endElementType) || STRING_LITERAL_SINGLE_QUOTE.equals(endElementType));
	}

	/**
	 * Same test as isSingleQuotedString but with double-quote tokens and plain STRING_LITERAL
	 * text.
	 */
	private static boolean isDoubleQuotedString(@Nullable IElementType startElementType, @Nullable IElementType endElementType)
	{
		return (chLDOUBLE_QUOTE.equals(startElementType) || STRING_LITERAL.equals(startElementType)) &&
				(chRDOUBLE_QUOTE.equals(endElementType) || STRING_LITERAL.equals(endElementType));
	}

	/**
	 * Leading whitespace is dropped from the selection so a selection beginning with spaces still
	 * lines up with an expression's start.
	 */
	private static boolean isSkipStartElement(@Nullable PsiElement startElement)
	{
		return startElement instanceof PsiWhiteSpace;
	}

	/**
	 * Trailing whitespace or a semicolon is dropped, so selecting "$a + $b;" still matches the
	 * expression $a + $b.
	 */
	private static boolean isSkipEndElement(@Nullable PsiElement endElement)
	{
		return (endElement instanceof PsiWhiteSpace || isOfType(endElement, opSEMICOLON));
	}

	/**
	 * Prefers an expression at the range and falls back to a Function. The element found is
	 * dropped unless it ends exactly at endOffset and can be the value of an assignment, so a
	 * range that ends partway into a larger element yields null.
	 */
	@Nullable
	private static PhpPsiElement findIntroducableElementAtRange(PsiFile file, int startOffset, int endOffset)
	{
		PhpPsiElement introducingElement = findElementOfClassAtRange(file, startOffset, endOffset, PhpExpression.class, true, true);
		if(introducingElement == null)
		{
			introducingElement = findElementOfClassAtRange(file, startOffset, endOffset, Function.class, true, true);
		}
		if(introducingElement != null && (introducingElement.getTextRange().getEndOffset() != endOffset || !PhpRefactoringUtil
				.canBeAssignmentValue(introducingElement)))
		{
			introducingElement = null;
		}
		return introducingElement;
	}

	/**
	 * Parses the selected text on its own as a binary expression; the result is a new element
	 * outside the file, used as the logical element.
	 */
	@Nullable
	private static PhpPsiElement extractFromBinaryExpression(PsiFile file, int startOffset, int endOffset)
	{
		String selectedText = file.getText().substring(startOffset, endOffset);
		BinaryExpression selectedExpression = (BinaryExpression) PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), BINARY_EXPRESSIONS, selectedText);
		if(selectedExpression == null)
		{
			return null;
		}
		// If the parsed element covers fewer characters than the selection, the text did not parse
		// as a single binary expression.
		if(selectedExpression.getTextLength() != endOffset - startOffset)
		{
			return null; // partially contains non associative and non commutative operation
		}
		// Any parse error also rejects the selection.
		if(PsiTreeUtil.hasErrorElements(selectedExpression))
		{
			return null;
		}
		return selectedExpression;
	}

	/**
	 * Adds a double quote on each side where the selection does not reach the literal's own quote,
	 * then parses the text as a string. For "abcd" with bc selected this parses "bc"; with "ab
	 * selected only a closing quote is added, giving "ab".
	 */
	@Nullable
	private static PhpPsiElement extractFromDoubleQuotedString(PsiFile file, StringLiteralExpression context, int startOffset, int endOffset)
	{
		TextRange fullRange = context.getTextRange();
		String selectedText = file.getText().substring(startOffset, endOffset);
		if(fullRange.getStartOffset() != startOffset)
		{
			selectedText = "\"" + selectedText;
		}
		if(fullRange.getEndOffset() != endOffset)
		{
			selectedText += "\"";
		}
		PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), STRING, selectedText);
		// A selection that cuts through an interpolation or escape sequence produces error
		// elements and is rejected.
		if(PsiTreeUtil.hasErrorElements(selectedExpression))
		{
			return null;
		}
		return selectedExpression;
	}

	/**
	 * Single-quoted counterpart of extractFromDoubleQuotedString: the missing quotes are added as
	 * ', so in 'abcd' selecting bc parses 'bc'.
	 */
	@Nullable
	private static PhpPsiElement extractFromSingleQuotedString(PsiFile file, StringLiteralExpression context, int startOffset, int endOffset)
	{
		TextRange fullRange = context.getTextRange();
		String selectedText = file.getText().substring(startOffset, endOffset);
		if(fullRange.getStartOffset() != startOffset)
		{
			selectedText = "'" + selectedText;
		}
		if(fullRange.getEndOffset() != endOffset)
		{
			selectedText += "'";
		}
		StringLiteralExpression selectedExpression = (StringLiteralExpression) PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), STRING, selectedText);
		if(PsiTreeUtil.hasErrorElements(selectedExpression))
		{
			return null;
		}
		return selectedExpression;
	}

	/**
	 * Heredoc text is turned into a double-quoted literal: StringUtil.escapeQuotes escapes double
	 * quotes in it, so say "x" becomes "say \"x\"", and the result is parsed as a string.
	 */
	@Nullable
	private static PhpPsiElement extractFromHeredoc(PsiFile file, int startOffset, int endOffset)
	{
		String selectedText = file.getText().substring(startOffset, endOffset);
		PhpPsiElement selectedExpression = PhpPsiElementFactory.createPhpPsiFromText(file.getProject(), STRING, "\"" + StringUtil
				.escapeQuotes(selectedText) + "\"");
		if(PsiTreeUtil.hasErrorElements(selectedExpression))
		{
			return null;
		}
		return selectedExpression;
	}

	/**
	 * Highlights the source and its occurrences with the search-result colours and returns the
	 * highlighters so the caller can remove them.
	 */
	@NotNull
	protected static ArrayList<RangeHighlighter> highlightOccurrences(PhpIntroduceContext introduceContext)
	{
		Project project = introduceContext.getProject();
		HighlightManager highlightManager = HighlightManager.getInstance(project);
		EditorColorsManager colorsManager = EditorColorsManager.getInstance();
		TextAttributes attributes = colorsManager.getGlobalScheme().getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES);
		ArrayList<RangeHighlighter> result = new ArrayList<RangeHighlighter>();
		// A physical element can be highlighted as a PSI element; a logical one exists only as
		// parsed text, so its text range in the editor is highlighted.
		if(introduceContext.isPhysical())
		{
			highlightManager.addOccurrenceHighlights(introduceContext.getEditor(), new PsiElement[]{introduceContext.getPhysicalElement()}, attributes, true, result);
		}
		else
		{
			highlightManager.addRangeHighlight(introduceContext.getEditor(), introduceContext.getLogicalElementRange().getStartOffset(), introduceContext.getLogicalElementRange().getEndOffset(), attributes, true, result);
		}
		if(introduceContext.getOccurrences().length > 0)
		{
			highlightManager.addOccurrenceHighlights(introduceContext.getEditor(), introduceContext.getOccurrences(), attributes, true, result);
		}

		// The status bar may be absent, for example when no frame is open, so the hint is only set
		// when one exists.
		StatusBar bar = WindowManager.getInstance().getStatusBar(project);
		if(bar != null)
		{
			bar.setInfo(RefactoringBundle.message("press.escape.to.remove.the.highlighting"));
		}
		return result;
	}

	/**
	 * Converts the insertion range to offsets relative to the expression start and splices the
	 * text in, then parses the result. With "$a + $b + $c" at offset 100, range 105..112 is
	 * relative 5..12, covering "$b + $c", and inserting "$v" gives "$a + $v". The range must lie
	 * inside the expression or substring fails.
	 */
	protected static PhpPsiElement insertIntoBinaryExpression(BinaryExpression binaryExpression, TextRange insertionRange, String insertionText)
	{
		TextRange referencePointRange = binaryExpression.getTextRange();
		String referencePointText = binaryExpression.getText();
		int expressionRelativeStart = insertionRange.getStartOffset() - referencePointRange.getStartOffset();
		int expressionRelativeEnd = insertionRange.getEndOffset() - referencePointRange.getStartOffset();
		StringBuilder expressionBuilder = new StringBuilder();
		expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart));
		expressionBuilder.append(insertionText);
		expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
		return PhpPsiElementFactory.createPhpPsiFromText(
				binaryExpression.getProject(),
				BINARY_EXPRESSIONS,
				expressionBuilder.toString()
		);
	}

	/**
	 * Same splicing as insertIntoBinaryExpression, but the inserted text is wrapped in braces, so
	 * inserting $v into a heredoc yields {$v} inside it; the result is parsed as a heredoc.
	 */
	protected static PhpPsiElement insertIntoHeredoc(StringLiteralExpression heredocExpression, TextRange emdedingRange, String embedingText)
	{
		TextRange referencePointRange = heredocExpression.getTextRange();
		String referencePointText = heredocExpression.getText();
		int expressionRelativeStart = emdedingRange.getStartOffset() - referencePointRange.getStartOffset();
		int expressionRelativeEnd = emdedingRange.getEndOffset() - referencePointRange.getStartOffset();
		StringBuilder expressionBuilder = new StringBuilder();
		expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart));
		expressionBuilder.append("{");
		expressionBuilder.append(embedingText);
		expressionBuilder.append("}");
		expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
		return (PhpPsiElement) PhpPsiElementFactory.createFromText(
				heredocExpression.getProject(),
				HEREDOC,
				expressionBuilder.toString()
		);
	}

	/**
	 * Offsets are relative to the literal's start, as in insertIntoBinaryExpression; the pieces
	 * are joined with "." and parsed as a concatenation expression, a new element for the caller
	 * to substitute.
	 */
	protected static PhpPsiElement insertIntoStringByConcatenation(StringLiteralExpression stringExpression, TextRange insertionRange, String insertionText)
	{
		TextRange referencePointRange = stringExpression.getTextRange();
		String referencePointText = stringExpression.getText();
		int expressionRelativeStart = insertionRange.getStartOffset() - referencePointRange.getStartOffset();
		int expressionRelativeEnd = insertionRange.getEndOffset() - referencePointRange.getStartOffset();
		StringBuilder expressionBuilder = new StringBuilder();

		// The first character of the literal gives the quote style used to close and reopen the
		// pieces. "abcd" with bc replaced by $v gives "a"."$v"."d"; the prefix is skipped when the
		// range starts at offset 0 or 1 and the suffix when the range reaches the closing quote or the end.
		char quote = stringExpression.getText().charAt(0);
		// Relative offsets 0 and 1 mean the range starts at or just after the opening quote, so
		// there is no text before it to keep.
		if(expressionRelativeStart > 1)
		{
			expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart)).append(quote).append(".");
		}
		expressionBuilder.append(insertionText);
		// A remaining length of 0 or 1 means only the closing quote, or nothing, follows the
		// range.
		if(referencePointText.length() - expressionRelativeEnd > 1)
		{
			expressionBuilder.append(".").append(quote).append(referencePointText.substring(expressionRelativeEnd));
		}
		return PhpPsiElementFactory.createPhpPsiFromText(
				stringExpression.getProject(),
				CONCATENATION_EXPRESSION,
				expressionBuilder.toString()
		);
	}

	/**
	 * Keeps the literal's text around the range and puts the new text in braces inside it. For
	 * "abcd" with range 2..4 and $v, the prefix is "a, the remainder 2 is more than 1 so d" is
	 * kept, giving "a{$v}d"; with range 1..5 both sides are replaced by bare quotes, giving
	 * "{$v}".
	 */
	protected static PhpPsiElement insertIntoStringByEmbeding(StringLiteralExpression stringExpression, TextRange emdedingRange, String embedingText)
	{
		TextRange referencePointRange = stringExpression.getTextRange();
		String referencePointText = stringExpression.getText();
		int expressionRelativeStart = emdedingRange.getStartOffset() - referencePointRange.getStartOffset();
		int expressionRelativeEnd = emdedingRange.getEndOffset() - referencePointRange.getStartOffset();
		StringBuilder expressionBuilder = new StringBuilder();

		// first {
		if(expressionRelativeStart > 1)
		{
			expressionBuilder.append(referencePointText.substring(0, expressionRelativeStart));
		}
		else
		{
			expressionBuilder.append("\"");
		}
		expressionBuilder.append("{");
		expressionBuilder.append(embedingText);
		expressionBuilder.append("}");

		// last }
		if(referencePointText.length() - expressionRelativeEnd > 1)
		{
			expressionBuilder.append(referencePointText.substring(expressionRelativeEnd));
		}
		else
		{
			expressionBuilder.append("\"");
		}
		return PhpPsiElementFactory.createPhpPsiFromText(
				stringExpression.getProject(),
				STRING,
				expressionBuilder.toString()
		);
	}

	@Override
	public void invoke(@NotNull final Project project, @NotNull PsiElement[] elements, DataContext dataContext)
	{
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Editor entry point; any RefactoringErrorException from finding or checking the context
	 * becomes an error hint instead of propagating.
	 */
	public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file, DataContext dataContext)
	{
		try
		{
			invoke(project, editor, file);
		}
		catch(RefactoringErrorException e)
		{
			showErrorHint(project, editor, e.getMessage());
		}
	}

	private void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file) throws RefactoringErrorException
	{
		// A read-only file ends the action with a hint before any PSI is inspected.
		if(!CommonRefactoringUtil.checkReadOnlyStatus(project, file))
		{
			showErrorHint(project, editor, PhpBundle.message("refactoring.common.file.read.only"));
			return;
		}
		PhpIntroduceContext introduceContext = null;
		// With no selection the caret is tried first; if nothing there can be introduced, the
		// whole line is selected so the selection path below gets a chance.
		if(!editor.getSelectionModel().hasSelection())
		{
			introduceContext = findIntroduceContextByCaret(editor, file, editor.getCaretModel().getOffset());
			if(introduceContext == null)
			{
				editor.getSelectionModel().selectLineAtCaret();
			}
		}
		// Runs for a user selection or the line just selected; when a context is found, the
		// selection is snapped to the element's range, or to the logical range for a partial
		// string or binary expression.
		if(editor.getSelectionModel().hasSelection())
		{
			introduceContext = findIntroduceContextBySelection(editor, file, editor.getSelectionModel().getSelectionStart(), editor.getSelectionModel().getSelectionEnd());
			if(introduceContext != null)
			{
				TextRange selectionRange;
				if(introduceContext.isPhysical())
				{
					selectionRange = introduceContext.getPhysicalElementRange();
				}
				else
				{
					selectionRange = introduceContext.getLogicalElementRange();
				}
				editor.getSelectionModel().setSelection(selectionRange.getStartOffset(), selectionRange.getEndOffset());
			}
		}
		if(introduceContext == null)
		{
			throw new RefactoringErrorException(PhpBundle.message("refactoring.extract.base.handler.no.expression.selected"));
		}
		// A selection, made by the user or snapped above, means the target is fixed. Otherwise the
		// caret context came first, and the candidates from the caret element outward are
		// gathered: one is used directly, none is an error, and several are offered in a popup.
		if(editor.getSelectionModel().hasSelection())
		{
			if(!isSupported(introduceContext.getPhysicalElement()))
			{
				throw new RefactoringErrorException(PhpBundle
						.message("refactoring.extract.base.handler.not.supported.expression", getRefactoringName()));
			}
			invoke(introduceContext);
		}
		else
		{
			List<PsiElement> collectedExpressions = collectIntroducedElements(introduceContext);
			if(collectedExpressions.size() == 1)
			{
				invoke(getIntroduceContext(editor, collectedExpressions.get(0)));
			}
			else if(collectedExpressions.size() == 0)
			{
				throw new RefactoringErrorException(PhpBundle
						.message("refactoring.extract.base.handler.not.supported.expression", getRefactoringName()));
			}
			else
			{
				showChooser(editor, collectedExpressions, new Pass<PsiElement>()
				{
					@Override
					public void pass(PsiElement phpExpression)
					{
						try
						{
							invoke(getIntroduceContext(editor, phpExpression));
						}
						catch(RefactoringErrorException e)
						{
							showErrorHint(project, editor, e.getMessage());
						}
					}
				});
			}
		}
	}


	/**
	 * Commits all documents before the refactoring so the PSI matches the editor text. The
	 * in-place path is taken only outside unit-test mode, when the editor allows in-place rename
	 * and the subclass returns a facade; in every other case the dialog path runs.
	 */
	public void invoke(@NotNull PhpIntroduceContext introduceContext)
	{
		String featureId = getFeatureId();
		if(featureId != null)
		{
			FeatureUsageTracker.getInstance().triggerFeatureUsed(featureId);
		}
		PsiDocumentManager.getInstance(introduceContext.getProject()).commitAllDocuments();

		if(!ApplicationManager.getApplication().isUnitTestMode() &&
				introduceContext.getEditor().getSettings().isVariableInplaceRenameEnabled())
		{
			PhpInplaceIntroduceFacade<S> provider = getInplaceIntroducer(introduceContext);
			if(provider != null)
			{
				performInplaceIntroduce(introduceContext, provider);
				return;
			}
		}

		performIntroduceWithDialog(introduceContext);
	}

	/**
	 * The occurrences stay highlighted while the presenter is shown and are removed right after
	 * show() returns, whether or not the user confirmed. A cancel or a null settings object ends
	 * here; otherwise doRefactoring runs in a write action inside a command named after the
	 * refactoring.
	 */
	public void performIntroduceWithDialog(@NotNull final PhpIntroduceContext introduceContext)
	{
		final ArrayList<RangeHighlighter> highlighters = highlightOccurrences(introduceContext);
		final P presenter = getPresenter(introduceContext);
		presenter.show();
		for(RangeHighlighter highlighter : highlighters)
		{
			HighlightManager.getInstance(introduceContext.getProject()).removeSegmentHighlighter(introduceContext.getEditor(), highlighter);
		}
		if(!presenter.isOkExit())
		{
			return;
		}
		final S settings = presenter.getSettings();
		if(settings == null)
		{
			return;
		}

		CommandProcessor.getInstance().executeCommand(introduceContext.getProject(), new Runnable()
		{
			@Override
			public void run()
			{
				ApplicationManager.getApplication().runWriteAction(getRefactoringRunnable(introduceContext, settings));
			}
		}, getRefactoringName(), null);
	}

	/**
	 * No question is asked when the context asks to replace the source element or there is at most
	 * one occurrence. In that case replace-all is set to isToReplaceSourceElement, so with one
	 * occurrence and no source replacement it is false. Otherwise OccurrencesChooser lists the
	 * occurrences plus the logical element and replace-all follows the user's choice.
	 */
	private void performInplaceIntroduce(@NotNull final PhpIntroduceContext context, @NotNull final PhpInplaceIntroduceFacade<S> inplaceIntroducingProvider)
	{
		if(context.isToReplaceSourceElement() || context.getOccurrencesCount() <= 1)
		{
			performInplaceIntroduceCommand(context, inplaceIntroducingProvider, context.isToReplaceSourceElement());
		}
		else
		{
			OccurrencesChooser.simpleChooser(context.getEditor()).showChooser(context.getLogicalElement(), Arrays
							.asList(ArrayUtil.append(context.getOccurrences(), context.getLogicalElement())),
					new Pass<OccurrencesChooser.ReplaceChoice>()
					{
						@Override
						public void pass(OccurrencesChooser.ReplaceChoice choice)
						{
							performInplaceIntroduceCommand(context, inplaceIntroducingProvider,
									choice == OccurrencesChooser.ReplaceChoice.ALL);
						}
					});
		}
	}

	/**
	 * Settings are taken from the facade before the command starts. doRefactoring runs in a write
	 * action and must return the created declaration statement, since a null result stops the
	 * in-place step.
	 */
	private void performInplaceIntroduceCommand(@NotNull final PhpIntroduceContext context,
												@NotNull final PhpInplaceIntroduceFacade<S> inplaceIntroducer,
												final boolean replaceAllOccurrences)
	{
		final S settings = inplaceIntroducer.getSettings(replaceAllOccurrences);

		CommandProcessor.getInstance().executeCommand(context.getProject(), new Runnable()
		{
			@Override
			public void run()
			{
				PsiElement createdStatement = ApplicationManager.getApplication().runWriteAction(new Computable<PsiElement>()
				{
					@Override
					public PsiElement compute()
					{
						PsiElement declarationStatement = doRefactoring(context, settings);
						if(declarationStatement == null)
						{
							return null;
						}
						// A smart pointer follows the created statement through
						// doPostponedOperationsAndUnblockDocument, which may replace PSI; its
						// element may then be null, which also skips the in-place step.
						SmartPsiElementPointer<PsiElement> statementPointer = SmartPointerManager.getInstance(context.getProject()).createSmartPsiElementPointer(declarationStatement);
						PsiDocumentManager.getInstance(context.getProject()).doPostponedOperationsAndUnblockDocument(context.getEditor().getDocument());
						return statementPointer.getElement();
					}
				});

				if(createdStatement != null)
				{
					// Runs inside the command but after the write action has finished, on the
					// re-found statement.
					inplaceIntroducer.performInplaceIntroduce(createdStatement, settings);
				}
			}
		}, getRefactoringName(), null);
	}


	/**
	 * Default null makes invoke fall back to the dialog; subclasses return a facade to enable
	 * in-place introduce.
	 */
	@Nullable
	protected PhpInplaceIntroduceFacade<S> getInplaceIntroducer(@NotNull PhpIntroduceContext context)
	{
		return null;
	}

	/**
	 * Default null means no feature usage is recorded.
	 */
	@Nullable
	protected String getFeatureId()
	{
		return null;
	}

	/**
	 * Used as the title of error hints and the name of the commands run by this handler.
	 */
	protected abstract String getRefactoringName();

	/**
	 * Supplies the dialog presenter; its settings drive doRefactoring on the dialog path.
	 */
	@NotNull
	protected abstract P getPresenter(PhpIntroduceContext introduceContext);

	private boolean isSupported(@NotNull PsiElement expression)
	{
		PsiElement parent = expression.getParent().getParent();
		if(parent instanceof Function)
		{
			PhpReturnType returnType = ((Function) parent).getReturnType();
			if(returnType != null && returnType.getClassReference() == expression)
			{
				return false;
			}
		}
		if(expression instanceof PhpDocType || isOfType(expression.getParent(), phpDocMethodType))
		{
			// PHPDoc types and types inside @method declarations can't be introduced
			return false;
		}
		return isSupportedExpression(expression);
	}

	protected abstract boolean isSupportedExpression(@NotNull PsiElement expression);

	/**
	 * Called in getIntroduceContext for the chosen element and in collectIntroducedElements for
	 * each enclosing candidate.
	 */
	protected abstract boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement logicalElement);

	/**
	 * Called in getIntroduceContext and, with the occurrence as both logical and physical element,
	 * for each match found by OccurrencesCollector.
	 */
	protected abstract boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalElement, PsiElement physicalElement);

	/**
	 * The base version only clears the selection and returns null; overrides should call it and
	 * return the created declaration, which the in-place path needs.
	 */
	@Nullable
	protected PsiElement doRefactoring(PhpIntroduceContext introduceContext, S settings)
	{
		if(introduceContext.getEditor().getSelectionModel().hasSelection())
		{
			introduceContext.getEditor().getSelectionModel().removeSelection();
		}
		return null;
	}

	/**
	 * Wraps doRefactoring for the dialog path, where the returned statement is discarded.
	 */
	@NotNull
	public final Runnable getRefactoringRunnable(final PhpIntroduceContext introduceContext, final S settings)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				doRefactoring(introduceContext, settings);
			}
		};
		return runnable;
	}

	/**
	 * A null scope makes getIntroduceContext fail with the unsupported-scope message.
	 */
	@Nullable
	protected abstract PsiElement findScope(@NotNull PsiElement expression);

	/**
	 * For a parenthesized expression the inner expression becomes the logical element and supplies
	 * the range, while the parentheses stay as the physical element; so ($a + $b) is introduced as
	 * $a + $b.
	 */
	@NotNull
	public PhpIntroduceContext getIntroduceContext(Editor editor, PsiElement element) throws RefactoringErrorException
	{
		if(element instanceof ParenthesizedExpression)
		{
			PhpPsiElement unparanthesized = ((ParenthesizedExpression) element).unparenthesize();
			PhpIntroduceContext introduceContext = getIntroduceContext(editor, element, unparanthesized, unparanthesized.getTextRange());
			return introduceContext;
		}
		else
		{
			PhpIntroduceContext introduceContext = getIntroduceContext(editor, element, element, element.getTextRange());
			return introduceContext;
		}
	}

	/**
	 * Checks run in order: scope is found and checked, then context is found and checked, each
	 * failure throwing with its own message. Only then is the context built and its occurrences
	 * collected with the scope, context and range just found.
	 */
	@NotNull
	private PhpIntroduceContext getIntroduceContext(@NotNull Editor editor, @NotNull PsiElement physicalElement, @NotNull PsiElement logicalElement, @NotNull TextRange elementRange) throws RefactoringErrorException
	{
		PsiElement scope = findScope(physicalElement);
		if(scope == null)
		{
			throw new RefactoringErrorException(PhpBundle
					.message("refactoring.extract.base.handler.not.supported.scope", getRefactoringName()));
		}
		if(!isSupportedScope(scope, logicalElement))
		{
			throw new RefactoringErrorException(PhpBundle
					.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
		}
		PsiElement context = findContext(physicalElement);
		if(!isSupportedContext(context, logicalElement, physicalElement))
		{
			throw new RefactoringErrorException(PhpBundle.message("refactoring.common.not.supported.context", getRefactoringName()));
		}
		PhpIntroduceContext introduceContext = new PhpIntroduceContext(
				editor,
				physicalElement,
				logicalElement,
				elementRange,
				scope,
				context,
				physicalElement.getContainingFile(),
				replaceSourceElementIfPossible()
		);
		MultiMap<PsiElement, PsiElement> occurrences = getOccurrences(scope, logicalElement, introduceContext.isPhysical(), context, elementRange, introduceContext);
		introduceContext.setOccurrences(occurrences);
		return introduceContext;
	}

	/**
	 * Passed to the PhpIntroduceContext constructor; default false.
	 */
	protected boolean replaceSourceElementIfPossible()
	{
		return false;
	}

	/**
	 * Returns the matches grouped by the context element they lie in, the shape
	 * OccurrencesCollector.getOccurrences produces.
	 */
	protected abstract MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope, @NotNull PsiElement logicalElement, boolean isPhysical, @NotNull PsiElement context, @NotNull TextRange elementRange, @NotNull PhpIntroduceContext introduceContext);

	/**
	 * Collects candidates innermost first, which is the order shown by the chooser. The start
	 * element only needs isSupported, while each enclosing element from
	 * getParentIntroducableElement must also pass isSupportedScope for the context's scope.
	 */
	@NotNull
	protected List<PsiElement> collectIntroducedElements(PhpIntroduceContext introduceContext)
	{
		List<PsiElement> collectedElements = new ArrayList<PsiElement>();
		PsiElement physicalElement = introduceContext.getPhysicalElement();
		if(isSupported(physicalElement))
		{
			collectedElements.add(physicalElement);
		}
		PhpPsiElement outerElement = getParentIntroducableElement(physicalElement, true);
		while(outerElement != null)
		{
			if(isSupportedScope(introduceContext.getScope(), outerElement) && isSupported(outerElement))
			{
				collectedElements.add(outerElement);
			}
			outerElement = getParentIntroducableElement(outerElement, true);
		}
		return collectedElements;
	}

	/**
	 * Walks up from the element, or from its parent when strict. Once a Statement has been
	 * crossed, expressions are no longer returned, so candidates never come from an enclosing
	 * statement; a Function that can be an assignment value is still returned at any depth. In
	 * strict mode a parenthesized expression is passed to PhpPsiUtil.getOuterParentOfType and that
	 * result is returned in its place.
	 */
	@Nullable
	protected PhpPsiElement getParentIntroducableElement(@NotNull PsiElement element, boolean strict)
	{
		PsiElement curElement;
		if(strict)
		{
			curElement = element.getParent();
		}
		else
		{
			curElement = element;
		}
		boolean statementPassed = false;
		while(curElement != null)
		{
			if(curElement instanceof Statement)
			{
				statementPassed = true;
			}
			else
			{
				if(!statementPassed && curElement instanceof PhpExpression && PhpRefactoringUtil.canBeAssignmentValue(curElement))
				{
					if(strict && curElement instanceof ParenthesizedExpression)
					{
						return PhpPsiUtil.getOuterParentOfType((ParenthesizedExpression) curElement, ParenthesizedExpression.class);
					}
					else
					{
						return (PhpPsiElement) curElement;
					}
				}
			}
			if(curElement instanceof Function && PhpRefactoringUtil.canBeAssignmentValue(curElement))
			{
				return (PhpPsiElement) curElement;
			}
			curElement = curElement.getParent();
		}
		return null;
	}

	/**
	 * Non-strict, so an expression that starts at the caret's own leaf counts; null when the
	 * offset has no element or nothing introducible is found.
	 */
	@Nullable
	protected PhpIntroduceContext findIntroduceContextByCaret(Editor editor, PsiFile file, int offset) throws RefactoringErrorException
	{
		PsiElement elementAtOffset = file.findElementAt(offset);
		if(elementAtOffset == null)
		{
			return null;
		}
		PhpPsiElement element = getParentIntroducableElement(elementAtOffset, false);
		if(element == null)
		{
			return null;
		}
		return getIntroduceContext(editor, element);
	}

	/**
	 * First tries a whole element exactly matching the trimmed range. Failing that, a selection
	 * inside one token is taken as part of a string or heredoc, and a selection across tokens is
	 * checked against the common parent, which may be a binary expression, heredoc or string. For
	 * these partial cases the parsed piece is the logical element, the enclosing expression is the
	 * physical one, and the range is the selection.
	 */
	@Nullable
	protected PhpIntroduceContext findIntroduceContextBySelection(Editor editor, PsiFile file, int startOffset, int endOffset) throws RefactoringErrorException
	{
		PsiElement startElement = file.findElementAt(startOffset);
		// findElementAt returns the element holding the character at an offset, and the last
		// selected character is at endOffset - 1.
		PsiElement endElement = file.findElementAt(endOffset - 1);
		// Only one leading and one trailing element is trimmed, so a space followed by another
		// space is not fully skipped.
		if(isSkipStartElement(startElement))
		{
			// isSkipStartElement is false for null, so the element exists here.
			assert startElement != null;
			startOffset = startElement.getTextRange().getEndOffset();
			startElement = file.findElementAt(startOffset);
		}
		if(isSkipEndElement(endElement))
		{
			assert endElement != null;
			endOffset = endElement.getTextRange().getStartOffset();
			endElement = file.findElementAt(endOffset - 1);
		}
		PhpPsiElement element = findIntroducableElementAtRange(file, startOffset, endOffset);
		if(element != null)
		{
			return getIntroduceContext(editor, element);
		}
		if(startElement == null || endElement == null)
		{
			return null;
		}
		int startElementStartOffset = startElement.getTextRange().getStartOffset();
		IElementType startElementType = startElement.getNode().getElementType();
		int endElementEndOffset = endElement.getTextRange().getEndOffset();
		IElementType endElementType = endElement.getNode().getElementType();
		// Both ends are in the same token, such as plain literal or heredoc text, so the token's
		// parent decides how the piece is parsed.
		if(startElement == endElement)
		{
			PsiElement context = startElement.getParent();
			IElementType contextType = context.getNode().getElementType();
			PhpPsiElement extractedExpression = null;
			if(HEREDOC.equals(contextType))
			{
				extractedExpression = extractFromHeredoc(file, startOffset, endOffset);
			}
			else if(STRING.equals(contextType))
			{
				if(context.getText().charAt(0) == '"') // "xxx]
				{
					extractedExpression = extractFromDoubleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
				}
				else // 'xxx]
				{
					extractedExpression = extractFromSingleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
				}
			}
			if(extractedExpression != null)
			{
				return getIntroduceContext(editor, context, extractedExpression, new TextRange(startOffset, endOffset));
			}
			return null;
		}
		// The common parent of the two end tokens must be an expression for the partial cases
		// below.
		PsiElement context = PsiTreeUtil.findCommonParent(startElement, endElement);
		if(!(context instanceof PhpExpression))
		{
			return null;
		}
		IElementType contextType = context.getNode().getElementType();
		PhpPsiElement extractedExpression = null;
		if(BINARY_EXPRESSIONS.contains(contextType))
		{
			// The selection must start and end on token boundaries and neither end may be an
			// operator; in $a + $b + $c, selecting "$b + $c" qualifies but "+ $b" does not.
			if(startElementStartOffset == startOffset && endElementEndOffset == endOffset && !tsBINARY_OPS
					.contains(startElementType)
					&& !tsBINARY_OPS.contains(endElementType))
			{
				extractedExpression = extractFromBinaryExpression(file, startOffset, endOffset);
			}
		}
		else if(HEREDOC.equals(contextType) && (HEREDOC_CONTENTS.equals(startElementType) || ESCAPE_SEQUENCE.equals(startElementType)) &&
				(HEREDOC_CONTENTS.equals(endElementType) || ESCAPE_SEQUENCE.equals(endElementType)))
		{
			extractedExpression = extractFromHeredoc(file, startOffset, endOffset);
		}
		else if(STRING.equals(contextType))
		{
			if(isDoubleQuotedString(startElementType, endElementType))
			{
				extractedExpression = extractFromDoubleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
			}
			else if(isSingleQuotedString(startElementType, endElementType))
			{
				extractedExpression = extractFromSingleQuotedString(file, (StringLiteralExpression) context, startOffset, endOffset);
			}
		}
		if(extractedExpression != null)
		{
			return getIntroduceContext(editor, context, extractedExpression, new TextRange(startOffset, endOffset));
		}
		return null;
	}

	/**
	 * Collects expressions equivalent to a sample within a scope. The traversal runs inside this
	 * constructor, before subclass field initializers run, so subclass state needed during the
	 * walk must be set up in init().
	 */
	abstract public class OccurrencesCollector extends PhpRecursiveElementVisitor
	{
		protected PsiElement myScope;
		protected PsiElement mySample;
		/**
		 * Context of the sample; kept for subclasses, the traversal here does not read it.
		 */
		protected PsiElement mySampleContext;
		protected boolean isPhysical;
		protected TextRange myRange;
		/**
		 * Holds the enclosing contexts of the element being visited, with the scope at the bottom;
		 * the top is the context a match is recorded under.
		 */
		protected Stack<PsiElement> contextStack;
		protected MultiMap<PsiElement, PsiElement> myOccurrences;
		/**
		 * While true, the equivalence check is skipped and children are still visited, so nothing
		 * is recorded.
		 */
		protected boolean skip = false;

		protected void init()
		{
		}

		protected OccurrencesCollector(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean isPhysical, @NotNull PsiElement sampleContext, @NotNull TextRange elementRange)
		{
			myScope = scope;
			mySample = sample;
			mySampleContext = sampleContext;
			this.isPhysical = isPhysical;
			myRange = elementRange;
			myOccurrences = new MultiMap<PsiElement, PsiElement>();
			contextStack = new Stack<PsiElement>();
			contextStack.push(scope);
			init();
			scope.acceptChildren(this);
		}

		/**
		 * Checks if the context is worth processing; stores necessary information
		 *
		 * @param context context element that contains mySample
		 * @return true if the context is good for further processing
		 */

		abstract protected boolean processContext(PsiElement context);

		/**
		 * A context element is pushed and offered to processContext; a false result drops its
		 * whole subtree. A supported match is recorded under the innermost context and its
		 * children are not visited, so nested copies inside a match are not counted twice.
		 */
		@Override
		public final void visitPhpElement(PhpPsiElement element)
		{
			boolean addedToStack = false;
			if(isContext(element))
			{
				contextStack.push(element);
				addedToStack = true;
				if(!processContext(element))
				{
					contextStack.pop();
					return;
				}
			}
			else if(!skip && isEquivalent(element))
			{
				if(isSupportedContext(contextStack.peek(), element, element))
				{
					myOccurrences.putValue(contextStack.peek(), element);
				}
				return;
			}
			element.acceptChildren(this);
			// After leaving a context it is popped and processContext is called again for the
			// outer context so subclass state matches it again; that call's result is ignored.
			if(addedToStack)
			{
				contextStack.pop();
				processContext(contextStack.peek());
			}
		}

		/**
		 * The sample itself never counts. For a physical sample any equivalent expression counts;
		 * for a logical one a match whose range intersects the selected range is part of the
		 * source text and is skipped.
		 */
		final protected boolean isEquivalent(@NotNull PsiElement element)
		{
			if(element == mySample)
			{
				return false;
			}
			if(PhpRefactoringUtil.isExpression(element) && PhpCodeEditUtil.isEquivalent(mySample, element))
			{
				if(isPhysical)
				{
					return true;
				}
				if(myRange.intersects(element.getTextRange()))
				{
					return false;
				}
				return true;
			}
			return false;
		}

		public final MultiMap<PsiElement, PsiElement> getOccurrences()
		{
			return myOccurrences;
		}
	}


	/**
	 * Shows the candidates in a popup list. Moving the selection highlights the chosen element in
	 * the editor, closing the popup drops the highlight, and choosing an item passes it to the
	 * callback.
	 */
	protected void showChooser(Editor editor, List<PsiElement> expressions, final Pass<PsiElement> callback)
	{
		final ScopeHighlighter highlighter = new ScopeHighlighter(editor);
		final DefaultListModel model = new DefaultListModel();
		for(PsiElement expression : expressions)
		{
			model.addElement(expression);
		}
		final JList list = new JBList(model);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				PsiElement element = (PsiElement) value;
				// Elements may become invalid while the popup is open; those keep the default
				// renderer text.
				if(element.isValid())
				{
					PhpElementVisitor trimRenderVisitor = new PhpTrimRendererVisitor(80, 4);
					element.accept(trimRenderVisitor);
					setText(trimRenderVisitor.toString());
				}
				return rendererComponent;
			}
		});
		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				highlighter.dropHighlight();
				int index = list.getSelectedIndex();
				if(index < 0)
				{
					return;
				}
				PsiElement element = (PsiElement) model.get(index);
				ArrayList<PsiElement> toExtract = new ArrayList<PsiElement>();
				toExtract.add(element);
				highlighter.highlight(element, toExtract);
			}
		});
		JBPopupFactory.getInstance().createListPopupBuilder(list).setTitle("Expressions").setMovable(false).setResizable(false).setRequestFocus(true)
				.setItemChoosenCallback(new Runnable()
				{
					@Override
					public void run()
					{
						callback.pass((PhpPsiElement) list.getSelectedValue());
					}
				}).addListener(new JBPopupAdapter()
		{
			public void onClosed(LightweightWindowEvent event)
			{
				highlighter.dropHighlight();
			}
		}).createPopup().showInBestPositionFor(editor);
	}

	protected void showErrorHint(Project project, Editor editor, String errorHint)
	{
		CommonRefactoringUtil.showErrorHint(project, editor, errorHint, getRefactoringName(), null);
	}

	/**
	 * Shows the conflicts to the user; when they ask to see the conflicts the constant 4 is
	 * returned, otherwise the dialog's exit code.
	 */
	@Override
	public int reportConflicts(MultiMap<PsiElement, String> conflicts, Project project)
	{
		ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts);
		conflictsDialog.show();
		if(conflictsDialog.isShowConflicts())
		{
			return 4;
		}
		return conflictsDialog.getExitCode();
	}
}
