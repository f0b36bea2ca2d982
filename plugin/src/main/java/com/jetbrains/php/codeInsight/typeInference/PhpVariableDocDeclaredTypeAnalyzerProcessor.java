/*
 * Works out the doc-declared type of one PHP variable by reacting to control-flow instructions,
 * reporting the type through setType. Two sources are used: a doc declaration for the same name,
 * or an assignment to that name whose target carries a doc type. A separate, cached set of names
 * per scope holder tells scopeContainsDocType whether any such source exists in the anchor's
 * scope. The set is built by walking the holder's entire control flow and is cached against that
 * holder.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.stubs.StubBuildCachedValuesManager;
import com.intellij.psi.util.CachedValueProvider;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDocDeclaredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {
  @NotNull private final String myVariableName;
  @NotNull private final Variable myVariable;
  /**
   * Fixed at construction; it decides whether a matching assignment is skipped or used as the type
   * source.
   */
  private final boolean myIsWriteAccess;

  public PhpVariableDocDeclaredTypeAnalyzerProcessor(@NotNull Variable variable) {
    super();

    myVariableName = variable.getName();
    myVariable = variable;
    myIsWriteAccess = myVariable.isWriteAccess(false);
  }

  @Override
  public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
    // Only a declaration for the same name counts; contentEquals compares characters, so any
    // CharSequence implementation matches.
    if (myVariableName.contentEquals(instruction.getVariableName())) {
      setType(instruction.getPhpDocVariable().getType());

      // A matching declaration settles the type, so false is returned instead of continuing.
      return false;
    }

    return true;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // Only assignments to the same name matter here; reads and other names go to the base class
    // handling.
    if (myVariableName.contentEquals(instruction.getVariableName()) && ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue() != null) {
      PhpPsiElement anchor = instruction.getAnchor();

      if (myIsWriteAccess) {
        // The target's own assignment is passed over with true; any other assignment to the name
        // returns false without setting a type.
        return anchor == myVariable;
      }
      else if (anchor instanceof PhpNamedElement) {
        setType(((PhpNamedElement)anchor).getDocType());
      }

      return false;
    }

    return super.processAccessVariableInstruction(instruction);
  }

  /**
   * The cached set depends on the holder, so it is rebuilt when the holder changes.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<Set<CharSequence>, PhpScopeHolder> DOC_DECLARATIONS_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>("php.doc.variable.declaration", holder ->
      CachedValueProvider.Result.create(getVariableNamesWithDocDeclaration(holder), holder));

  public boolean scopeContainsDocType(@NotNull PhpPsiElement anchor, @NotNull CharSequence name) {
    PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(anchor);
    // An anchor without a scope holder is treated as having no doc declarations.
    if (holder == null) return false;

    @SuppressWarnings("unchecked")
    Set<CharSequence> variableNamesWithDocDeclarations = StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(holder, DOC_DECLARATIONS_PROVIDER);

    return variableNamesWithDocDeclarations.contains(name);
  }

  @NotNull
  private static Set<CharSequence> getVariableNamesWithDocDeclaration(PhpScopeHolder holder) {

    PhpControlFlow flow = holder.getControlFlow();
    Set<CharSequence> variableNamesWithDocDeclarations = new HashSet<>();

    PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
      @Override
      public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
        // Names are collected regardless of where in the flow the declaration appears.
        variableNamesWithDocDeclarations.add(instruction.getVariableName());

        return super.processVariableDocDeclarationInstruction(instruction);
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // An assignment counts only when its anchor has a non-empty doc type, mirroring the
        // reading branch above.
        if (((PhpAccessVariableInstructionImpl)instruction).getAssignedValue() != null && instruction.getAnchor() instanceof PhpNamedElement) {
          PhpNamedElement variable = (PhpNamedElement)instruction.getAnchor();

          if (!variable.getDocType().isEmpty()) {
            variableNamesWithDocDeclarations.add(variable.getNameCS());
          }
        }

        // Delegating keeps the base processor's default answer, so the walk covers the whole flow.
        return super.processAccessVariableInstruction(instruction);
      }
    });

    return variableNamesWithDocDeclarations;
  }
}
