/*
 * Supplies PHP inlay parameter-name hints to the IDE's hint framework. A function reference is
 * resolved to its declared function, whose fully qualified name and parameter names are what
 * exclusion patterns are matched against. Any parameter-list owner is handed to
 * PhpParameterHintManager, together with the current values of the two options, to produce the
 * hints. The default exclusion patterns and an HTML guide to the pattern syntax are exposed for
 * the settings page.
 */
package com.jetbrains.php.ui

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.codeInsight.hints.Option
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ParameterListOwner

class PhpInlayParameterHintsProvider : InlayParameterHintsProvider {

  /**
   * Default exclusion patterns, matched on fully qualified name, parameter count and parameter
   * names. `*` is a wildcard, so `(begin*, end*)` covers any two-parameter method whose names
   * start with begin and end.
   */
  private val defaultBlackList: Set<String> = setOf(
    "*Exception",
    "(begin*, end*)",
    "(start*, end*)",
    "(first*, last*)",
    "(first*, second*)",
    "(from*, to*)",
    "(min*, max*)",
    "(key, value)",
    "(format, arg*)",
    "(message)",
    "(message, error)",
    "\\define(*,*,*)",
    "*.add(*)",
    "*.set(*,*)",
    "*.get(*)",
    ""
  )

  /**
   * Returns null unless the element is a reference that resolves to a Function, so an unresolved
   * call yields no method info to match exclusions against.
   */
  override fun getHintInfo(element: PsiElement): HintInfo.MethodInfo? {
    if (element is FunctionReference) {
      val resolvedElement = element.resolve()
      if (resolvedElement is Function) {
        return getMethodInfo(resolvedElement)
      }
    }
    return null
  }

  override fun getParameterHints(element: PsiElement): List<InlayInfo> {
    if (element is ParameterListOwner) {
      // Both options are read on every call, so changing them in settings takes effect on the next
      // hint pass.
      return PhpParameterHintManager(element, NAMES_FOR_ALL_ARGS.get(), PASS_BY_REFERENCE.get(), ).getDescriptors()
    }

    return listOf()
  }

  private fun getMethodInfo(method: Function): HintInfo.MethodInfo {
    // Keeps one entry per declared parameter in declaration order, even when a name is null.
    // Patterns can then match on both the count and the names.
    val paramNames : List<String?> = method.parameters.map { it.name }
    val fqn: String = method.fqn
    return HintInfo.MethodInfo(fqn, paramNames)
  }

  override fun getSupportedOptions(): List<Option> = listOf(NAMES_FOR_ALL_ARGS, PASS_BY_REFERENCE)

  /**
   * The list items use raw chunks because their message arguments carry `<code>` and `<em>`
   * markup, which a text chunk would escape.
   */
  override fun getBlacklistExplanationHTML(): String =
    HtmlBuilder()
      .append(PhpBundle.message("no.in.line.parameter.name.hints.will.be.shown.for.methods.matching.any.of.these.patterns"))
      .br()
      .append(PhpBundle.message("patterns.are.matched.on.fully.qualified.name.parameter.count.and.parameter.names"))
      .append(
        HtmlChunk.text(PhpBundle.message("you.can.always.add.a.precise.exclusion.via.alt.enter.and.then.edit.it.to.broaden.as.needed"))
          .wrapWith(HtmlChunk.p()),
      )
      .append(
        HtmlChunk.ul().children(
          HtmlChunk.li()
            .child(
              HtmlChunk.raw(
                PhpBundle.message("code.global.code.matches.function.with.two.parameters", "<code>\\global(*, *)</code>"))),
          HtmlChunk.li()
            .child(
              HtmlChunk.raw(
                PhpBundle.message(
                  "code.info.code.matches.all.single.parameter.methods.where.the.parameter.name.ends.with.em.info.em",
                  "<code>(*info)</code>",
                  HtmlChunk.text(PhpBundle.message("info")).wrapWith("em").toString(),
                ),
              ),
            ),
          HtmlChunk.li().child(
            HtmlChunk.raw(
              PhpBundle.message("code.key.value.code.matches.all.methods.with.parameters.em.key.em.and.em.value.em",
                                "<code>(key, value)</code>",
                                HtmlChunk.text(PhpBundle.message("key")).wrapWith("em").toString(),
                                HtmlChunk.text(PhpBundle.message("value")).wrapWith("em").toString())),
          ),
          HtmlChunk.li()
            .child(
              HtmlChunk.raw(
                PhpBundle.message("code.fully.qualified.classname.methodname.key.value.code.example.precise.match",
                                  "<code>\\Fully\\Qualified\\ClassName.MethodName(key, value)</code>"),
              ),
            ),
        ),
      ).toString()

  override fun getDefaultBlackList(): Set<String> = defaultBlackList

  /**
   * An inlay text of exactly "&&" is shown as a single "&". Every other text falls back to the
   * default presentation.
   */
  override fun getInlayPresentation(inlayText: String): String = when (inlayText) {
    "&&" -> "&"
    else -> super.getInlayPresentation(inlayText)
  }

  companion object {
    @JvmField
    val NAMES_FOR_ALL_ARGS: Option =
      Option("php.show.names.for.all.args", PhpBundle.message("show.name.for.all.arguments"), false)


    @JvmField
    val PASS_BY_REFERENCE: Option =
      Option("php.pass.by.reference", PhpBundle.message("always.show.pass.by.reference"), true)
  }
}
