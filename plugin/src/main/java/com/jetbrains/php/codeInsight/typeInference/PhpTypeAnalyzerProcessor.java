/*
 * Base processor for the type analyzers. Subclasses pick out matching access instructions and pass
 * them to processAccessInstruction, which reads a type from the instruction's anchor, adds it to
 * the collected type, and usually returns false to stop the walk. The collected type stays null
 * until setType is first called, and getType turns null or empty into PhpType.EMPTY. The stack
 * depth counts nested inference requests and caps dynamic inference at 20.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpDynamicTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpTypeAnalyzerProcessor extends PhpInstructionProcessor {

    /**
     * Null means nothing has been recorded yet. setType creates the type lazily and adds to it, so
     * two calls collect both types.
     */
    private PhpType myType;
    private final int myStackDepth;

    public PhpTypeAnalyzerProcessor(int stackDepth) {
        myStackDepth = stackDepth;
    }

    /** A processor started by a top-level request, with no type requests on the stack. */
    public PhpTypeAnalyzerProcessor() {
        this(0);
    }

    /** Drops the types collected so far, for when a later write settles the value. */
    protected void resetType() {
        myType = null;
    }

    protected void setType(@NotNull PhpType type) {
        if (myType == null) {
            myType = new PhpType();
        }
        myType.add(type);
    }

    @NotNull
    public PhpType getType() {
        // Callers never see null, and an empty collected type is reported as the shared EMPTY
        // instance.
        return myType == null || myType.isEmpty() ? PhpType.EMPTY : myType;
    }

    public int getStackDepth() {
        return myStackDepth;
    }

    protected boolean processAccessInstruction(@NotNull PhpAccessInstruction accessInstruction) {
        final PhpPsiElement curAnchor = accessInstruction.getAnchor();
        if (curAnchor instanceof PhpDynamicTypedElement) {
            // At depth 19 this calls getInferredType(20). At depth 20 this branch is skipped and
            // static inference is used instead, which bounds the recursion.
            if (myStackDepth < 20) {
                int newStackDepth = myStackDepth + 1;
                setType(((PhpDynamicTypedElement)curAnchor).getInferredType(newStackDepth));
                return false;
            }
            else {
                // Too deep for dynamic inference: fall back to the static one.
                final PhpType type = PhpTypeInferenceUtil.inferType(curAnchor);
                // A null static result records nothing and returns true, so the walk continues to
                // earlier instructions.
                if (type != null) {
                    setType(type);
                    return false;
                }
                return true;
            }
        }
        else if (curAnchor instanceof PhpTypedElement) {
            setType(((PhpTypedElement)curAnchor).getType());
            return false;
        }
        // An anchor that is neither typed kind adds no type but still stops the walk.
        return false;

    }
}
