/*
 * Provides PHP inlay parameter-name hints to the platform. getHintInfo resolves a call to its
 * Function and describes it by fully qualified name and parameter names, so the platform can match
 * calls against the blacklist patterns. getParameterHints hands each parameter-list owner to
 * PhpParameterHintManager together with the current values of the two options. Because the options
 * are read on every call, toggling them changes later hints without rebuilding the provider.
 */
package com.jetbrains.php.ui

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.codeInsight.hints.Option
import com.intellij.psi.PsiElement
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ParameterListOwner

class PhpInlayParameterHintsProvider : InlayParameterHintsProvider {

  companion object {
    /**
     * Off by default, so hints show only for the arguments that PhpParameterHintManager selects.
     */
    @JvmField
    val NAMES_FOR_ALL_ARGS = Option("php.show.names.for.all.args", "Show name for all arguments", false)
    /**
     * On by default; the flag is passed straight to PhpParameterHintManager.
     */
    @JvmField
    val PASS_BY_REFERENCE = Option("php.pass.by.reference", "Always show pass-by-reference", true)
  }

  override fun getHintInfo(element: PsiElement): HintInfo.MethodInfo? {
    // Calls that do not resolve, or that resolve to something other than a Function, get null and
    // so no method info.
    if (element is FunctionReference) {
      val resolved = element.resolve()

      if (resolved is Function) {
        return getMethodInfo(resolved)
      }
    }
    return null
  }

  override fun getParameterHints(element: PsiElement): List<InlayInfo> {
    return if (element is ParameterListOwner) {
      PhpParameterHintManager(
        element,
        NAMES_FOR_ALL_ARGS.get(),
        PASS_BY_REFERENCE.get()
      ).descriptors
    }
    else {
      emptyList()
    }
  }

  private fun getMethodInfo(method: Function): HintInfo.MethodInfo {
    // Parameter names follow declaration order, so a pattern such as `(key, value)` matches on
    // both position and name.
    return HintInfo.MethodInfo(method.fqn, method.parameters.map { it.name })
  }

  /**
   * The two options returned here are the same ones the provider reads in getParameterHints.
   */
  override fun getSupportedOptions(): List<Option> {
    return ContainerUtil.newSmartList(
      NAMES_FOR_ALL_ARGS,
      PASS_BY_REFERENCE
    )
  }

  /**
   * The doubled backslashes in the Kotlin literals become single backslashes in the HTML, as
   * written in PHP names.
   */
  override fun getBlacklistExplanationHTML(): String {
    return "<html>" +
           " No in-line parameter name hints will be shown for methods matching any of these patterns.<br>" +
           " Patterns are matched on fully qualified name, parameter count and parameter names. " +
           "<p>You can always add a precise exclusion via Alt-Enter and then edit it to broaden as needed." +
           "<ul>" +
           " <li><code>\\global(*, *)</code> matches function with two parameters</li>" +
           " <li><code>(*info)</code> matches all single parameter methods where the parameter name ends with <em>info</em></li>" +
           " <li><code>(key, value)</code> matches all methods with parameters <em>key</em> and <em>value</em></li>" +
           " <li><code>\\Fully\\Qualified\\ClassName.MethodName(key, value)</code> example precise match" +
           "</ul>" +
           " </html>"
  }

  /**
   * Returns the same set instance each time; it is filled once, when the provider is constructed.
   */
  override fun getDefaultBlackList(): Set<String> {
    return defaultBlackList
  }

  /**
   * The patterns use the syntax described in getBlacklistExplanationHTML: `*` is a wildcard, `\`
   * prefixes a fully qualified function, and `.` separates a class from a method.
   */
  private val defaultBlackList = setOf(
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

}
