package com.jetbrains.php.lang.inspections

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpAttribute

/**
 * Copies each given attribute onto the parameter unless an equivalent one is already there, so
 * running this twice adds no duplicates.
 */
internal fun addNotPresentAttributes(
    project: Project,
    parameter: Parameter,
    attributes: Collection<PhpAttribute>,
) {
    val parameterAttributes = parameter.attributes
    for (attributeToAdd in attributes) {
        if (!parameterAttributes.any { PhpPsiUtil.areElementsEquivalent(attributeToAdd, it) }) {
            // Each new attribute list goes before the current first child, so attributes added
            // later end up in front of earlier ones.
            parameter.addBefore(
              PhpPsiElementFactory.createAttributesList(project, attributeToAdd.text),
              parameter.firstChild
            )
        }
    }
}

internal fun replaceFieldUsages(project: Project, field: Field, parameterName: String) {
    val clazz = field.containingClass ?: return
    // Usages are collected in full before any replacement, so the edits never disturb the search
    // still running over the same class.
    val usages = mutableListOf<PsiElement>()
    val searchParameters = ReferencesSearch.SearchParameters(field, LocalSearchScope(clazz), true)

    for (ref in ReferencesSearch.search(searchParameters).findAll()) {
        usages.add(ref.element)
    }

    usages.forEach { usage ->
        if (usage is FieldReference) {
            val classReference = usage.classReference ?: return@forEach
            // Strips '$' from the class reference text so a variable like $this can be passed as
            // plain text to the field reference factory.
            val newFieldRefText = classReference.text.trim('$')
            val newFieldRef =
              PhpPsiElementFactory.createFieldReference(project, newFieldRefText, parameterName, true)
            usage.replace(newFieldRef)
        }
    }
}
