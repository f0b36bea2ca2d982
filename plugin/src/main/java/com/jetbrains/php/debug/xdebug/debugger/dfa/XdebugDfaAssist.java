/*
 * Shows data-flow hints while a PHP script is paused under Xdebug. When a frame stops, it finds
 * the PSI element and its scope holder at the breakpoint inside a read action. It then asks the
 * Xdebug connection for the frame's local variables and turns each one into a DFA type state. It
 * runs the condition analysis over the scope's control flow, starting at the breakpoint
 * instruction, in a non-blocking read action and shows the resulting hints on the UI thread. The
 * pending computation is kept in a volatile field so that dispose and cleanUp can cancel it, and a
 * connection listener disposes the assist once the connection reports DISCONNECTED.
 */
package com.jetbrains.php.debug.xdebug.debugger.dfa;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.impl.dfaassist.DfaAssistBase;
import com.intellij.xdebugger.impl.dfaassist.DfaHint;
import com.intellij.xdebugger.impl.dfaassist.DfaResult;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpExhaustiveDelegateState;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.connection.ConnectionListener;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.ContextGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.jetbrains.concurrency.CancellablePromise;

public class XdebugDfaAssist extends DfaAssistBase {

    /**
     * DBGp context id asked for in the context_get request; processXdebugValues stops early when
     * the connection's list of context names does not contain this id.
     */
    private final static int LOCAL_CONTEXT_ID = 0;
    /**
     * Most recently submitted computation. It is written from the context_get response callback
     * and read by cancelComputation, possibly on another thread, hence volatile. Only the latest
     * promise is kept here.
     */
    private volatile CancellablePromise<DfaResult> myComputeDfaResultJob;
    /**
     * Lets dispose run its cleanup once even if it is called more than once; volatile so
     * isDisposed sees the change from any thread.
     */
    private volatile boolean myDisposed;

    public XdebugDfaAssist(Project project) {
        super(project);
        // The mode is read from the application settings only here, so a settings change does not
        // affect an assist that already exists.
        myMode = fromSettings();
    }

    /**
     * Entry point for each stopped frame. It returns without doing anything in dumb mode, when the
     * frame has no source position, or when the breakpoint element has no enclosing scope holder.
     * Otherwise it fetches locals asynchronously and submits the DFA computation from the response
     * callback.
     */
    public void processDfa(@NotNull PhpDebugProcess<XdebugConnection> debugProcess, @NotNull PhpStackFrame currentFrame) {
        // While indexes are being built, the PSI lookups and control-flow building used below
        // cannot run, so the frame is skipped.
        if (DumbService.isDumb(myProject)) {
            return;
        }

        XSourcePosition position = currentFrame.getSourcePosition();
        if (position == null) {
            return;
        }

        // PSI access needs a read action. executeSynchronously blocks this thread until the
        // element and scope holder are resolved.
        BreakPointDescriptor descriptor = ReadAction.nonBlocking(() -> {
            PsiElement element =
                XDebuggerUtil.getInstance().findContextElement(position.getFile(), position.getOffset(), myProject, false);
            PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(element);
            return new BreakPointDescriptor(element, scopeHolder);
        }).executeSynchronously();

        PsiElement elementUnderBreakPoint = descriptor.elementUnderBreakPoint;
        PhpScopeHolder scopeHolder = descriptor.scopeHolder;
        // Without a scope holder there is no control flow to analyse.
        if (scopeHolder == null) {
            return;
        }
        // This callback runs only after Xdebug answers. The scope holder and element captured
        // above are reused there, so they come from the moment the frame stopped.
        processXdebugValues(debugProcess, currentFrame, (xdebugProperties) -> {
            if (xdebugProperties.isEmpty()) {
                return;
            }

            // withDocumentsCommitted keeps PSI in step with the editor text. coalesceBy(this)
            // merges submissions from the same assist so that a newer frame replaces a pending
            // one. displayInlays then runs on the UI thread in a non-modal state.
            myComputeDfaResultJob = ReadAction
                .nonBlocking(() -> computeDfaResult(scopeHolder, elementUnderBreakPoint, xdebugProperties, myMode))
                .withDocumentsCommitted(myProject)
                .coalesceBy(this)
                .finishOnUiThread(ModalityState.NON_MODAL, hints -> displayInlays(hints))
                .submit(AppExecutorUtil.getAppExecutorService());
        });
    }


    public boolean isDisposed() {
        return myDisposed;
    }

    /**
     * Needs two DBGp round trips: first the context names, then context_get for this frame's depth
     * in the local context. The consumer is called only on a success response, so a missing
     * connection, a missing context or a failed request produces no callback at all.
     */
    private static void processXdebugValues(@NotNull PhpDebugProcess<XdebugConnection> debugProcess,
                                            @NotNull PhpStackFrame currentFrame,
                                            Consumer<List<DbgpProperty>> consumer) {
        XdebugConnection connection = debugProcess.getConnection();
        if (connection == null) {
            return;
        }

        connection.loadContextNames(map -> {
            // Yields the id itself when it is present among the context names, otherwise null.
            Integer contextLevel = ContainerUtil.find(map.keySet(), contextId -> contextId == LOCAL_CONTEXT_ID);
            if (contextLevel == null) {
                return;
            }
            connection.send(new ContextGetRequest(currentFrame.getDepth(), LOCAL_CONTEXT_ID),
                            new DbgpResponseHandler<ContextGetResponse>() {
                                @Override
                                public void onSuccessResponse(@NotNull ContextGetResponse message) {
                                    consumer.accept(message.getProperties());
                                }
                            });
        });
    }

    @Override
    public void dispose() {
        // The guard makes repeated dispose calls harmless, for example from the disconnect
        // listener and from the session.
        if (!myDisposed) {
            myDisposed = true;
            cleanUp();
        }
    }

    @Override
    protected void cleanUp() {
        // The running job is cancelled before the base cleanup so that its finishOnUiThread step
        // does not post hints after they have been cleared.
        cancelComputation();
        super.cleanUp();
    }

    private void cancelComputation() {
        // The volatile field is read once into a local so that the null check and the cancel act
        // on the same promise even if processDfa replaces it meanwhile.
        CancellablePromise<DfaResult> computeDfaResultJob = myComputeDfaResultJob;
        if (computeDfaResultJob != null) {
            computeDfaResultJob.cancel();
        }
    }

    /**
     * Finds the control-flow instruction nearest the breakpoint and seeds the analysis with the
     * frame's variable states. It then visits every condition instruction of the scope, recording
     * TRUE or FALSE for each condition the frame values decide. When the mode asks for gray-out,
     * it also collects the ranges that no path from the entry point reaches. It returns
     * DfaResult.EMPTY when there is no usable start instruction or no variable could be converted.
     */
    @VisibleForTesting
    @NotNull
    static DfaResult computeDfaResult(@NotNull final PhpScopeHolder scopeHolder,
                                      @NotNull PsiElement elementUnderBreakPoint,
                                      List<DbgpProperty> xdebugProperties,
                                      AssistMode mode) {
        PhpInstruction startInstruction = PhpUndefinedClassInspection.findNearestInstruction(elementUnderBreakPoint);
        // An entry-point instruction is not treated as a starting place inside the body, so no
        // analysis is done.
        if (startInstruction == null || startInstruction instanceof PhpEntryPointInstruction) {
            return DfaResult.EMPTY;
        }

        List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>>
            statesFromStackFrame = createInitialStates(scopeHolder.getProject(), xdebugProperties);
        // All properties may be rejected, for example when they are trimmed, uninitialized or of
        // an unsupported type, and then nothing is seeded.
        if (statesFromStackFrame.isEmpty()) {
            return DfaResult.EMPTY;
        }

        // Keyed by the condition's PSI element. When several variables decide the same condition,
        // the last match found overwrites earlier ones.
        Map<PsiElement, DfaHint> hints = new HashMap<>();
        final PhpControlFlow flow = scopeHolder.getControlFlow();
        // Shared by all condition instructions, so that an expression enclosing an already checked
        // range is not analysed again.
        Collection<TextRange> checkedRanges = new HashSet<>();
        PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
            @Override
            public boolean processConditionInstruction(PhpConditionInstruction instruction) {
                // Only conditions at or after the breakpoint's instruction are evaluated. Conditions
                // before it have already run, and the frame's values say nothing reliable about
                // them.
                if (instruction.num() < startInstruction.num()) {
                    return true;
                }

                // The right operand of a short-circuit expression is analysed on its own, starting
                // from this instruction itself (startFromSelf = true).
                var circuitRightOperand = ((PhpConditionInstructionImpl)instruction).getShortCircuitRightOperand();
                if (circuitRightOperand != null) {
                    doCheckCondition(instruction, circuitRightOperand, true, checkedRanges);
                }

                PsiElement condition = instruction.getCondition();
                // The whole condition is checked only from the instruction for its true outcome,
                // which avoids a second analysis from the false-outcome instruction.
                if (condition != null && instruction.getResult()) {
                    doCheckCondition(instruction, condition, false, checkedRanges);
                }
                return true;
            }

            private void doCheckCondition(@NotNull PhpConditionInstruction instruction,
                                          @NotNull PsiElement condition,
                                          boolean startFromSelf,
                                          Collection<TextRange> checkedRanges) {
                final TextRange currentTextRange = condition.getTextRange();
                // contains also matches an identical range, so this skips repeats as well as
                // enclosing expressions. For example, if `$a === 1` at 10..18 was checked, `$a ===
                // 1 && $b` at 10..25 is skipped.
                if (ContainerUtil.exists(checkedRanges, (range) -> currentTextRange.contains(range))) {
                    return;
                }
                checkedRanges.add(currentTextRange);

                // The branch flag passed on is true for short-circuit operands and otherwise
                // follows the instruction's own result.
                Collection<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>> currInstructionStates =
                    PhpConditionAlreadyCheckedInspection.getState(instruction, condition, startFromSelf || instruction.getResult(), true);

                for (var state : currInstructionStates) {
                    for (var stateFromStackFrame : statesFromStackFrame) {
                        // Only states about the same variable as a frame local are compared. Names
                        // are matched by PhpLangUtil's rule, not by plain equality.
                        if (PhpLangUtil.equalsVariableNames(state.getVariableName(), stateFromStackFrame.getVariableName())) {
                            var alreadyCheckedInstruction =
                                getAlreadyCheckedInstruction(instruction,
                                                             condition,
                                                             state,
                                                             stateFromStackFrame,
                                                             startInstruction,
                                                             startFromSelf);
                            // null means the inspection could not decide the condition from this
                            // state, so no hint is added.
                            if (alreadyCheckedInstruction != null) {
                                if (alreadyCheckedInstruction.myCompatibilityResult) {
                                    hints.put(condition, DfaHint.TRUE);
                                }
                                else {
                                    hints.put(condition, DfaHint.FALSE);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Gray-out is computed only when the mode asks for it; otherwise the result carries an
        // empty list.
        Collection<TextRange> unreachable =
            mode.displayGrayOut() ? collectUnreachableRanges(flow, startInstruction, hints) : Collections.emptyList();
        return new DfaResult(scopeHolder.getContainingFile(), hints, unreachable);
    }

    /**
     * For each non-host instruction at or after the breakpoint that has an anchor, it walks the
     * predecessors backwards. A path is cut at any condition branch that contradicts a known hint.
     * If no path reaches the entry point, the anchor's range, or only part of it, is counted as
     * unreachable.
     */
    @NotNull
    private static Collection<TextRange> collectUnreachableRanges(@NotNull PhpControlFlow flow,
                                                                   @NotNull PhpInstruction startInstruction,
                                                                   @NotNull Map<PsiElement, DfaHint> hints) {
        final Set<TextRange> unreachable = new HashSet<>();
        for (final PhpInstruction curInstruction : flow.getInstructions()) {
            if (curInstruction.num() >= startInstruction.num() && !(curInstruction instanceof PhpHostInstruction)) {
                PsiElement currAnchor = curInstruction.getAnchor();
                if (currAnchor != null) {
                    final Ref<Boolean> reachedEntryPoint = new Ref<>(Boolean.FALSE);
                    PhpControlFlowUtil.processPredecessors(curInstruction, false, new PhpInstructionProcessor() {
                        @Override
                        public boolean processConditionInstruction(PhpConditionInstruction instruction) {
                            DfaHint dfaResult = evaluateCondition(instruction.getCondition());
                            // For example, if `$x === 1` has hint FALSE, a predecessor on its true
                            // branch cannot have been taken. Returning false stops the walk along
                            // that path.
                            if (instruction.getResult() && dfaResult == DfaHint.FALSE ||
                                !instruction.getResult() && dfaResult == DfaHint.TRUE) {
                                return false;
                            }
                            return super.processConditionInstruction(instruction);
                        }

                        @Nullable
                        private DfaHint evaluateCondition(@Nullable PsiElement condition) {
                            if (condition == null) return null;

                            DfaHint hint = hints.get(condition);
                            if (hint != null) return hint;

                            // Without a direct hint, `&&` and `||` are combined from their
                            // operands. FALSE with unknown under `&&` gives FALSE, TRUE with
                            // unknown under `||` gives TRUE, and any other mix stays unknown
                            // (null).
                            if (condition instanceof BinaryExpression) {
                                BinaryExpression binaryExpression = (BinaryExpression)condition;
                                DfaHint left = evaluateCondition(binaryExpression.getLeftOperand());
                                DfaHint right = evaluateCondition(binaryExpression.getRightOperand());

                                if (binaryExpression.getOperationType() == PhpTokenTypes.opAND) {
                                    if (left == DfaHint.FALSE || right == DfaHint.FALSE) return DfaHint.FALSE;
                                    if (left == DfaHint.TRUE && right == DfaHint.TRUE) return DfaHint.TRUE;
                                }
                                if (binaryExpression.getOperationType() == PhpTokenTypes.opOR) {
                                    if (left == DfaHint.TRUE || right == DfaHint.TRUE) return DfaHint.TRUE;
                                    if (left == DfaHint.FALSE && right == DfaHint.FALSE) return DfaHint.FALSE;
                                }
                            }
                            return null;
                        }

                        @Override
                        public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
                            reachedEntryPoint.set(Boolean.TRUE);
                            return super.processEntryPointInstruction(instruction);
                        }
                    });
                    // For condition instructions, only the right operand of a binary expression is
                    // grayed: for `&&` on the instruction whose result is true, and for `||` on
                    // the one whose result is false. Other condition instructions add nothing.
                    // Every other unreached instruction grays its whole anchor.
                    if (reachedEntryPoint.get() == Boolean.FALSE) {
                        if (curInstruction instanceof PhpConditionInstructionImpl) {
                            PhpConditionInstructionImpl conditionInstruction = (PhpConditionInstructionImpl)curInstruction;
                            if (currAnchor instanceof BinaryExpression) {
                                BinaryExpression binaryExpression = (BinaryExpression)currAnchor;
                                if (binaryExpression.getRightOperand() != null) {
                                    if (binaryExpression.getOperationType() == PhpTokenTypes.opAND && conditionInstruction.getResult()) {
                                        unreachable.add(binaryExpression.getRightOperand().getTextRange());
                                    }
                                    if (binaryExpression.getOperationType() == PhpTokenTypes.opOR && !conditionInstruction.getResult()) {
                                        unreachable.add(binaryExpression.getRightOperand().getTextRange());
                                    }
                                }
                            }
                        }
                        else {
                            unreachable.add(currAnchor.getTextRange());
                        }
                    }
                }
            }
        }
        return unreachable;
    }

    /**
     * Delegates to the inspection and configures its processor with a callback. The callback
     * injects the frame's state for the variable and stops at any instruction numbered below the
     * breakpoint's, so the code before the breakpoint is not analysed.
     */
    @Nullable
    private static PhpConditionAlreadyCheckedInspection.PhpStateCompatibilityDescriptor getAlreadyCheckedInstruction(
        @NotNull PhpConditionInstruction instruction,
        @NotNull PsiElement condition,
        @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state,
        @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> stateFromStackFrame,
        @NotNull PhpInstruction startInstruction,
        boolean startFromSelf) {

        return PhpConditionAlreadyCheckedInspection.getAlreadyCheckedInstruction(instruction, condition, state, startFromSelf, (processor) -> {
            processor.setInjectedState(stateFromStackFrame);
            processor.setConditionToStop((anotherInstruction) -> anotherInstruction.num() < startInstruction.num());
        });
    }

    /**
     * Builds one named state per convertible property and skips properties for which no state can
     * be made. The name drops the first character of the full name, so a local shown as `$count`
     * becomes `count`, the form the name comparison above receives.
     */
    @NotNull
    private static List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> createInitialStates(@NotNull Project project,
                                                                                                                    List<DbgpProperty> stackFrameProperties) {
        List<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> variableDfaStates = new ArrayList<>();
        for (DbgpProperty stackFrameProperty : stackFrameProperties) {
            PhpDfaBasedTypeState state = createDFAStateFromXdebugValue(project, stackFrameProperty);
            if (state == null) {
                continue;
            }
            String encoding = PhpDebugUtil.getDebugOutputEncoding(project);
            PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> variableDfaState =
                new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<>(
                    stackFrameProperty.getFullName(encoding, false).substring(1), state);
            variableDfaStates.add(variableDfaState);
        }
        return variableDfaStates;
    }

    @Nullable
    private static PhpDfaBasedTypeState createDFAStateFromXdebugValue(@NotNull Project project, @NotNull DbgpProperty property) {
        XdebugValue.ValueDescriptor value = XdebugValue.getValue(project, property);
        if (value.isTrimmed()) {
            return null;
        }

        if (!property.isInitialized()) {
            return null;
        }

        if (property.isObject()) {
            return new PhpDfaBaseStateConditionDFAnalyzer.PhpClassEqualToState(XdebugValue.getPresentableValue(project, property));
        }
        else if (property.isNull()) {
            return PhpDfaBasedTypeState.NULL;
        }
        else if (property.isArray()) {
            return PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker.IS_ARRAY_CHECK;
        }
        else if (property.isString() || property.isBoolean() || property.isNumber()) {
            Collection<String> primitiveTypes =
                PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(XdebugValue.calculateType(project, property));
            // An empty collection means the type name has no primitive checker, and the method
            // falls through to null.
            if (!primitiveTypes.isEmpty()) {
                String xdebugValueStr = value.value();
                XdebugStackFramePrimitiveOperandDescriptor operandDescriptor =
                    new XdebugStackFramePrimitiveOperandDescriptor(xdebugValueStr, property, PhpLanguageLevel.current(project));
                PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison typeState =
                    new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison(primitiveTypes, operandDescriptor, false, true);
                Integer intValue = operandDescriptor.getIntValue();
                // An integer value is also given an exact range. For 5 that is Range(5, 5),
                // combined with the strict-comparison state into one exhaustive state.
                if (intValue != null) {
                    PhpDfaBasedTypeState rangeState =
                        PhpDfaBaseStateConditionDFAnalyzer.createRangeState(new Range<>(intValue, intValue));
                    return new PhpExhaustiveDelegateState("State with int range", rangeState, typeState);
                }
                return typeState;
            }
        }
        return null;
    }

    /**
     * Creates the assist and, when a connection exists, ties its lifetime to it. On DISCONNECTED
     * the listener disposes the assist and removes itself so that it fires only once. With no
     * connection, no listener is added.
     */
    public static XdebugDfaAssist createDfaAssist(@NotNull PhpDebugProcess<XdebugConnection> process) {
        XDebugSession session = process.getSession();
        XdebugDfaAssist assist = new XdebugDfaAssist(session.getProject());
        ObjectUtils.consumeIfNotNull(process.getConnection(), xdebugConnection -> xdebugConnection.addListener(new ConnectionListener<PhpDebugConnection>() {

            @Override
            public void statusChanged(@NotNull PhpDebugConnection connection, @NotNull ConnectionStatus status) {
                if (status == ConnectionStatus.DISCONNECTED) {
                    Disposer.dispose(assist);
                    connection.removeListener(this);
                }
            }
        }));
        return assist;
    }

    /**
     * Combines two setting flags into four modes: both on gives BOTH, only DFA assist gives
     * INLAYS, only gray mode gives GRAY_OUT, and neither gives NONE.
     */
    private static AssistMode fromSettings() {
        PhpApplicationDebugConfiguration.State settings = PhpApplicationDebugConfiguration.getInstance().getState();
        if (settings.isEnableDfaAssist() && settings.isEnableDfaAssistGrayMode()) {
            return AssistMode.BOTH;
        }
        else if (settings.isEnableDfaAssist()) {
            return AssistMode.INLAYS;
        }
        else if (settings.isEnableDfaAssistGrayMode()) {
            return AssistMode.GRAY_OUT;
        }
        else {
            return AssistMode.NONE;
        }
    }

    /**
     * Carries the element and its scope holder out of the read-action lambda as a single value.
     */
    private record BreakPointDescriptor(PsiElement elementUnderBreakPoint, PhpScopeHolder scopeHolder) {
    }
}
