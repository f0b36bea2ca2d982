/*
 * Infers the types of a closure's parameters from the function or method the closure is passed to.
 * getType works on the syntax tree: it encodes the call's signature, the closure's argument and
 * parameter positions, the receiver types, and each argument's type, name and spread flag into a
 * deferred type string tagged with KEY. complete later decodes that string and looks up the called
 * functions by signature. It then binds generic templates from the receiver and the other
 * arguments, substitutes them into the declared callable type, and reads the type at the closure
 * parameter's position. Payloads are shrunk by dropping types when they exceed fixed size limits.
 */
package com.jetbrains.php.lang.psi.resolve.types

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider
import com.jetbrains.php.psalm.lang.inspections.PsalmAdvanceCallableParamsInspection

class PhpCallableParameterTypeProvider : PhpTypeProvider4 {

  /**
   * One decoded call argument: its type, its name for a named argument (null for a positional
   * one), and whether it was spread with "...".
   */
  private data class CallArgumentInfo(val type: PhpType, val name: String?, val unpacked: Boolean)
  /**
   * The decoded form of a payload written by getType and read back by parseInvocationSignature.
   * The receiver type is already made global.
   */
  private data class InvocationInfo(
    val callSignature: String,
    val closureArgumentIndex: Int,
    val closureParameterIndex: Int,
    val receiverType: PhpType,
    val callArguments: List<CallArgumentInfo>
  )

  override fun getKey(): Char = KEY

  /**
   * Returns null unless the element is a parameter of a closure that is itself an argument,
   * possibly wrapped in parentheses, of a function or method call.
   */
  override fun getType(element: PsiElement): PhpType? {
    val declParameter = element as? Parameter ?: return null
    val closure = PhpPsiUtil.getParentOfClass(declParameter, Function::class.java) ?: return null
    if (!closure.isClosure) return null

    val closureArgument = getClosureArgument(closure) ?: return null
    val parameterList = closureArgument.parent as? ParameterList ?: return null
    val call = parameterList.parent as? FunctionReference ?: return null

    // Both indexes are positions in their lists, so a negative result means the element could not
    // be placed and no type is produced.
    val closureArgumentIndex = PhpCodeInsightUtil.getParameterIndex(closureArgument)
    if (closureArgumentIndex < 0) return null
    val closureParameterIndex = PhpCodeInsightUtil.getParameterIndex(declParameter)
    if (closureParameterIndex < 0) return null

    val receiverType = getReceiverType(call)
    // A null payload means even the smallest encoding exceeded MAX_PAYLOAD_LENGTH, and in that
    // case the parameter gets no type from this provider.
    val payload = buildPayload(closureArgumentIndex, closureParameterIndex, receiverType, parameterList.parameters.toList()) ?: return null

    // Each signature part of the call gets its own deferred type, and all of them share the same
    // payload.
    return buildSignatureTypes(call.getSignatureParts(), payload)
  }

  override fun complete(expression: String, project: Project): PhpType? {
    val invocation = parseInvocationSignature(expression, project) ?: return null
    // The closure argument must still fall within the decoded arguments. For example,
    // closureArgumentIndex 2 with only two arguments returns null.
    if (invocation.callArguments.size <= invocation.closureArgumentIndex) return null
    val receiverVariants = getReceiverVariants(invocation.receiverType, project)

    // A signature may resolve to several elements, so only functions and methods are kept, and the
    // results of every candidate are unioned.
    val callFunctions = PhpIndex.getInstance(project).getBySignature(invocation.callSignature).mapNotNull { it as? Function }
    val results = PhpType()
    callFunctions.flatMap {
      resolveCallableParameterTypesForInvocation(it, invocation, receiverVariants, project)
    }.forEach(results::add)

    return results.takeIf { !it.isEmpty }
  }

  /**
   * Deferred types of this provider resolve to types only, never to named elements, so this always
   * returns an empty list.
   */
  override fun getBySignature(
    expression: String,
    visited: MutableSet<String>,
    depth: Int,
    project: Project
  ): Collection<PhpNamedElement> {
    return emptyList()
  }

  companion object {
    private const val KEY = '\u672C'

    /**
     * Separates the type, name and spread flag inside one serialized argument, as in
     * "type;name;1".
     */
    private const val ARG_META_SEPARATOR = ';'
    /**
     * Upper bound on the cartesian product of template union parts in expandTemplateMappings. Past
     * it, the unexpanded mapping is used instead.
     */
    private const val MAX_TEMPLATE_MAPPING_VARIANTS = 32
    private val LOG: Logger = Logger.getInstance(PhpCallableParameterTypeProvider::class.java)
    /**
     * Upper limit, in characters, for a whole payload in buildPayload.
     */
    private const val MAX_PAYLOAD_LENGTH = 16 * 1024
    /**
     * Upper limit, in characters, for one serialized type and for any single type part allowed
     * into a payload.
     */
    private const val MAX_SERIALIZED_TYPE_LENGTH = 2 * 1024
  }

  /**
   * The doc type is preferred over the declared type. Template substitution is applied only when
   * there is a mapping, and the result is always made global.
   */
  private fun resolveDeclaredType(
    project: Project,
    declParameter: Parameter,
    templateMapping: Map<String, String>
  ): PhpType {
    val baseType = declParameter.docType.takeUnless { it.isEmpty } ?: declParameter.type
    return if (templateMapping.isEmpty())
      baseType.global(project)
    else
      PhpGenericsBaseExtendedWithGenericTypeProvider.substituteTypesWithMapping(baseType, templateMapping, 0)
        .global(project)
  }

  /**
   * The closure argument is mapped to a declared parameter once. Then one result type is built for
   * each receiver variant, so a union receiver such as A|B is resolved per member.
   */
  private fun resolveCallableParameterTypesForInvocation(
    resolvedFunction: Function,
    invocation: InvocationInfo,
    receiverVariants: List<PhpType>,
    project: Project
  ): List<PhpType> {
    val callParameters = resolvedFunction.parameters.toList()
    val declParameter = mapCallArgumentToParameter(invocation.callArguments, callParameters, invocation.closureArgumentIndex)
      ?: return emptyList()

    return receiverVariants.map { receiverType ->
      resolveCallableParameterTypes(
        project = project,
        resolvedFunction = resolvedFunction,
        declParameter = declParameter,
        receiverType = receiverType,
        callArguments = invocation.callArguments,
        closureParameterIndex = invocation.closureParameterIndex
      )
    }
  }

  /**
   * Template bindings from the parameter and the receiver come first. Bindings inferred from call
   * arguments are then merged in as unions.
   */
  private fun buildTemplateMapping(
    project: Project,
    resolvedFunction: Function,
    declParameter: Parameter,
    receiverType: PhpType,
    callArguments: List<CallArgumentInfo>
  ): Map<String, String> {
    val baseMapping = PhpGenericsBaseExtendedWithGenericTypeProvider.resolveParameterTemplateMapping(declParameter, receiverType, project)
    if (callArguments.isEmpty()) return baseMapping

    val fromCallArguments = resolveCallArgumentTemplateMapping(project, resolvedFunction, callArguments, baseMapping)
    return mergeTemplateMappings(baseMapping, fromCallArguments)
  }

  private fun resolveCallArgumentTemplateMapping(
    project: Project,
    resolvedFunction: Function,
    callArguments: List<CallArgumentInfo>,
    existingMapping: Map<String, String>
  ): Map<String, String> {
    // Only templates of the function not already bound by the receiver mapping are inferred from
    // arguments.
    val templateNames = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(resolvedFunction).filterNot { existingMapping.containsKey(it) }
    if (templateNames.isEmpty()) return emptyMap()

    val callParameters = resolvedFunction.parameters.toList()
    val mapping = mutableMapOf<String, String>()
    for (i in callArguments.indices) {
      val argument = callArguments[i]
      // Arguments that cannot be placed on a parameter, including every spread argument, are
      // skipped.
      val callParameter = mapCallArgumentToParameter(callArguments, callParameters, i) ?: continue
      val paramType = getParameterTypeForMapping(callParameter)
      val callArgumentType = getCallTypeForMapping(argument, project)
      if (callArgumentType.isEmpty) continue

      for (templateName in templateNames) {
        val resolvedEntry = resolveTemplateMappingFromCallTypes(project, templateName, paramType, callArgumentType) ?: continue
        // When several arguments bind the same template, their types are joined. For example, T
        // bound to int by one argument and string by another becomes int|string.
        mapping[resolvedEntry.first] = mergeTemplateValues(mapping[resolvedEntry.first], resolvedEntry.second)
      }
    }

    return mapping
  }

  private fun getCallTypeForMapping(argument: CallArgumentInfo, project: Project): PhpType {
    val callType = argument.type.global(project)
    // A spread argument contributes the element type of its array.
    return if (argument.unpacked) callType.unpluralize() else callType
  }

  private fun resolveTemplateMappingFromCallTypes(
    project: Project,
    templateName: String,
    paramType: PhpType,
    callArgumentType: PhpType
  ): Pair<String, String>? {
    // The template is matched through its generics signature, built from its fully qualified name.
    val templateSignature = PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(templateName))
    // Every union part of the parameter type is tried against every part of the argument type, and
    // duplicate results are removed.
    val resolvedTypes = paramType.getTypesWithParametrisedParts().flatMap { paramPart ->
      callArgumentType.getTypesWithParametrisedParts().mapNotNull { callPart ->
        PhpGenericsBaseExtendedWithGenericTypeProvider.unwrapGenericFromCallArgument(
          project,
          callPart,
          paramPart,
          templateSignature
        )
      }
    }.distinct()

    return resolvedTypes
      .takeIf { it.isNotEmpty() }
      ?.let { templateName to PhpType.joinUnionParts(it) }
  }

  /**
   * Uses the doc type if present, else the declared type.
   */
  private fun getParameterTypeForMapping(parameter: Parameter): PhpType {
    var type = parameter.docType
    if (type.isEmpty) {
      type = parameter.type
    }

    // A variadic parameter loses one array level so it lines up with a single argument's type.
    if (parameter.isVariadic) {
      type = unpluralizeOnce(type)
    }
    return type
  }

  private fun unpluralizeOnce(type: PhpType): PhpType {
    val parts = type.getTypesWithParametrisedParts()
    if (parts.isEmpty()) return PhpType.EMPTY
    // Only plural parts are reduced, by exactly one level. For example, int[]|string becomes
    // int|string.
    return PhpType.fromStrings(parts.map { part -> if (PhpType.isPluralType(part)) PhpType.unpluralize(part, 1) else part })
  }

  private fun mergeTemplateMappings(baseMapping: Map<String, String>, additionalMapping: Map<String, String>): Map<String, String> {
    if (additionalMapping.isEmpty()) return baseMapping
    val merged = baseMapping.toMutableMap()
    additionalMapping.forEach { (templateName, type) ->
      merged[templateName] = mergeTemplateValues(merged[templateName], type)
    }
    return merged
  }

  /**
   * A null or empty existing value is replaced, and otherwise the two union types are merged.
   */
  private fun mergeTemplateValues(existing: String?, incoming: String): String {
    if (existing.isNullOrEmpty()) return incoming
    return PhpType.mergeUnionTypes(existing, incoming)
  }

  /**
   * Splits each template's union value into separate bindings and returns every combination. For
   * example, T => "A|B" and U => "C|D|E" give six maps.
   */
  private fun expandTemplateMappings(mapping: Map<String, String>): List<Map<String, String>> {
    if (mapping.isEmpty()) return listOf(emptyMap())

    var variants = listOf<Map<String, String>>(emptyMap())
    // The running product is checked before each expansion step, so the list never grows past the
    // budget.
    var estimatedVariants = 1
    for ((templateName, type) in mapping) {
      val parts = PhpType.splitTopLevelUnion(type)
      estimatedVariants *= parts.size
      if (estimatedVariants > MAX_TEMPLATE_MAPPING_VARIANTS) {
        LOG.warn("Callable template mapping expansion exceeded complexity budget ($estimatedVariants > $MAX_TEMPLATE_MAPPING_VARIANTS)")
        // The whole unexpanded mapping is returned as one variant, so union values are substituted
        // as they are.
        return listOf(mapping)
      }

      variants = variants.flatMap { variant -> parts.map { part -> variant + (templateName to part) } }
    }

    return variants
  }

  /**
   * Maps the argument at index to the parameter it fills. Named arguments are matched by name, and
   * positional ones by position. Anything unmatched falls back to a trailing variadic parameter.
   */
  private fun mapCallArgumentToParameter(
    arguments: List<CallArgumentInfo>,
    parameters: List<Parameter>,
    index: Int
  ): Parameter? {
    if (index < 0 || index >= arguments.size) return null
    val argument = arguments[index]
    // A spread argument may cover several parameters, so it is never mapped.
    if (argument.unpacked) return null

    val name = argument.name
    if (name != null) {
      parameters.firstOrNull { parameter -> PhpLangUtil.equalsParameterNames(parameter.name, name) }?.let { return it }
    }

    // For example, with f($a, ...$rest) and four positional arguments, index 3 is past the
    // parameter list and maps to $rest.
    if (name == null && index < parameters.size) return parameters[index]
    return parameters.lastOrNull()?.takeIf { it.isVariadic }
  }

  /**
   * Only method calls have a receiver. For plain function calls this is empty.
   */
  private fun getReceiverType(functionReference: FunctionReference): PhpType {
    val methodReference = functionReference as? MethodReference
    return methodReference?.classReference?.type ?: PhpType.EMPTY
  }

  private fun getReceiverVariants(receiverType: PhpType, project: Project): List<PhpType> {
    // A single empty variant keeps the per-receiver loop running once for plain function calls.
    if (receiverType.isEmpty()) return listOf(PhpType.EMPTY)
    return receiverType.getTypesWithParametrisedParts().map { type ->
      PhpType.from(type).global(project)
    }
  }

  /**
   * Tries three encodings in decreasing size: with receiver and argument types, then without
   * receiver types, then with only argument names and spread flags. Returns null if even the last
   * one is longer than MAX_PAYLOAD_LENGTH.
   */
  private fun buildPayload(
    closureArgumentIndex: Int,
    closureParameterIndex: Int,
    receiverType: PhpType,
    arguments: List<PsiElement>
  ): String? {
    val argumentsWithTypes = arguments.map { serializeArgumentPayload(it, true) }
    val withTypes = assemblePayload(closureArgumentIndex, closureParameterIndex, serializeTypesForPayload(receiverType), argumentsWithTypes)
    if (withTypes.length <= MAX_PAYLOAD_LENGTH) return withTypes

    val withReceiverTypesOnly = assemblePayload(closureArgumentIndex, closureParameterIndex, "", argumentsWithTypes)
    if (withReceiverTypesOnly.length <= MAX_PAYLOAD_LENGTH) return withReceiverTypesOnly

    val argumentsNamesOnly = arguments.map { serializeArgumentPayload(it, false) }
    val minimal = assemblePayload(closureArgumentIndex, closureParameterIndex, "", argumentsNamesOnly)
    return minimal.takeIf { it.length <= MAX_PAYLOAD_LENGTH }
  }

  /**
   * The field order here is the order parseInvocationSignature reads back after the call
   * signature: argument index, parameter index, receiver types, then one field per argument.
   */
  private fun assemblePayload(
    closureArgumentIndex: Int,
    closureParameterIndex: Int,
    receiverTypes: String,
    argumentsWithTypes: List<String>
  ): String {
    val payload = StringBuilder()
    payload.append(PhpParameterBasedTypeProvider.wrap(closureArgumentIndex.toString()))
    payload.append(PhpParameterBasedTypeProvider.wrap(closureParameterIndex.toString()))
    payload.append(PhpParameterBasedTypeProvider.wrap(receiverTypes))
    argumentsWithTypes.forEach { payload.append(PhpParameterBasedTypeProvider.wrap(it)) }
    return payload.toString()
  }

  private fun buildSignatureTypes(signatureParts: Collection<String>, payload: String): PhpType? {
    if (signatureParts.isEmpty()) return null

    // The "#" plus KEY prefix is what routes the string back to complete, and the call signature
    // is the first wrapped field.
    val typedSignatures = signatureParts.map { signature ->
      "#$KEY" + PhpParameterBasedTypeProvider.wrap(signature) + payload
    }

    return PhpType.fromStrings(typedSignatures).takeIf { !it.isEmpty }
  }

  /**
   * Unsafe parts are removed first. A single part is stored bare, and several parts are wrapped
   * together. A result over MAX_SERIALIZED_TYPE_LENGTH becomes empty, meaning no type.
   */
  private fun serializeTypesForPayload(type: PhpType): String {
    val sanitizedType = sanitizeTypeForPayload(type)
    val parts = sanitizedType.getTypesWithParametrisedParts()
    val serialized = when (parts.size) {
      0 -> ""
      1 -> parts.first()
      else -> PhpParameterBasedTypeProvider.wrapTypes(parts)
    }

    return serialized.takeIf { it.length <= MAX_SERIALIZED_TYPE_LENGTH } ?: ""
  }

  /**
   * A payload beginning with "(" is read as several wrapped signatures, and anything else is read
   * as one type string.
   */
  private fun deserializeTypes(payload: String): PhpType {
    if (payload.isEmpty()) return PhpType.EMPTY

    val signatures = if (payload.startsWith("("))
      PhpParameterBasedTypeProvider.extractSignatures(payload, 0)
    else
      listOf(payload)

    return PhpType.fromStrings(signatures)
  }

  /**
   * When includeType is false, or the argument is a closure, the type field is left empty, so the
   * argument's type is not computed.
   */
  private fun serializeArgumentPayload(argument: PsiElement, includeType: Boolean): String {
    val argumentName = ParameterListImpl.getNameIdentifier(argument)?.text.orEmpty()
    val isUnpacked = PhpCodeInsightUtil.isUnpackedArgument(argument)
    if (!includeType) {
      return serializeArgumentPayload("", argumentName, isUnpacked)
    }

    if (isClosureArgument(argument)) {
      return serializeArgumentPayload("", argumentName, isUnpacked)
    }

    val type = PhpType.from(argument)
    return serializeArgumentPayload(serializeTypesForPayload(type), argumentName, isUnpacked)
  }

  private fun serializeArgumentPayload(typePayload: String, name: String, unpacked: Boolean): String {
    return buildString {
      append(typePayload)
      append(ARG_META_SEPARATOR)
      append(name)
      append(ARG_META_SEPARATOR)
      append(if (unpacked) '1' else '0')
    }
  }

  /**
   * Keeps only the parts isSafePayloadType accepts, and returns EMPTY when none remain.
   */
  private fun sanitizeTypeForPayload(type: PhpType): PhpType {
    val parts = type.getTypesWithParametrisedParts()
    if (parts.isEmpty()) return PhpType.EMPTY

    val safeParts = parts.filter { isSafePayloadType(it) }
    return if (safeParts.isEmpty()) PhpType.EMPTY else PhpType.fromStrings(safeParts)
  }

  private fun isSafePayloadType(type: String): Boolean {
    // Resolved types pass whatever they contain, as long as they fit the length limit.
    if (type.length > MAX_SERIALIZED_TYPE_LENGTH) return false
    if (!PhpType.isUnresolved(type)) return true

    // Unresolved types referring to any of these signature kinds are left out of the payload.
    return !type.contains("#M")
      && !type.contains("#P")
      && !type.contains("#A")
      && !type.contains("#F")
      && !type.contains("#K")
      && !type.contains("#D")
      && !type.contains("#π")
  }

  /**
   * Climbs from the closure through any enclosing parentheses. The outermost wrapper counts as the
   * argument only if it sits directly in an argument list; for example, in f((fn($x) => $x)) it is
   * the parenthesized expression.
   */
  @Suppress("NWM001")
  private fun getClosureArgument(closure: Function): PsiElement? {
    var argument: PsiElement? = closure.parent ?: return null
    var parent = argument!!.parent
    while (parent is ParenthesizedExpression) {
      argument = parent
      parent = argument.parent
    }

    return if (parent is ParameterList) argument else null
  }

  /**
   * Treats an argument as a closure if, after unwrapping parentheses, it is a function, has the
   * closure element type, or starts with a function.
   */
  private fun isClosureArgument(element: PsiElement): Boolean {
    val unwrapped = PhpPsiUtil.unparenthesize(element) ?: return false
    if (unwrapped is Function) return true
    if (PhpPsiUtil.isOfType(unwrapped, PhpElementTypes.CLOSURE)) return true

    return unwrapped.firstChild is Function
  }

  /**
   * Reverses serializeArgumentPayload. For example, "\Foo;items;1" gives type \Foo, name "items"
   * and spread true, while ";;0" gives an empty type, a null name and false.
   */
  private fun parseArgumentSignature(payload: String): CallArgumentInfo {
    val firstSeparator = payload.indexOf(ARG_META_SEPARATOR)
    // Without a separator, the whole text is taken as the type of a positional, non-spread
    // argument.
    if (firstSeparator < 0) {
      return CallArgumentInfo(deserializeTypes(payload), null, false)
    }

    val secondSeparator = payload.indexOf(ARG_META_SEPARATOR, firstSeparator + 1)
    val typePayload = payload.substring(0, firstSeparator)
    val namePayload = if (secondSeparator >= 0) payload.substring(firstSeparator + 1, secondSeparator) else payload.substring(firstSeparator + 1)
    val unpackedPayload = if (secondSeparator >= 0) payload.substring(secondSeparator + 1) else ""

    return CallArgumentInfo(
      type = deserializeTypes(typePayload),
      name = namePayload.takeIf { it.isNotEmpty() },
      unpacked = (unpackedPayload == "1")
    )
  }

  private fun parseInvocationSignature(expression: String, project: Project): InvocationInfo? {
    // Extraction starts after the two-character prefix "#" plus KEY written by
    // buildSignatureTypes. At least four fields are needed before the arguments: call, argument
    // index, parameter index and receiver.
    val signatures = PhpParameterBasedTypeProvider.extractSignatures(expression, 2)
    if (signatures.size < 4) return null

    // The call signature may itself be deferred, so it is completed before being looked up in the
    // index.
    val callSignature = PhpParameterBasedTypeProvider.completeSubject(project, signatures[0])
    val closureArgumentIndex = signatures[1].toIntOrNull() ?: return null
    val closureParameterIndex = signatures[2].toIntOrNull() ?: return null
    val receiverType = deserializeTypes(signatures[3]).global(project)

    // Every field after the receiver is one serialized call argument, in call order.
    val callArguments = signatures.subList(4, signatures.size).map(::parseArgumentSignature)

    return InvocationInfo(
      callSignature = callSignature,
      closureArgumentIndex = closureArgumentIndex,
      closureParameterIndex = closureParameterIndex,
      receiverType = receiverType,
      callArguments = callArguments
    )
  }

  /**
   * Each template mapping variant is substituted into the declared parameter type, and the
   * callable parameter lists found in that type supply the type at closureParameterIndex. All
   * results are unioned.
   */
  private fun resolveCallableParameterTypes(
    project: Project,
    resolvedFunction: Function,
    declParameter: Parameter,
    receiverType: PhpType,
    callArguments: List<CallArgumentInfo>,
    closureParameterIndex: Int
  ): PhpType {
    val templateMapping = buildTemplateMapping(project, resolvedFunction, declParameter, receiverType, callArguments)
    val mappingVariants = expandTemplateMappings(templateMapping)
    val result = PhpType()

    for (mapping in mappingVariants) {
      val resolvedDeclType = resolveDeclaredType(project, declParameter, mapping)
      PsalmAdvanceCallableParamsInspection.getAdvancedCallableTypes(project, resolvedDeclType)
        .asSequence()
        .filter { callableParameters -> closureParameterIndex < callableParameters.size - 1 }
        .map { callableParameters -> callableParameters[closureParameterIndex].second }
        .forEach(result::add)
    }

    return result
  }
}
