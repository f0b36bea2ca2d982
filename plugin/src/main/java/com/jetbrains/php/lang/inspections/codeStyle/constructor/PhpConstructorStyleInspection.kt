/*
 * Flags a PHP class whose own constructor is not named in the new style and offers to rename it to
 * __construct. The quick fix starts from the reported name identifier, climbs to the method and
 * its class, and finds every reference to the method. Each method call site gets the new name, and
 * calls made through $this are also turned into a static call on the class. The declaration itself
 * is renamed last.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpConstructorStyleInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpClass(clazz: PhpClass) {
                // Calling the base visitor first keeps its default handling of the class.
                super.visitPhpClass(clazz)

                // Only a constructor declared in the class itself is checked; a class without one
                // is skipped.
                val ctor = clazz.getOwnConstructor() ?: return
                if (!PhpLangUtil.isNewStyleConstructor(ctor.getName())) {
                    // The problem is anchored on the name identifier, which the fix later uses to
                    // find the method; without an identifier nothing is reported.
                    ctor.getNameIdentifier()?.let {
                        holder.registerProblem(
                            it,
                            PhpBundle.message("inspection.constructor.style"),
                            object: PhpQuickFixBase() {
                                override fun getFamilyName(): String {
                                    return PhpBundle.message("quickfix.convert.to.new.style.constructor")
                                }

                                override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
                                    val nameElement = descriptor.psiElement
                                    val method =
                                        PhpPsiUtil.getParentByCondition(nameElement, Method.INSTANCEOF) as? Method
                                    // The class is needed as well as the method, because its name
                                    // replaces $this in rewritten calls.
                                    val containingClass = method?.getContainingClass()
                                    if (method == null || containingClass == null) {
                                        return
                                    }

                                    // All references are gathered into a list by findAll while the
                                    // declaration still has its old name; the declaration is
                                    // renamed only after the loop.
                                    for (ref in ReferencesSearch.search(method).findAll()) {
                                        val element = ref.element
                                        // Only method calls are rewritten; any other kind of
                                        // reference is left as it is.
                                        if (element !is MethodReference) {
                                            continue
                                        }

                                        val nameNode = element.getNameNode()
                                        val firstChild = element.getFirstChild()
                                        // The receiver and the token after it are taken before the
                                        // name is replaced, because the checks below inspect them.
                                        val sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true)

                                        // Each call keeps its receiver but gets __construct as its
                                        // name, using the identifier token parsed from the
                                        // throwaway function snippet.
                                        if (nameNode != null) {
                                            nameNode.psi.replace(PhpPsiElementFactory.createFromText(
                                                project,
                                                PhpTokenTypes.IDENTIFIER,
                                                "function __construct(){}"
                                            ))
                                            // $this->oldName() becomes ClassName::__construct()
                                            if (PhpPsiUtil.isOfType(firstChild, PhpElementTypes.VARIABLE)) {
                                                // Only a receiver written literally as $this and
                                                // followed by -> becomes a static call: $this->Foo()
                                                // in class Foo turns into Foo::__construct(). Any
                                                // other receiver keeps its form and only its name
                                                // changes.
                                                if (firstChild.getText() == "\$this"
                                                    && PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW)
                                                ) {
                                                    val scopeResolution =
                                                        PhpPsiElementFactory.createScopeResolution(project)
                                                    // The arrow is swapped for :: and the $this variable
                                                    // for a class reference, so both parts of the
                                                    // receiver change together.
                                                    sibling?.replace(scopeResolution)
                                                    firstChild.replace(
                                                        PhpPsiElementFactory.createClassReference(project, containingClass.getName())
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    // The declaration's own name is replaced the same way, turning
                                    // the old-named method into __construct.
                                    nameElement.replace(PhpPsiElementFactory.createFromText(
                                        project,
                                        PhpTokenTypes.IDENTIFIER,
                                        "function __construct(){}"
                                    ))
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
