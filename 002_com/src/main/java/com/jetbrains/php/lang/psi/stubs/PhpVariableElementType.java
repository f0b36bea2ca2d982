/*
 * Defines which PHP variable nodes become stubs, what those stubs hold, how they are stored, and
 * how they are indexed. `shouldCreateStub` only accepts declarations outside functions, methods,
 * loops, ifs and several expression contexts. `createStub` records the declared type together with
 * an inferred assigned type. That type comes from a stored green stub when one exists, and
 * otherwise from a cached control-flow analysis that runs only for the first write. `serialize`
 * and `deserialize` share a fixed field order. `indexStub` records each named stub under
 * `PhpVariableIndex`.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpVariableElementType extends PhpStubElementType<PhpVariableStub, Variable> {

  public PhpVariableElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public Variable createPsi(@NotNull PhpVariableStub stub) {
    return new VariableImpl(stub);
  }

  @Override
  public @NotNull PhpVariableStub createStub(@NotNull Variable psi, StubElement parentStub) {
    // The inferred type is worked out before the new stub exists, so it comes from the green stub
    // or from the cached analysis.
    PhpType type = inferredAssignedTypeToGlobalVariable(psi);
    String name = psi.getName();

    return new PhpVariableStubImpl(parentStub, this, StringRef.fromString(name), psi.getType(), type,
                                   PhpNamedStubBase.packDocCommentPresence(psi));
  }

  /**
   * A green stub already carries the stored type, so no tree or control flow is needed. Otherwise
   * the result is cached on the PSI and invalidated by any PSI modification count change.
   */
  public static @NotNull PhpType inferredAssignedTypeToGlobalVariable(Variable variable) {
    if (variable instanceof VariableImpl variableImpl) {
      PhpVariableStub stub = (PhpVariableStub)variableImpl.getGreenStub();
      if (stub instanceof PhpVariableStubImpl phpVariableStubImpl) {
        return phpVariableStubImpl.getInferredAssignedType();
      }
    }

    return CachedValuesManager.getCachedValue(variable,
                                              () -> CachedValueProvider.Result.create(doInferredAssignedTypeToGlobalVariable(variable),
                                                                                      PsiModificationTracker.MODIFICATION_COUNT));
  }

  public static @NotNull PhpType doInferredAssignedTypeToGlobalVariable(Variable variable) {
    // Only the first item of `collectDeclarations` gets an assigned type, and every later write
    // yields EMPTY.
    if (!isFirstWrite(variable.getNode())) {
      return PhpType.EMPTY;
    }
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable,
                                                                                        PhpAccessVariableInstruction.class);
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);

    if (scopeHolder != null && instruction != null) {
      PhpExitPointInstruction exitPointInstruction = scopeHolder.getControlFlow().getExitPoint();

      // The anonymous subclass sends array access instructions to `doProcessArrayAccess`.
      PhpVariableInferredTypeAnalyzerProcessor processor =
        new PhpVariableInferredTypeAnalyzerProcessor(variable, variable.getName(), scopeHolder, exitPointInstruction) {

          @Override
          public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
            return doProcessArrayAccess(instruction);
          }
        };

      PhpVariableInferredTypeAnalyzerProcessor.inferType(processor, variable, variable.getName(), scopeHolder, exitPointInstruction);

      PhpType inferredType = processor.getType();

      // Removes the entries that are variable signatures naming this same variable, with
      // `substring(2)` skipping the signature key prefix before the names are compared.
      PhpType filteredType =
        inferredType.filterOut(
          string -> PhpTypeSignatureKey.VARIABLE.isSigned(string) && PhpLangUtil.equalsVariableNames(string.substring(2), variable.getName()));

      // If an entry was removed, or nothing was inferred, the variable's own type is merged in.
      // For example, {int, signature of $x} filters to {int}, the sizes 2 and 1 differ, and the
      // result is int plus `getType()`.
      boolean originalDeclarationReached = filteredType.size() != inferredType.size() || inferredType.isEmpty();

      if (originalDeclarationReached) {
        filteredType = new PhpType().add(filteredType).add(variable.getType());
      }
      return filteredType;
    }

    // Falls back to the plain type when the scope holder or the access instruction is missing.
    return variable.getType();
  }

  @Override
  public void serialize(@NotNull PhpVariableStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // The write order of name, type, flags and inferred type must match `deserialize` exactly, or
    // reading shifts the fields.
    dataStream.writeName(stub.getName());
    writePhpType(dataStream, stub.getType());
    dataStream.writeShort(stub.getFlags());

    // The cast relies on every stub of this type being a `PhpVariableStubImpl`, which is what
    // `createStub` and `deserialize` build.
    writePhpType(dataStream, ((PhpVariableStubImpl)stub).getInferredAssignedType());
  }

  @Override
  public @NotNull PhpVariableStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    final StringRef name = dataStream.readName();
    final PhpType type = readPhpType(dataStream);
    final short flags = dataStream.readShort();

    PhpType inferredType = readPhpType(dataStream);
    return new PhpVariableStubImpl(parentStub, this, name, type, inferredType, flags);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    return isApplicableForStub(node);
  }

  private static boolean isFirstWrite(ASTNode node) {
    PhpPsiElement variable = ((PhpPsiElement)node.getPsi());
    Set<? extends PhpNamedElement> declaredVariables = VariableImpl.collectDeclarations(variable, false, variable.getName());

    // Compares by identity, so the node counts as the first write only when it is itself the first
    // collected declaration.
    return variable == ContainerUtil.getFirstItem(declaredVariables);
  }

  private static boolean isApplicableForStub(ASTNode node) {
    if (node.getElementType() != PhpStubElementTypes.VARIABLE) return false;

    // Walks every ancestor up to the root, and a single matching ancestor at any depth is enough
    // to reject the node.
    for (ASTNode treeParent = node.getTreeParent(); treeParent != null; treeParent = treeParent.getTreeParent()) {
      IElementType elementType = treeParent.getElementType();

      if (elementType == PhpElementTypes.WHILE ||
          elementType == PhpElementTypes.DO_WHILE ||
          elementType == PhpElementTypes.FOR ||
          elementType == PhpElementTypes.FOREACH ||
          elementType == PhpElementTypes.IF ||
          elementType == PhpElementTypes.CONCATENATION_EXPRESSION ||
          elementType == PhpElementTypes.METHOD_REFERENCE ||
          elementType == PhpElementTypes.FIELD_REFERENCE ||
          elementType == PhpElementTypes.PARAMETER_LIST) {
        return false;
      }

      // A variable anywhere inside a method or function body never gets a stub, so only file-level
      // variables are stubbed.
      if (elementType == PhpStubElementTypes.CLASS_METHOD || elementType == PhpStubElementTypes.FUNCTION) {
        return false;
      }
    }

    PsiElement psiElement = node.getPsi();
    // A node that passes the ancestor checks still needs to be a declaration.
    return ((Variable)psiElement).isDeclaration();
  }

  @Override
  public void indexStub(@NotNull PhpVariableStub stub, @NotNull IndexSink sink) {
    String shortName = stub.getName();
    // Stubs without a name are stored but not indexed.
    if (shortName != null) {
      sink.occurrence(PhpVariableIndex.KEY, shortName);
    }
  }
}
