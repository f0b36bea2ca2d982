/*
 * Builds popup text for PHP named elements: a class name, FQN or plain name, then three spaces and
 * the namespace. Two shared instances differ only in whether method names are appended.
 */
package com.jetbrains.php.lang.findUsages

import com.intellij.ide.util.PsiElementRenderingInfo
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassMember
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import kotlin.jvm.JvmField

internal class PhpNamedElementRenderingInfo private constructor(
  private val showMethodNames: Boolean,
) : PsiElementRenderingInfo<PhpNamedElement> {
  companion object {
    @JvmField
    val SAME_NAMES: PhpNamedElementRenderingInfo = PhpNamedElementRenderingInfo(false)
    @JvmField
    val DIFFERENT_NAMES: PhpNamedElementRenderingInfo = PhpNamedElementRenderingInfo(true)
  }

  /**
   * Example: method bar in class Foo renders as "Foo.bar" with DIFFERENT_NAMES and as "Foo" with
   * SAME_NAMES. Fields and other members show only the class name, and a member without a class
   * shows its FQN.
   */
  override fun getPresentableText(element: PhpNamedElement): String {
    val sb = StringBuilder()
    if (element is PhpClassMember) {
      // locate containing class
      val aClass: PhpClass? = element.getContainingClass()
      if (aClass != null) {
        sb.append(aClass.name)
        if (showMethodNames) {
          if (element is Method) {
            sb.append(".").append(element.name)
          }
        }
      } else {
        sb.append(element.fqn)
      }
    } else {
      sb.append(element.name)
    }

    // One trailing backslash is stripped from the namespace name.
    return sb.append("   ").append(element.namespaceName.removeSuffix("\\")).toString()
  }
}
