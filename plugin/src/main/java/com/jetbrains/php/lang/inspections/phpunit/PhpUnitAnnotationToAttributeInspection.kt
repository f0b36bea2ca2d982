/*
 * Converts PHPUnit docblock annotations into PHP attribute source text and decides how strongly to
 * flag annotations that remain. createAttributeText looks the annotation name up in the category
 * tables and passes the tag to one helper that builds the argument list, then joins that list to
 * the attribute name. The reference-based helpers share getClassNameToMethodName to split a
 * "Class::method" reference. Severity comes from the PHPUnit version cached for the file's local
 * settings, then for every other configuration, and the problem description follows from that
 * severity.
 */
package com.jetbrains.php.lang.inspections.phpunit

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpTestFrameworkVersionDetector
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.inspections.PhpAnnotationToAttributeInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.phpunit.PhpUnitSettings
import com.jetbrains.php.phpunit.PhpUnitSettingsManager
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache

class PhpUnitAnnotationToAttributeInspection : PhpAnnotationToAttributeInspection() {
  override fun isAttributeDeprecated(attributeName: String): Boolean = attributeName in DEPRECATED_ATTRIBUTES

  override fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {
    val (params, attribute) = when {
      attributeName in ATTRIBUTES_WITHOUT_PARAMETERS -> "" to attributeName
      attributeName in ATTRIBUTES_WITH_PARAMETER -> "(\"${tag.tagValue}\")" to ATTRIBUTES_WITH_PARAMETER[attributeName]
      // Any value other than the exact word "enabled" yields (false).
      attributeName in ATTRIBUTES_WITH_ENABLED_PARAMETER -> {
        (if (tag.tagValue == "enabled") "(true)" else "(false)") to ATTRIBUTES_WITH_ENABLED_PARAMETER[attributeName]
      }
      attributeName in ATTRIBUTES_WITH_ARRAY_PARAMETER -> getArrayParameter(tag.tagValue) to attributeName
      attributeName in ATTRIBUTES_WITH_PARAMETERS -> getParameters(tag) to attributeName
      attributeName in ATTRIBUTES_WITH_SIMPLE_REF_PARAMETER -> getSimpleReferenceParameter(tag) to attributeName
      attributeName in ATTRIBUTES_WITH_REF_PARAMETER -> getReferenceParameter(tag) to attributeName
      else -> null to null
    }
    return params?.let { p -> attribute?.let { a -> "$a$p" } }
  }

  override fun getFrameworkName(): String = "PHPUnit"

  /**
   * The first configuration with a known version of at least 11.0.0 decides the severity: 11.5.0
   * gives LIKE_DEPRECATED and 12.1.0 gives ERROR. If no configuration qualifies, the severity is
   * INFORMATION.
   */
  override fun getProblemHighlightType(project: Project, file: VirtualFile): ProblemHighlightType {
    val settings = getSettings(project, file)
    for (setting in settings) {
      val version = PhpTestFrameworkVersionCache.getCache(project, setting)
      if (!version.isNullOrEmpty() && PhpTestFrameworkVersionDetector.versionCompare(version, "11.0.0") >= 0) {
        val isPhpMetadataSupported: Boolean = PhpTestFrameworkVersionDetector.versionCompare(version, "12.0.0") < 0
        return if (isPhpMetadataSupported) ProblemHighlightType.LIKE_DEPRECATED else ProblemHighlightType.ERROR
      }
    }
    return ProblemHighlightType.INFORMATION
  }

  /**
   * Only ERROR severity gets the "must be replaced" message; every other severity keeps the
   * superclass wording.
   */
  override fun getProblemDescription(problemHighlightType: ProblemHighlightType): String {
    return if (problemHighlightType == ProblemHighlightType.ERROR) {
      PhpBundle.message("inspection.php.annotation.must.be.replaced.with.attribute", frameworkName)
    } else {
      super.getProblemDescription(problemHighlightType)
    }
  }

  override fun checkToolVersion(project: Project): Boolean = PhpUnitDeprecatedDataProviderSignatureInspection.atLeastPhpUnit10(project)

  /**
   * The same namespace prefix is returned whatever the attribute name is.
   */
  override fun getAttributeFqn(attributeName: String): String = "\\PHPUnit\\Framework\\Attributes\\"

  /**
   * The file's own local settings, if present, come first, so they take precedence in
   * getProblemHighlightType; the full list follows and may repeat them.
   */
  private fun getSettings(project: Project, file: VirtualFile): List<PhpUnitSettings> {
    val manager: PhpUnitSettingsManager = PhpUnitSettingsManager.getInstance(project)
    val allSettings = manager.allSettings
    return listOfNotNull(manager.getLocalSettings(file), *allSettings.toTypedArray<PhpUnitSettings>())
  }

  @NlsSafe
  private fun getArrayParameter(tagValue: String): String {
    val values = tagValue.split("[", "]", ",")
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .joinToString(", ", "([", "])")
      .let { replaceColonsOutsideQuotes(it) }
    return values.replace("{", "[").replace("}", "]")
  }

  @NlsSafe
  private fun getParameters(tag: PhpDocTag): String? {
    val properties = mapOf(
      "PHP" to ("Php" to 1), // min version
      "extension" to ("PhpExtension" to 2), // extension name + min version
      "function" to ("Function" to 1),
      "PHPUnit" to ("Phpunit" to 1),
      "OS" to ("OperatingSystem" to 1),
      "OSFAMILY" to ("OperatingSystemFamily" to 1),
      "setting" to ("Setting" to 2)
    )
    // Words are split on single spaces and unquoted. The number in each properties entry is how
    // many words come before the version, counting the property name itself.
    val values = tag.tagValue.split(" ").map { StringUtil.unquoteString(it) }
    if (values.isEmpty()) return null

    val property = values[0]
    // Example: "extension pdo 1.0" has n=2, so words 1 to n-1 give "pdo", words from n on give
    // "1.0", and the result is PhpExtension('pdo', '>=1.0'). "PHP >= 8.1" has n=1, so its words
    // join to Php('>=8.1').
    if (property in properties && values.size >= (properties[property]!!.second + 1)) {
      val firstArguments = values.drop(1).dropLast(values.size - properties[property]!!.second).joinToString()
      val versionConstraint = values.drop(properties[property]!!.second).joinToString("")
      val lastArgument = ensureVersionRequirementOperator(property, versionConstraint)

      // A function requirement written as Class::method becomes a Method attribute instead of
      // Function.
      if (property == "function") {
        val (className, methodName) = getClassNameToMethodName(tag)
        if (className.isNotEmpty() && methodName != className) {
          return "Method(${PhpLangUtil.toName(className)}::class, '$methodName')"
        }
      }
      return properties[property]!!.first +
             if (firstArguments.isEmpty()) "('$lastArgument')"
             else "('${firstArguments}', '$lastArgument')"
    }
    return null
  }

  /**
   * Only PHP, PHPUnit and extension versions get ">=" prefixed, and only when they start with a
   * digit: "8.1" becomes ">=8.1", while "^8.1" and "<9" are left unchanged.
   */
  private fun ensureVersionRequirementOperator(property: String, version: String): String {
    if (property !in VERSION_REQUIREMENT_PROPERTIES) return version
    val character = version.firstOrNull()
    return if (character != null && character.isDigit()) ">=$version" else version
  }

  @NlsSafe
  private fun getSimpleReferenceParameter(tag: PhpDocTag): String? {
    // Without "::", the class and method names are the same text, so the reference is treated as a
    // class: "Foo" gives Class(Foo::class), and "Foo::bar" gives Function('bar').
    val (className, methodName) = getClassNameToMethodName(tag)
    if (className.isEmpty() && methodName.isEmpty()) return null
    if (className == methodName) return "Class($className::class)"
    return "Function('$methodName')"
  }

  @NlsSafe
  private fun getReferenceParameter(tag: PhpDocTag): String? {
    val (className, methodName) = getClassNameToMethodName(tag)
    if (className.isEmpty() && methodName.isEmpty()) return null
    // Example: "provider" gives ('provider'), "Foo::class" gives OnClass(Foo::class), and
    // "Foo::bar" gives External(Foo::class, 'bar').
    val (place, parameters) = when {
      className == methodName -> "" to "('$methodName')"
      methodName == "class" -> "OnClass" to "($className::class)"
      else -> "External" to "($className::class, '$methodName')"
    }
    // The word right after the tag name selects a clone mode. For "@depends clone testOne" with
    // testOne as the reference, the result is DependsUsingDeepClone('testOne') once
    // createAttributeText prepends the name.
    val property = PhpPsiUtil.getNextSiblingIgnoreWhitespace(tag.firstChild, true)?.text
            ?: return place + parameters
    return when {
      property == "clone" -> place + "UsingDeepClone" + parameters
      property == "shallowClone" -> place + "UsingShallowClone" + parameters
      else -> place + parameters
    }
  }

  @NlsSafe
  private fun getClassNameToMethodName(tag: PhpDocTag): Pair<String, String> {
    // Takes the first PhpDocRef child, or else the tag's last child; with neither, both names are
    // empty and callers return null.
    val ref = PhpPsiUtil.getChildByCondition(tag) { e: PsiElement ->
      e is PhpDocRef
    } ?: tag.lastChild ?: return "" to ""
    // A leading "function" and a trailing "()" are removed, so "Foo::bar()" gives ("Foo", "bar"),
    // and text without "::" gives the same string twice.
    val refText = ref.text.removePrefix("function").removeSuffix("()").trim()
    return refText.substringBefore("::") to refText.substringAfter("::")
  }

  companion object {
    private const val SEPARATOR = "::"
  }
}
