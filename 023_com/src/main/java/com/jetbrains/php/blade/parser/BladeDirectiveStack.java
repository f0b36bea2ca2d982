/*
 * Matches Blade directives against their openings, continuations and closings with a stack, and
 * reports imbalances through two abstract hooks that subclasses implement. handleFile and
 * handleDirectivesBeforeElement feed directives in file order to pushDirective and then report
 * whatever is still open. pushDirective decides whether a directive continues the top entry, opens
 * a new one or closes one. Each section directive first reports and empties the whole stack, so
 * sections act as boundaries. The stack is instance state shared by all calls, and
 * cleanAndReportUnclosedDirectives leaves it empty.
 */
package com.jetbrains.php.blade.parser;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladePsiDirectiveParameter;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BladeDirectiveStack
{

    /**
     * Entries for directives waiting for a continuation or a closing; the top is the innermost.
     */
    protected final Stack<DirectiveData> myData = new Stack<DirectiveData>();

    public void handleFile(@NotNull BladeFileImpl bladeFile)
    {
        for (BladePsiDirective directive : bladeFile.getDirectives()) {
            pushDirective(directive);
        }
        cleanAndReportUnclosedDirectives();
    }

    /**
     * @param chameleonStart - chameleon is excluded
     */
    public void handleDirectivesBeforeElement(PsiElement chameleonStart)
    {
        // Only directives starting strictly before this offset are processed, and the loop stops
        // at the first one that does not.
        int startOffset = chameleonStart.getTextRange().getStartOffset();
        final PsiFile file = chameleonStart.getContainingFile();
        // For non-Blade files nothing is processed and nothing is reported.
        if (!(file instanceof BladeFileImpl)) {
            return;
        }

        BladeFileImpl bladeFile = (BladeFileImpl) file;
        for (BladePsiDirective directive : bladeFile.getDirectives()) {
            if (directive.getTextRange().getStartOffset() >= startOffset) {
                break; // Current directive and the following are behind.
            }
            pushDirective(directive);
        }
        cleanAndReportUnclosedDirectives();
    }

    public void pushDirective(BladePsiDirective directive)
    {
        if (directive.getDirectiveElementType() == BladeTokenTypes.SECTION_DIRECTIVE) {
            // a new section starts: everything still open is reported as unclosed.
            cleanAndReportUnclosedDirectives();
            // an inlined section (comma-separated parameters) is not pushed.
            if (!isInlinedSection(directive)) {
                myData.push(new DirectiveData(directive));
            }
            return;
        }
        else if (!myData.isEmpty()) {
            // A directive that continues the top entry, or the last link of its continuation
            // chain, is taken in and nothing is pushed.
            final DirectiveData data = myData.peek();
            if (data.tryToContinue(directive)) {
                return;
            }
        }

        // A directive that is continuing and gets pushed here found no open entry to continue, so
        // its missing opening is reported.
        if (directive.isContinued() || directive.isToBeClosed()) {
            myData.push(new DirectiveData(directive));
            if (directive.isContinuing()) {
                reportMissingOpeningProblem(directive);
            }
            return;
        }

        if (directive.isClosing()) {
            // A closing directive on an empty stack is reported as having no opening.
            boolean reportMissingOpeningProblem = myData.isEmpty();

            if (!reportMissingOpeningProblem) {
                reportMissingOpeningProblem = !directiveClosesCurrentData(directive);
                // If it does not close the top entry and does not close sections, only the missing
                // opening is reported and the stack stays as it is.
                if (!reportMissingOpeningProblem) { // directive closes current data. we should just remove it from stack.
                    myData.pop();
                }
                else if (BladeDirectiveStructureData.closes(directive.getDirectiveElementType(), BladeTokenTypes.SECTION_DIRECTIVE)) {
                    // For a directive that closes sections, every entry above the bottom one is
                    // reported unclosed, top first. With [section, if] and a section-closing
                    // directive, "if" is reported and then the section is popped silently if the
                    // directive closes it.
                    while (myData.size() > 1) { // directive closes a section: pop all not-closed directives above it.
                        DirectiveData bottomDirective = myData.pop();
                        reportMissingClosingProblem(bottomDirective.myDirective);
                    }
                    if (!myData.empty()) {
                        DirectiveData bottomDirective = myData.pop();
                        if (!directive.closes(bottomDirective.myDirective)) {
                            reportMissingClosingProblem(bottomDirective.myDirective);
                            reportMissingOpeningProblem(directive);
                        }
                    }
                    return;
                }
            }
            if (reportMissingOpeningProblem) {
                reportMissingOpeningProblem(directive);
            }
        }
    }

    /**
     * @param directive section directive
     * @return if section is inlined
     */
    public static boolean isInlinedSection(BladePsiDirective directive)
    {
        final BladePsiDirectiveParameter parameter = directive.getParameter();
        if (parameter == null) {
            return false;
        }

        final String parameterText = parameter.getParameterText();
        if (parameterText == null || !parameterText.contains(",")) {
            return false;
        }

        // splitHonorQuotes ignores commas inside quotes, so 'a, b' stays one component while
        // 'title', 'Home' gives two and marks the section inlined.
        List<String> components = StringUtil.splitHonorQuotes(parameterText, ',');
        return components.size() > 1;
    }

    protected boolean directiveClosesCurrentData(BladePsiDirective directive)
    {
        // Callers check that the stack is not empty before calling.
        DirectiveData data = myData.peek();
        return directive.closes(data.myDirective);
    }

    protected abstract void reportMissingOpeningProblem(BladePsiDirective directive);

    protected abstract void reportMissingClosingProblem(BladePsiDirective directive);

    public void cleanAndReportUnclosedDirectives()
    {
        // Reports each remaining entry once, innermost first, and leaves the stack empty.
        while (!myData.empty()) {
            DirectiveData data = myData.pop();
            reportMissingClosingProblem(data.myDirective);
        }
    }

    protected static class DirectiveData
    {
        public final BladePsiDirective myDirective;

        /**
         * Latest link in the continuation chain; tryToContinue recurses down to it, so only the
         * last continuation can be continued further.
         */
        DirectiveData childData;

        private DirectiveData(BladePsiDirective directive)
        {
            myDirective = directive;
        }

        public boolean tryToContinue(@NotNull BladePsiDirective directive)
        {
            if (childData != null) {
                return childData.tryToContinue(directive);
            }

            // This entry's own directive is tested only while it has no continuation yet.
            final boolean itsMyChild = directive.continues(myDirective);
            if (itsMyChild) {
                childData = new DirectiveData(directive);
            }
            return itsMyChild;
        }
    }
}
