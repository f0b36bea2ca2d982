/*
 * Highlights, for an argument list whose format string sits at a known position, the conversion
 * specifications in that string together with the argument each one consumes. getTargets takes the
 * format argument either as one string literal or as the literal pieces of a concatenation.
 * computeUsages joins their contents, parses the specifications and maps each one back to ranges
 * inside its own literal through getRelativeSpecificationRanges. The specification index comes
 * from the caret when the highlight started in the format string, and otherwise from the selected
 * argument's distance from it; matching ranges and the argument go into the inherited myReadUsages
 * as document ranges.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.highlighting.PhpConversionSpecificationParser.ConversionSpecification;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightFormatStringParametersUsagesHandler extends HighlightUsagesHandlerBase<StringLiteralExpression> {
    /**
     * Position of the format string in myParameters; specification index k pairs with
     * myParameters[myFormatExpressionIndex + k].
     */
    private final int myFormatExpressionIndex;
    /**
     * Position of the argument the highlight started from; equal to myFormatExpressionIndex when
     * it started inside the format string itself.
     */
    private final int mySelectedParameterIndex;
    private final PsiElement[] myParameters;

    PhpHighlightFormatStringParametersUsagesHandler(Editor editor, PsiFile file, int formatExpressionIndex, int selectedParameterIndex,
                                                    PsiElement[] parameters) {
        super(editor, file);

        myFormatExpressionIndex = formatExpressionIndex;
        mySelectedParameterIndex = selectedParameterIndex;
        myParameters = parameters;
    }

    @NotNull
    @Override
    public List<StringLiteralExpression> getTargets() {
        PsiElement parameter = myParameters[myFormatExpressionIndex];
        if (parameter instanceof StringLiteralExpression) {
            return Collections.singletonList((StringLiteralExpression)parameter);
        }
        else if (PhpConcatenationStringRepresentationConverter.isConcatenation(parameter)) {
            return getLiteralExpressions((BinaryExpression)parameter);
        }

        // Any other expression, such as a variable, yields no targets, so computeUsages returns at
        // once on its null first item.
        return Collections.emptyList();
    }

    /**
     * Accepts a concatenation only when every part is a string literal and all share one quote
     * style, because computeUsages parses the joined text by the first literal's quoting; 'a%s' .
     * $x and 'a%s' . "b%d" both give an empty list.
     */
    @NotNull
    public static List<StringLiteralExpression> getLiteralExpressions(BinaryExpression parameter) {
        final List<PsiElement> parts = ContainerUtil.map(PhpConcatenationStringRepresentationConverter.INSTANCE.getStringParts(parameter, null),
                                                         PhpStringPartDescriptor::getElement);
        final List<StringLiteralExpression> expressions = StreamEx.of(parts).select(StringLiteralExpression.class).collect(Collectors.toList());
        // Distinct by isSingleQuote keeps at most one element per quote style, so a count of one
        // or zero means the styles agree.
        final boolean allExpressionHaveSameQuotes = StreamEx.of(expressions)
                                                            .distinct(StringLiteralExpression::isSingleQuote)
                                                            .limit(2).count() <= 1;
        return expressions.size() == parts.size() && allExpressionHaveSameQuotes ? expressions : Collections.emptyList();
    }

    @Override
    protected void selectTargets(@NotNull List<StringLiteralExpression> targets,
                                 @NotNull Consumer<List<StringLiteralExpression>> selectionConsumer) {
        // All pieces are selected together with no prompt, as they make up one format string.
        selectionConsumer.consume(targets);
    }

    @Override
    public void computeUsages(@NotNull List<StringLiteralExpression> targets) {
        StringLiteralExpression formatExpression = ContainerUtil.getFirstItem(targets);
        if (formatExpression == null) {
            return;
        }

        String contents = PhpInterpolationStringRepresentationConverter.createExpressionContent(targets);

        MultiMap<Integer, ConversionSpecification> specificationsWithIndices =
          PhpConversionSpecificationParser
            .parseConversionSpecifications(contents, formatExpression.isSingleQuote() || PhpHeredocToStringIntention.isNowdoc(formatExpression));
        MultiMap<Integer, RelativeRange> relativeSpecificationRanges = getRelativeSpecificationRanges(specificationsWithIndices, targets);
        // Inside the format string the caret picks the index; otherwise it is the offset from the
        // format argument, e.g. format at 1 and selected argument at 3 give index 2.
        int specificationIndex = mySelectedParameterIndex == myFormatExpressionIndex
                                 ? resolveConversionIndexFromCaret(relativeSpecificationRanges)
                                 : mySelectedParameterIndex - myFormatExpressionIndex;

        addSpecificationsUsages(relativeSpecificationRanges, specificationIndex);
        // Stops when the index has no specification, so an argument is only highlighted together
        // with a specification that consumes it.
        if (relativeSpecificationRanges.get(specificationIndex).isEmpty()) {
            return;
        }

        // Negative indices pass through unchanged, so getParameter answers them with an unpacked
        // last argument or null.
        int parameterIndex = specificationIndex >= 0 ? myFormatExpressionIndex + specificationIndex : specificationIndex;
        PsiElement parameter = getParameter(parameterIndex);
        if (parameter == null) {
            return;
        }

        myReadUsages.add(PhpHighlightFormatStringParametersHandlerFactory.getArgumentRangeUnpackingAware(parameter));
        // an unpacked last argument also supplies all the remaining specifications
        if (parameter == ArrayUtil.getLastElement(myParameters) && PhpPsiUtil.isArgumentUnpacking(parameter)) {
            // Keys above length - formatIndex - 2 belong to arguments at or past the unpacked one;
            // with 3 parameters and the format at 0 the threshold is 1, so indices 2 and up are
            // highlighted.
            relativeSpecificationRanges
              .keySet().stream()
              .filter(i -> i != specificationIndex && i > myParameters.length - myFormatExpressionIndex - 2)
              .forEach(i -> addSpecificationsUsages(relativeSpecificationRanges, i));
        }
    }

    @Nullable
    private PsiElement getParameter(int parameterIndex) {
        if (parameterIndex >= 0 && parameterIndex < myParameters.length) {
            return myParameters[parameterIndex];
        }

        // An index past the end can still be served by an unpacked last argument, which may supply
        // any number of values.
        PsiElement lastParameter = ArrayUtil.getLastElement(myParameters);
        return PhpPsiUtil.isArgumentUnpacking(lastParameter) ? lastParameter : null;
    }

    @Override
    public boolean highlightReferences() {
        return true;
    }

    /**
     * Adds one document range per piece of each specification with this index, so a specification
     * split across two literals lights up in both.
     */
    protected void addSpecificationsUsages(MultiMap<Integer, RelativeRange> relativeSpecificationRanges, int specificationIndex) {
        for (RelativeRange pair : relativeSpecificationRanges.get(specificationIndex)) {
            myReadUsages.add(getRangeInsideDocument(pair.getContainingExpression(), pair.getRangeInsideExpression()));
        }
    }

    /**
     * Pairs a piece of a specification with the literal holding it; rangeInsideExpression is
     * relative to that literal's contents, not to the joined string.
     */
    public static final class RelativeRange {
        @NotNull private final StringLiteralExpression containingExpression;
        @NotNull private final TextRange rangeInsideExpression;

        private RelativeRange(@NotNull StringLiteralExpression containingExpression, @NotNull TextRange rangeInsideExpression) {
            this.containingExpression = containingExpression;
            this.rangeInsideExpression = rangeInsideExpression;
        }

        @NotNull
        public StringLiteralExpression getContainingExpression() {
            return containingExpression;
        }

        @NotNull
        public TextRange getRangeInsideExpression() {
            return rangeInsideExpression;
        }
    }

    /**
     * Intersects each specification's range in the joined string with each literal's slice and
     * shifts the overlap to the literal's start; with slices [0,3) and [3,6), a specification at
     * [2,5) yields [2,3) in the first literal and [0,2) in the second, both under the same key.
     */
    @NotNull
    public static MultiMap<Integer, RelativeRange> getRelativeSpecificationRanges(
            MultiMap<Integer, ConversionSpecification> specifications,
            List<? extends StringLiteralExpression> targets) {

        Map<TextRange, StringLiteralExpression> rangesInsideResultingFormatString = getRangesWithExpressionInsideResultingFormatString(targets);
        MultiMap<Integer, RelativeRange> result = new MultiMap<>();
        for (Map.Entry<Integer, Collection<ConversionSpecification>> entry : specifications.entrySet()) {
            for (ConversionSpecification specification : entry.getValue()) {
                for (Map.Entry<TextRange, StringLiteralExpression> e : rangesInsideResultingFormatString.entrySet()) {

                    TextRange expressionRangeInsideFormatString = e.getKey();
                    TextRange specificationRangeInsideFormatString = expressionRangeInsideFormatString.intersection(specification.getRangeInElement());

                    // A null or empty intersection means the specification lies in another
                    // literal.
                    if (specificationRangeInsideFormatString != null && !specificationRangeInsideFormatString.isEmpty()) {
                        result.putValue(entry.getKey(), new RelativeRange(e.getValue(), specificationRangeInsideFormatString
                          .shiftLeft(expressionRangeInsideFormatString.getStartOffset())));
                    }
                }
            }
        }

        return result;
    }

    @NotNull
    private static Map<TextRange, StringLiteralExpression> getRangesWithExpressionInsideResultingFormatString(
            List<? extends StringLiteralExpression> targets) {
        // Slices follow the targets' order end to end by contents length, matching the joined text
        // parsed in computeUsages; contents of lengths 3 and 4 give [0,3) and [3,7).
        int lastOffset = 0;
        Map<TextRange, StringLiteralExpression> result = new THashMap<>();
        for (StringLiteralExpression target : targets) {
            int length = target.getContents().length();
            TextRange range = TextRange.create(lastOffset, lastOffset + length);
            result.put(range, target);

            lastOffset = range.getEndOffset();
        }

        return result;
    }

    /**
     * Maps the literal-relative range through injectedToHost, then adds the literal's text offset
     * and the start of its value range, which skips the opening quote, to reach document offsets
     * comparable with the caret.
     */
    @NotNull
    private static TextRange getRangeInsideDocument(@NotNull StringLiteralExpression formatExpression, @NotNull TextRange rangeInsideExpression) {
        return InjectedLanguageManager.getInstance(formatExpression.getProject())
                .injectedToHost(formatExpression, rangeInsideExpression)
                .shiftRight(formatExpression.getTextOffset())
                .shiftRight(formatExpression.getValueRange().getStartOffset());
    }

    /**
     * Returns the key of the first specification whose range, within the literal under the caret,
     * contains the caret offset, or -1 when none does.
     */
    private int resolveConversionIndexFromCaret(@NotNull MultiMap<Integer, RelativeRange> specificationRelativeRanges) {
        int caretOffset = myEditor.getCaretModel().getOffset();
        final StringLiteralExpression selectedLiteralExpression = (StringLiteralExpression)PhpPsiUtil.getParentByCondition(myFile.findElementAt(caretOffset), false, StringLiteralExpression.INSTANCEOF);
        return StreamEx.of(specificationRelativeRanges.entrySet())
            .findFirst(e -> specificationAtCaretOffsetExists(caretOffset, selectedLiteralExpression, e.getValue()))
            .map(Map.Entry::getKey)
            .orElse(-1);
     }

    /**
     * Only pieces belonging to the caret's literal are tested, since relative offsets from other
     * literals would map to different document positions.
     */
    private static boolean specificationAtCaretOffsetExists(int caretOffset, StringLiteralExpression formatExpression, Collection<RelativeRange> specifications) {
        return specifications
            .stream()
            .filter(e -> e.getContainingExpression() == formatExpression)
            .map(e -> getRangeInsideDocument(formatExpression, e.getRangeInsideExpression()))
            .anyMatch(range -> range.containsOffset(caretOffset));
    }
}
