/*
 * Offers completion in two places around query-builder code, both registered for basic completion
 * in init. Inside a builder string literal, the first provider suggests ASC or DESC for the second
 * argument of orderBy/addOrderBy, and otherwise lists the fields of the class that a
 * DqlBuilderFieldReference under the caret resolves to. After a member access on a known builder
 * method call, the second provider suggests one setParameter call for each parameter name
 * collected from that call. The second provider runs only when both the method name and the
 * resolved method's class match the known builder lists.
 */
package com.jetbrains.php.dql.queryBuilder

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIcons
import com.jetbrains.php.completion.PhpClassAndMethodNamesInStringLiteralCompletionProvider
import com.jetbrains.php.lang.psi.elements.MemberReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl

class DqlBuilderCompletionContributor : CompletionContributor() {
  init {
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withParent(dqlBuilderStringLiteralPattern),
           DqlBuilderCompletionProvider()
    )
    // Matches any position whose parent is a member reference, such as the name typed after ->;
    // the provider then narrows this down to known builder calls.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withParent(MemberReference::class.java
           ), DqlBuilderSetParameterCompletionProvider())
  }

  class DqlBuilderCompletionProvider : CompletionProvider<CompletionParameters>() {
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
      val position = parameters.position
      val calledMethod = PsiTreeUtil.getParentOfType(position, MethodReference::class.java, true) ?: return
      // The caret token's parent is the string literal required by the pattern above, so this is
      // the literal's argument index.
      val index = calledMethod.parameters.indexOf(position.parent)
      if ((calledMethod.name == "orderBy" || calledMethod.name == "addOrderBy") && index == 1) {
        val ascDescription = PhpBundle.message("doctrine.query.builder.completion.ascending.order.description")
        val descDescription = PhpBundle.message("doctrine.query.builder.completion.descending.order.description")
        result.addElement(LookupElementBuilder.create("ASC").appendTailText(ascDescription, true))
        result.addElement(LookupElementBuilder.create("DESC").appendTailText(descDescription, true))
        // Returning here means field completion is never offered for the sort direction argument.
        return
      }
      // The reference is looked up at the caret offset in the file that completion runs on, so
      // only a DqlBuilderFieldReference there yields field suggestions.
      val reference = position.containingFile.findReferenceAt(parameters.offset)
      if (reference is DqlBuilderFieldReference) {
        val clazz = reference.resolveClass() ?: return
        clazz.fields.forEach {
          result.addElement(PhpClassAndMethodNamesInStringLiteralCompletionProvider.createLookupElementWithoutHandler(it))
        }
      }
    }
  }

  class DqlBuilderSetParameterCompletionProvider : CompletionProvider<CompletionParameters>() {
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
      val position = parameters.position.originalElement

      // The first method call found under the parent, such as the builder call before ->, decides
      // whether any suggestions appear.
      val methodReference = PsiTreeUtil.findChildOfAnyType(position.parent, MethodReference::class.java) ?: return
      if (!knownDqlBuilderMethods.contains(methodReference.name)) {
        return
      }
      // In unit test mode no suggestions are produced, and resolution is never attempted.
      if (ApplicationManager.getApplication().isUnitTestMode) {
        return
      }
      val resolved = methodReference.resolve() ?: return
      val klass = PhpClassImpl.getContainingClass(resolved) ?: return
      // A matching name is not enough: the resolved method must belong to a class whose fully
      // qualified name is in knownDqlBuilderClasses.
      if (!knownDqlBuilderClasses.contains(klass.fqn)) {
        return
      }
      val usedParameters = collectUsedParameters(methodReference)
      usedParameters.forEach {
        // For a key id the inserted text is setParameter('id', ), and the caret moves one
        // character back from the tail, just before the closing parenthesis, so the value can be
        // typed next.
        result.addElement(
          LookupElementBuilder.create("setParameter('${it.key}', )")
            .withPresentableText("setParameter")
            .withIcon(PhpIcons.METHOD)
            .withTailText("('${it.key}', ...)", true)
            .withInsertHandler { ctx, _ ->
              ctx.editor.caretModel.moveToOffset(ctx.tailOffset - 1)
            }
        )
      }
    }
  }
}
