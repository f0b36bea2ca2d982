/*
 * Builds and reads stubs for PHP variables, choosing which variable nodes are stubbed and storing
 * each one's name, type, inferred assigned type, doc comment presence and file paths from last
 * writers. isApplicableForStub rejects variables nested in loops, conditionals, concatenations,
 * member references, parameter lists, methods or functions, and keeps only declarations. The
 * inferred assigned type is read from an existing PhpVariableStubImpl when one is attached;
 * otherwise control-flow inference from the scope's exit point computes it, and the result is
 * cached until the next PSI modification. Both the inference and the file-path collection produce
 * results only for the first write of a name in its scope.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubBuildCachedValuesManager
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.io.StringRef
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey
import com.jetbrains.php.lang.psi.stubs.PhpNamedStubBase
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub
import com.jetbrains.php.lang.psi.stubs.PhpVariableStubImpl

object PhpVariableStubFactory : StubElementFactory<PhpVariableStub, Variable> {
  /**
   * The string is the key of this cached value; the lambda delegates to the provider method, which
   * pairs the computed type with a modification-count dependency.
   */
  private val INFERRED_ASSIGNED_TYPE_TO_GLOBAL_VARIABLE_PROVIDER: StubBuildCachedValuesManager.StubBuildCachedValueProvider<PhpType, Variable> =
    StubBuildCachedValuesManager.StubBuildCachedValueProvider("php.inferredAssignedTypeToGlobalVariable") { given -> inferredAssignedTypeToGlobalVariableProvider(given) }

  @JvmStatic
  fun isApplicableForStub(node: ASTNode): Boolean {
    if (node.elementType !== PhpStubElementTypes.VARIABLE) return false

    // Variables nested in any of the following elements are not stubbed
    var parent = node.treeParent
    // Walks every ancestor up to the root, and the first ancestor of a listed kind rejects the
    // node, so a variable at any depth inside such a construct is excluded.
    while (parent != null) {
      val elementType = parent.elementType
      @Suppress("DuplicatedCode")
      when (elementType) {
        PhpElementTypes.WHILE, PhpElementTypes.DO_WHILE -> return false
        PhpElementTypes.FOR, PhpElementTypes.FOREACH -> return false
        PhpElementTypes.IF -> return false
        PhpElementTypes.CONCATENATION_EXPRESSION -> return false
        PhpElementTypes.METHOD_REFERENCE -> return false
        PhpElementTypes.FIELD_REFERENCE -> return false
        PhpElementTypes.PARAMETER_LIST -> return false
        else -> {
          // Method and function bodies also reject the node, so only variables outside them can be
          // stubbed.
          if (elementType === PhpStubElementTypes.CLASS_METHOD) return false
          if (elementType === PhpStubElementTypes.FUNCTION) return false
        }
      }
      parent = parent.treeParent
    }
    // Reached only when no ancestor matched; the node is then stubbed only if its variable is a
    // declaration.
    val variable = node.psi as Variable
    return variable.isDeclaration
  }

  @JvmStatic
  fun inferredAssignedTypeToGlobalVariable(variable: Variable?): PhpType {
    if (variable == null) {
      return PhpType.EMPTY
    }
    // When the element still holds a PhpVariableStubImpl, the type stored at stub build time is
    // returned without touching the tree or running control flow.
    if (variable is VariableImpl) {
      val stub = variable.greenStub
      if (stub is PhpVariableStubImpl) {
        return stub.inferredAssignedType
      }
    }
    // Otherwise the type is computed from the tree and cached per variable until the next PSI
    // modification.
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(variable, INFERRED_ASSIGNED_TYPE_TO_GLOBAL_VARIABLE_PROVIDER)
  }

  /**
   * Returns one list of path descriptors per entry the processor adds, or an empty list when the
   * variable is not the first write or has no scope holder.
   */
  private fun collectFilePathsFromLastWriters(variable: Variable): List<List<PhpFilePathUtils.PhpFilePathDescriptor>> {
    if (!isFirstWrite(variable)) {
      return emptyList()
    }
    val scopeHolder: PhpScopeHolder? = PhpPsiUtil.getScopeHolder(variable)
    if (scopeHolder == null) {
      return emptyList()
    }
    val res = ArrayList<List<PhpFilePathUtils.PhpFilePathDescriptor>>()
    // Walks backwards over predecessor instructions from the scope's exit point, and the processor
    // appends its findings to res.
    PhpControlFlowUtil.processPredecessors(scopeHolder.getControlFlow().getExitPoint(),
                                           false,
                                           CollectFilePathsFromLastWritersProcessor(variable, res))
    return res
  }

  /**
   * Order of preference: a non-first write yields EMPTY, then a non-empty doc type wins, then
   * control-flow inference, and finally the variable's own type when there is no scope holder or
   * access instruction.
   */
  private fun doInferredAssignedTypeToGlobalVariable(variable: Variable): PhpType {
    val node = variable.node
    if (!isFirstWrite(node)) {
      return PhpType.EMPTY
    }

    val docType = variable.docType
    if (!docType.isEmpty()) {
      return docType
    }

    val instruction: PhpAccessVariableInstruction? = PhpControlFlowUtil.getAccessInstruction(variable,
                                                                                             PhpAccessVariableInstruction::class.java)
    val scopeHolder: PhpScopeHolder? = PhpPsiUtil.getScopeHolder(variable)
    if (scopeHolder != null && instruction != null) {
      val exitPoint: PhpExitPointInstruction = scopeHolder.getControlFlow().getExitPoint()
      var processor: DoInferredAssignedTypeToGlobalVariableProcessor =
        DoInferredAssignedTypeToGlobalVariableProcessor(variable, scopeHolder, exitPoint, variable.getName())
      // Inference starts at the scope's exit point, so the result reflects the values the variable
      // may hold when the scope ends.
      PhpVariableInferredTypeAnalyzerProcessor.inferType(processor,
                                                         variable,
                                                         variable.getName(),
                                                         scopeHolder,
                                                         exitPoint)
      var inferredType: PhpType = processor.getType()

      // drop signatures that refer back to this same variable
      val typeWithoutVariableSignature = inferredType.filterOut { t ->
        if (PhpTypeSignatureKey.VARIABLE.isSigned(t)) {
          // Drops the first two characters of the signature before comparing the rest with this
          // variable's name.
          val s = t.substring(2)
          if (PhpLangUtil.equalsVariableNames(s, variable.getName())) {
            return@filterOut true
          }
        }
        false
      }

      // A removed self-reference or an empty inference means the original declaration was reached,
      // so the variable's own type is added. For example, if inference yields int plus a
      // self-signature, the result is int plus the variable's type; if it yields only int, int is
      // returned unchanged.
      val originalDeclarationReached = (typeWithoutVariableSignature.size() != inferredType.size()) || inferredType.isEmpty
      inferredType = if (originalDeclarationReached) PhpType().add(typeWithoutVariableSignature).add(variable.type)
      else typeWithoutVariableSignature

      return inferredType
    }

    return variable.getType()
  }

  /**
   * Casts the node's PSI to PhpPsiElement, so the node must map to one.
   */
  private fun isFirstWrite(node: ASTNode): Boolean {
    val psi = node.psi
    return isFirstWrite(psi as PhpPsiElement)
  }

  private fun isFirstWrite(variable: PhpPsiElement): Boolean {
    // The element is a first write only if it equals the first declaration collected for its name;
    // when none is found this is false.
    return variable == resolveFirstWrite(variable)
  }

  private fun resolveFirstWrite(variable: PhpPsiElement): PhpNamedElement? {
    return VariableImpl.collectDeclarations(variable, false, variable.name).firstOrNull()
  }

  /**
   * The stored type is the variable's own type for a first write. For a later write it is the
   * inferred type of the first write, or EMPTY when that first write is not a Variable, since the
   * safe cast then passes null.
   */
  override fun createStub(psi: Variable, parentStub: StubElement<out PsiElement?>?): PhpVariableStub {
    val type = inferredAssignedTypeToGlobalVariable(psi)
    return PhpVariableStubImpl(parentStub,
                               PhpElementTypes.VARIABLE,
                               StringRef.fromString(psi.name), if (isFirstWrite(psi)) psi.getType() else inferredAssignedTypeToGlobalVariable(
                               resolveFirstWrite(psi) as? Variable),
                               type,
                               PhpNamedStubBase.packDocCommentPresence(psi),
                               collectFilePathsFromLastWriters(psi))
  }

  /**
   * Same check as isApplicableForStub, exposed as a member of the object.
   */
  fun shouldCreateStub(node: ASTNode): Boolean {
    return PhpVariableStubFactory.isApplicableForStub(node)
  }

  override fun createPsi(stub: PhpVariableStub): Variable = VariableImpl(stub)

  @JvmStatic
  private fun inferredAssignedTypeToGlobalVariableProvider(variable: Variable): CachedValueProvider.Result<PhpType> {
    val type = doInferredAssignedTypeToGlobalVariable(variable)
    return CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT)
  }
}
