/*
 * Turns PHPUnit PHPDoc tags into the text of PHPUnit attributes, building on the generic
 * annotation-to-attribute inspection. createAttributeText finds the attribute name in fixed sets
 * and maps, asks a helper to build the argument list, and joins name and arguments; a null from a
 * helper means no attribute text. The reference helpers read the tag through
 * getClassNameToMethodName, which splits its text on "::". The problem shows as deprecated-like
 * once any configured PHPUnit version is 11.0.0 or newer, and checkToolVersion requires PHPUnit
 * 10.
 */
package com.jetbrains.php.lang.inspections.phpunit

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpTestFrameworkVersionDetector
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.inspections.PhpAnnotationToAttributeInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.phpunit.PhpUnitSettingsManager
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache

class PhpUnitAnnotationToAttributeInspection : PhpAnnotationToAttributeInspection() {

  private val ATTRIBUTES_WITHOUT_PARAMETERS = setOf(
    "After", "AfterClass", "Before", "BeforeClass", "CodeCoverageIgnore", "CoversNothing", "DoesNotPerformAssertions",
    "Large", "Medium", "PreCondition", "PostCondition", "RunInSeparateProcess", "RunTestsInSeparateProcesses", "Small", "Test"
  )

  /**
   * Maps tag names to attribute names, renaming BackupStaticAttributes to BackupStaticProperties;
   * a tag value of exactly "enabled" gives (true), and any other value gives (false).
   */
  private val ATTRIBUTES_WITH_ENABLED_PARAMETER = mapOf(
    "PreserveGlobalState" to "PreserveGlobalState",
    "BackupStaticProperties" to "BackupStaticProperties",
    "BackupGlobals" to "BackupGlobals",
    "BackupStaticAttributes" to "BackupStaticProperties",
  )

  /**
   * Testdox is renamed to TestDox, and the tag value is put inside double quotes exactly as
   * written.
   */
  private val ATTRIBUTES_WITH_PARAMETER = mapOf(
    "Testdox" to "TestDox",
    "TestDox" to "TestDox",
    "Group" to "Group",
    "Ticket" to "Ticket",
  )

  /**
   * Group and Ticket are also keys of ATTRIBUTES_WITH_PARAMETER, which createAttributeText checks
   * first, so only Requires reaches getParameters through this set.
   */
  private val ATTRIBUTES_WITH_PARAMETERS = setOf("Group", "Ticket", "Requires")
  private val ATTRIBUTES_WITH_SIMPLE_REF_PARAMETER = setOf("Covers", "Uses")
  private val ATTRIBUTES_WITH_ARRAY_PARAMETER = setOf("TestWith")
  private val ATTRIBUTES_WITH_REF_PARAMETER = setOf("Depends", "DataProvider")

  companion object {
    private const val SEPARATOR = "::"
  }

  override fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {
    // The branches are tried in order, and the first match picks both the argument text and the
    // final attribute name.
    val (parameters, attribute) = when {
      attributeName in ATTRIBUTES_WITHOUT_PARAMETERS -> "" to attributeName
      ATTRIBUTES_WITH_PARAMETER.containsKey(attributeName) -> "(\"${tag.tagValue}\")" to ATTRIBUTES_WITH_PARAMETER[attributeName]
      ATTRIBUTES_WITH_ENABLED_PARAMETER.containsKey(attributeName) -> (if (tag.tagValue == "enabled") "(true)" else "(false)") to ATTRIBUTES_WITH_ENABLED_PARAMETER[attributeName]
      attributeName in ATTRIBUTES_WITH_ARRAY_PARAMETER -> getArrayParameter(tag.tagValue) to attributeName
      attributeName in ATTRIBUTES_WITH_PARAMETERS -> getParameters(tag) to attributeName
      attributeName in ATTRIBUTES_WITH_SIMPLE_REF_PARAMETER -> getSimpleReferenceParameter(tag) to attributeName
      attributeName in ATTRIBUTES_WITH_REF_PARAMETER -> getReferenceParameter(tag) to attributeName
      else -> null to null
    }

    // A helper that cannot parse the tag returns null, and then no attribute text is produced.
    if (parameters != null && attribute != null) {
      return "${attribute}${parameters}"
    }

    return null
  }

  override fun getFrameworkName(): String = "PHPUnit"

  override fun checkToolVersion(project: Project): Boolean = PhpUnitDeprecatedDataProviderSignatureInspection.atLeastPhpUnit10(project)

  override fun getProblemHighlightType(project: Project, file: VirtualFile): ProblemHighlightType {
    PhpUnitSettingsManager.getInstance(project).allSettings.forEach {
      val version = PhpTestFrameworkVersionCache.getCache(project, it as PhpTestFrameworkConfiguration)
      // Versions that are not cached or are empty are skipped, and the first configuration at
      // 11.0.0 or newer decides the result.
      if (StringUtil.isNotEmpty(version) && PhpTestFrameworkVersionDetector.versionCompare(version, "11.0.0") >= 0) {
        return ProblemHighlightType.LIKE_DEPRECATED
      }
    }
    return ProblemHighlightType.INFORMATION
  }

  /**
   * The attribute name is ignored; each name gets the same namespace prefix, ending in a
   * backslash.
   */
  override fun getAttributeFqn(attributeName: String): String = "\\PHPUnit\\Framework\\Attributes\\"

  /**
   * Trace for "[1, 2]": the split gives "", "1", " 2", "", which after trimming and filtering
   * becomes "([1, 2])"; then colons become "=>" and braces become brackets.
   */
  private fun getArrayParameter(tagValue: String): String {
    return tagValue.split("[", "]", ",").map { it.trim() }
      .filter { it.isNotEmpty() }.joinToString(", ", "([", "])")
      .replace(":", "=>")
      .replace("{", "[")
      .replace("}", "]")
  }

  /**
   * Trace for "PHP >= 8.1": the first-argument list is empty and the last argument joins ">=" and
   * "8.1" into Php('>=8.1'). For "extension pdo_mysql >= 7" the result is
   * PhpExtension('pdo_mysql', '>=7'); a plain "extension mysqli" is too short and returns null.
   */
  private fun getParameters(tag: PhpDocTag): String? {
    // requirement keyword -> (attribute name, number of leading values before the last argument)
    val properties = mapOf(
        "PHP" to ("Php" to 1),
        "extension" to ("PhpExtension" to 2),
        "function" to ("Function" to 1),
        "PHPUnit" to ("Phpunit" to 1),
        "OS" to ("OperatingSystem" to 1),
        "OSFAMILY" to ("OperatingSystemFamily" to 1),
        "setting" to ("Setting" to 2),
    )

    val tagValue = tag.tagValue
    // The value is split on single spaces, and each token has its surrounding quotes removed.
    val values = tagValue.split(" ").map { StringUtil.unquoteString(it) }
    if (values.isEmpty()) {
      return null
    }
    val property = values[0]
    if (property in properties.keys && values.size >= properties[property]!!.second + 1) {
      val firstArguments = values.drop(1).dropLast(values.size - properties[property]!!.second).joinToString()
      val lastArgument = values.drop(properties[property]!!.second).joinToString("")
      // A function requirement written as Class::method becomes a Method attribute; a plain
      // function name falls through to Function('...').
      if (property == "function") {
        val (className, methodName) = tag.getClassNameToMethodName()
        if (className.isNotEmpty() && methodName != className) {
          return "Method(${PhpLangUtil.toName(className)}::class, '${methodName}')"
        }
      }
      return "${properties[property]!!.first}" + if (firstArguments.isEmpty()) "('$lastArgument')" else "('$firstArguments', '$lastArgument')"
    }
    return null
  }

  /**
   * Without "::" both halves equal the whole text, so "Foo" gives Class(Foo::class). "Foo::bar"
   * and "::bar" both give Function('bar').
   */
  private fun getSimpleReferenceParameter(tag: PhpDocTag): String? {
    val (className, methodName) = tag.getClassNameToMethodName()
    if (className.isEmpty() && methodName.isEmpty()) {
      return null
    }

    return if (className == methodName) "Class(${className}::class)" else "Function('$methodName')"
  }

  private fun getReferenceParameter(tag: PhpDocTag): String? {
    val (className, methodName) = tag.getClassNameToMethodName()
    if (className.isEmpty() && methodName.isEmpty()) {
      return null
    }

    // Examples: "test" gives ('test'), "Foo::class" gives OnClass(Foo::class), and "Foo::test"
    // gives External(Foo::class, 'test'); createAttributeText then puts the attribute name in
    // front.
    val (place, parameters) = if (className == methodName)  "" to "('$methodName')" else if (methodName == "class") "OnClass" to "(${className}::class)" else "External" to "(${className}::class, '${methodName}')"
    // Reads the first non-whitespace element after the tag name, so "@depends clone testA" gives
    // DependsUsingDeepClone('testA').
    val nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(tag.firstChild, true)?.text

    return if (nextSibling == null) {
      "${place}${parameters}"
    } else if (nextSibling == "clone") {
        "${place}UsingDeepClone${parameters}"
      } else if (nextSibling == "shallowClone") {
        "${place}UsingShallowClone${parameters}"
      } else "${place}${parameters}"
  }

  /**
   * Uses the first PhpDocRef child, or else the tag's last child, and strips a leading "function"
   * and a trailing "()" before splitting on the separator.
   */
  private fun PhpDocTag.getClassNameToMethodName(): Pair<String, String> {
    var ref = PhpPsiUtil.getChildByCondition<PsiElement>(this) { it is PhpDocRef } ?: this.lastChild
    if (ref == null) {
      return "" to ""
    }

    return ref.text.removePrefix("function").removeSuffix("()").trim().let {
      it.substringBefore(SEPARATOR) to it.substringAfter(SEPARATOR)
    }
  }
}
