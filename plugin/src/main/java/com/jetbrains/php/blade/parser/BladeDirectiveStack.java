/*
 * Checks that Blade directives open, continue and close in a valid order, and reports mismatches
 * through two abstract hooks. Directives are fed one at a time to pushDirective, which keeps a
 * stack of open chains. Each chain starts with an opening directive and links its continuations,
 * such as else branches. A matching closer pops the chain and passes it, together with the closer,
 * to directiveClosed. Anything still open when a new section starts or the input ends is reported
 * as missing its closing, and this also empties the shared stack.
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

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BladeDirectiveStack {

    /**
     * Chains still waiting for a closer; the top is the innermost open one.
     */
    protected final Stack<DirectiveData> myData = new Stack<DirectiveData>();

    public void handleFile(@NotNull BladeFileImpl bladeFile) {
        for (BladePsiDirective directive : bladeFile.getDirectives()) {
            pushDirective(directive);
        }
        cleanAndReportUnclosedDirectives();
    }

    public void pushDirective(BladePsiDirective directive) {

        // Never continue to the inlined version.
        if (directive.getDirectiveElementType() == BladeTokenTypes.SECTION_DIRECTIVE) {
            // A section starts a fresh scope, so everything still open is reported as unclosed and
            // dropped first.
            cleanAndReportUnclosedDirectives();
            if (!isInlinedSection(directive)) {
                myData.push(new DirectiveData(directive));
            }

            return;
        }

        if (!myData.isEmpty()) {
            DirectiveData data = myData.peek();
            // Only the top chain can be continued, and only at its last link.
            if (data.tryToContinue(directive)) {
                return;
            }
        }

        // No matching before, try to catch different variants.
        if (directive.isContinued() || directive.isToBeClosed()) {
            myData.push(new DirectiveData(directive));

            // A continuing directive that matched nothing above, such as a lone @else, still opens
            // a chain so that a later end directive pairs with it. The missing opener is reported
            // anyway.
            if (directive.isContinuing()) {
                reportMissingOpeningProblem(directive);
            }
            return;
        }

        if (directive.isClosing()) {
            boolean missingOpen;
            if (myData.isEmpty()) {
                missingOpen = true;
            } else {
                // The closer is compared with the chain's first directive, not its latest
                // continuation, so @if ... @else ... @endif matches through the @if.
                missingOpen = !directiveClosesCurrentData(directive);

                // Found opening in directives stack.
                if (!missingOpen) {
                    // Collect the closed directive chain.
                    DirectiveData pop = myData.pop();
                    List<BladePsiDirective> directives = new ArrayList<BladePsiDirective>();

                    while (pop != null) {
                        directives.add(pop.myDirective);
                        pop = pop.childData;
                    }

                    // The list runs from the opener through the continuations in order and ends
                    // with the closer, for example [@if, @elseif, @else, @endif].
                    directives.add(directive);
                    directiveClosed(directives);

                    return;
                }
                // This situation may happen if a directive inside a section is not closed.
                else if (BladeDirectiveStructureData.closes(directive.getDirectiveElementType(), BladeTokenTypes.SECTION_DIRECTIVE)) {
                    // For a section closer, every chain above the bottom one is reported as
                    // unclosed. The bottom chain is then popped and compared with the closer.
                    while (myData.size() > 1) {
                        DirectiveData data = myData.pop();
                        reportMissingClosingProblem(data.myDirective);
                    }

                    if (!myData.empty()) {
                        DirectiveData data = myData.pop();
                        if (!directive.closes(data.myDirective)) {
                            reportMissingClosingProblem(data.myDirective);
                            reportMissingOpeningProblem(directive);
                        }
                    }

                    return;
                }
            }

            // This is reached when the stack is empty, or when the top chain rejects a non-section
            // closer; in that case the stack stays unchanged.
            if (missingOpen) {
                reportMissingOpeningProblem(directive);
            }
        }
    }

    protected void directiveClosed(@NotNull List<BladePsiDirective> directives) {

    }

    /**
     * A section counts as inlined when its parameter splits into more than one part at commas
     * outside quotes. For example, 'title', 'Home' gives two parts, while 'a,b' stays one part.
     */
    public static boolean isInlinedSection(BladePsiDirective directive) {
        BladePsiDirectiveParameter parameter = directive.getParameter();
        if (parameter == null) {
            return false;
        }

        String text = parameter.getParameterText();
        if (text != null && text.contains(",")) {
            List<String> strings = StringUtil.splitHonorQuotes(text, ',');
            if (strings.size() > 1) {
                return true;
            }
        }

        return false;
    }

    protected boolean directiveClosesCurrentData(BladePsiDirective directive) {
        DirectiveData data = myData.peek();
        return directive.closes(data.myDirective);
    }

    protected abstract void reportMissingOpeningProblem(BladePsiDirective directive);

    protected abstract void reportMissingClosingProblem(BladePsiDirective directive);

    public void cleanAndReportUnclosedDirectives() {
        // Each chain is reported once, by its opening directive; its continuations are not
        // reported.
        while (!myData.empty()) {
            DirectiveData data = myData.pop();
            reportMissingClosingProblem(data.myDirective);
        }
    }

    protected static class DirectiveData {
        public final BladePsiDirective myDirective;
        DirectiveData childData;

        private DirectiveData(BladePsiDirective directive) {
            myDirective = directive;
        }

        public boolean tryToContinue(@NotNull BladePsiDirective directive) {
            if (childData != null) {
                return childData.tryToContinue(directive);
            }

            boolean continued = directive.continues(myDirective);
            if (continued) {
                childData = new DirectiveData(directive);
            }
            return continued;
        }
    }


    public void handleDirectivesBeforeElement(PsiElement element) {
        int offset = element.getTextRange().getStartOffset();

        PsiFile file = element.getContainingFile();
        if (!(file instanceof BladeFileImpl)) {
            return;
        }

        BladeFileImpl bladeFile = (BladeFileImpl) file;
        for (BladePsiDirective directive : bladeFile.getDirectives()) {
            // The loop stops at the first directive starting at or after the element, so later
            // entries are not processed, and whatever is still open is reported at the end.
            if (directive.getTextRange().getStartOffset() >= offset) {
                break;
            }

            pushDirective(directive);
        }
        cleanAndReportUnclosedDirectives();
    }
}
