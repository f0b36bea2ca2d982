package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase
import org.jetbrains.annotations.Nls
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.lang.psi.elements.PhpAttribute

/**
 * ```php
 * class Foo {
 *     private string $name;
 *     public string $nameVirtual {
 *         get => $this->name;
 *         // no setter
 *     }
 *
 *     public function __construct(string $nameVirtual) {
 *         $this->name = $nameVirtual;
 *     }
 * }
 * ```
 *
 * can be replaced with a promoted constructor property with a private set visibility modifier.
 */
class PhpPropertyWithoutSetHookInspection : PhpInspection() {

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? = PhpLanguageLevel.PHP840

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpMethod(method: Method) {
        if (method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) return

        val parameters = method.parameters
        for (parameter in parameters) {
          checkConstructorParameter(method, parameter)
        }
      }

      /**
       * Checks that:
       *
       * ```php
       * class Foo {
       *     private string $name;
       *     public string $nameVirtual {
       *         get => $this->name;
       *         // no setter
       *     }
       *
       *     public function __construct(string $nameVirtual) {
       *         $this->name = $nameVirtual;
       *     }
       * }
       * ```
       */
      private fun checkConstructorParameter(constructor: Method, parameter: Parameter) {
        val parameterDeclaredType = parameter.declaredType
        // An untyped parameter is skipped because the field and property types are compared with
        // its declared type.
        if (parameterDeclaredType.isEmpty) return
        val clazz = constructor.containingClass ?: return
        if (!parameter.isPromotedField) {
          val assignment = findAssignment(constructor, parameter) ?: return
          val assignedVariable = assignment.variable?.name ?: return
          val assignedField = findAssignedField(clazz, parameter, assignedVariable) ?: return
          val exposingProperty = findVirtualPropertyExposingFieldWithGetHook(clazz, assignedField) ?: return
          // The promoted parameter takes the parameter's name, so the exposing property must have
          // that same name for public reads to keep working.
          if (!PhpLangUtil.equalsFieldNames(parameter.name, exposingProperty.name)) return
          val message = PhpBundle.message("inspection.php.property.can.be.promoted.with.private.set.modifier")
          val quickfix = PhpPromotePropertyWithPrivateSetQuickFix(
            parameter.createSmartPointer(),
            assignment.createSmartPointer(),
            assignedField.createSmartPointer(),
            exposingProperty.createSmartPointer())
          registerProblems(message, quickfix, exposingProperty, assignedField)
        }
        else {
          // A public or protected promoted field is already readable from outside, so only private
          // ones gain from being exposed through `private set`.
          if (!parameter.promotedFieldAccess.isPrivate) return
          val exposingProperty = findVirtualPropertyExposingFieldWithGetHook(clazz, parameter as Field) ?: return
          val message = PhpBundle.message("inspection.php.property.can.be.replaced.with.private.set.modifier")
          val quickfix = PhpReplacePropertyWithPrivateSetQuickFix(
            parameter.createSmartPointer(),
            exposingProperty.createSmartPointer())
          registerProblems(message, quickfix, exposingProperty)
        }
      }

      private fun findAssignment(constructor: Method, parameter: Parameter): AssignmentExpression? {
        val assignments: MutableList<AssignmentExpression> = ArrayList()
        val parameterNonReadAccessBeforeAssignment: Ref<Boolean> = Ref(false)
        PhpControlFlowUtil.processFlow(constructor.getControlFlow(), object : PhpInstructionProcessor() {
          override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
            if (instruction.getVariableName().toString() != parameter.name) return true
            // Plain reads of the parameter are skipped; any write or other access before the first
            // `$this->...` assignment is found stops the walk and sets the flag, which rejects the
            // parameter. Once an assignment has been recorded, later accesses are ignored.
            if ((!instruction.getAccess().isWrite && instruction.getAccess().isRead) || assignments.isNotEmpty()) {
              return true
            }
            parameterNonReadAccessBeforeAssignment.set(true)
            return false
          }

          override fun processAccessFieldByVariableInstruction(instruction: PhpAccessFieldByVariableInstruction): Boolean {
            // Only writes through `$this` count; an assignment to a field of another object with
            // the same name must not be taken for initialising our own field.
            if (instruction.getAccess().isWrite && PhpLangUtil.isThisReference(instruction.getVariableName())) {
              val assignmentExpression: AssignmentExpression =
                PhpPsiUtil.getParentOfClass(instruction.anchor, AssignmentExpression::class.java) ?: return true
              // Only a bare variable on the right-hand side qualifies; `$this->name = trim($name)`
              // transforms the value and cannot become a promoted parameter.
              val assignedVariable = assignmentExpression.getValue() as? Variable ?: return true
              if (PhpLangUtil.equalsFieldNames(assignedVariable.name, parameter.name)) {
                assignments.add(assignmentExpression)
                return true
              }
            }
            return true
          }
        }
        )

        // A parameter that was written or otherwise touched before its assignment may no longer
        // hold the value passed in, so promoting it could change behaviour.
        if (parameterNonReadAccessBeforeAssignment.get()) return null
        // Two assignments from the same parameter (to one field or to several) cannot be folded
        // into a single promoted property, so the case is skipped rather than guessing which one
        // to keep.
        if (assignments.size > 1) return null
        return if (assignments.isEmpty()) null else assignments.first()
      }

      /**
       * Find the private field that is assigned to in the constructor.
       */
      private fun findAssignedField(clazz: PhpClass, parameter: Parameter, assignedFieldName: CharSequence): Field? {
        val assignedField: Field = clazz.findOwnFieldByName(assignedFieldName, false) ?: return null
        // Readonly, static, virtual or non-private fields are left alone, because turning them
        // into a promoted `private set` property would change how code outside the constructor may
        // read or write them.
        if (assignedField !is FieldImpl ||
            assignedField.isReadonly ||
            assignedField.modifier.isStatic ||
            !assignedField.modifier.isPrivate ||
            assignedField.isVirtualProperty) {
          return null
        }
        // Types must match exactly; a wider field type would be narrowed to the parameter's type
        // after promotion.
        if (assignedField.declaredType != parameter.declaredType) return null
        // Requires that the field is always assigned on every path, so the promoted property stays
        // initialised just as the field was.
        if (!PhpTypeAnalyserVisitor.fieldAssignmentAlwaysReachable(assignedField)) return null
        return assignedField
      }

      private fun findVirtualPropertyExposingFieldWithGetHook(clazz: PhpClass, exposedField: Field): Field? {
        // A matching property is public or protected, not static or readonly, virtual, of the same
        // declared type, and has a get hook but no set hook. With a set hook, external writes
        // would be lost by the replacement.
        return clazz.ownFields.asSequence()
          .filter { it is FieldImpl }
          .filter { it.declaredType == exposedField.declaredType }
          .filterNot { it.modifier.isStatic || it.modifier.isPrivate || it.isReadonly }
          .filter { it.isVirtualProperty }
          .filter {
            val getHook: PhpPropertyHook? = it.getGetHook()
            if (getHook == null) return@filter false
            val setHook: PhpPropertyHook? = it.getSetHook()
            if (setHook != null) return@filter false
            return@filter true
          }
          .firstOrNull {
            // The non-null assertion holds because the filter above keeps only properties with a
            // get hook.
            getHookReturnsField(it.getGetHook()!!, exposedField)
          }
      }

      private fun getHookReturnsField(hook: PhpPropertyHook, field: Field): Boolean {
        val fieldReference: FieldReference
        // "get => $this->name"
        if (hook.isShort) {
          fieldReference = PhpPsiUtil.getChildByCondition(hook, FieldReference.INSTANCEOF) as? FieldReference ?: return false
        }
        // "get { return $this->name; }"
        else {
          val body = PhpPsiUtil.getChildByCondition(hook, GroupStatement.INSTANCEOF) as? GroupStatement ?: return false
          // A block body qualifies only if its single statement is the return; any extra logic in
          // the hook would be dropped by the replacement.
          val returnStatement = body.onlyStatement as? PhpReturn ?: return false
          fieldReference = returnStatement.argument as? FieldReference ?: return false
        }
        val classRef = fieldReference.classReference as? Variable ?: return false
        // Rejects `$other->name`, which has the same shape but reads another object.
        if (classRef.name != "this") return false
        return PhpLangUtil.equalsFieldNames(fieldReference.name, field.name)
      }

      private fun registerProblems(
        message: @Nls String,
        quickfix: PsiUpdateModCommandQuickFix,
        exposingProperty: Field,
        assignedField: Field? = null
      ) {
        holder.problem(exposingProperty, message)
          .fix(quickfix)
          .register()
        // In the non-promoted case the private field is flagged too, so the problem shows on both
        // declarations that the fix removes.
        if (assignedField != null) {
          holder.problem(assignedField, message)
            .fix(quickfix)
            .register()
        }
      }
    }
  }

  private class PhpPromotePropertyWithPrivateSetQuickFix(
    private val parameterPointer: SmartPsiElementPointer<Parameter>,
    private val assignmentPointer: SmartPsiElementPointer<AssignmentExpression>,
    private val privateFieldPointer: SmartPsiElementPointer<Field>,
    private val exposingPropertyPointer: SmartPsiElementPointer<Field>
  ) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName() = PhpBundle.message("quick.fix.promote.property.with.private.set.visibility.modifier")

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val parameter = updater.getWritable(parameterPointer.element) ?: return
      val assignment = updater.getWritable(assignmentPointer.element) ?: return
      val privateField = updater.getWritable(privateFieldPointer.element) ?: return
      val exposingProperty = updater.getWritable(exposingPropertyPointer.element) ?: return

      // transfer PHP Attributes from private field and exposing property to parameter
      val attributesToAdd = (privateField.attributes + exposingProperty.attributes)
        .distinctBy { it.name }
      addNotPresentAttributes(project, parameter, attributesToAdd)

      // Modifiers are placed before the type declaration, so they end up as `protected
      // private(set) string $x`. The non-null assertion assumes a type exists, which the check on
      // the parameter's declared type ensures.
      insertVisibilityModifiers(project, parameter, exposingProperty)

      // remove assignment to private field and exposing property
      assignment.getParent().delete()
      PhpMoveClassMemberBase.removeFieldWithPhpDoc(exposingProperty)

      // replace the field by the parameter name
      replaceFieldUsages(project, privateField, parameter.name)
      PhpMoveClassMemberBase.removeFieldWithPhpDoc(privateField)

      // move caret to the constructor parameter
      updater.moveCaretTo(parameter)
    }

    /**
     * Public is the default and needs no modifier; only protected is carried over explicitly.
     */
    private fun insertVisibilityModifiers(project: Project, parameter: Parameter, exposingProperty: Field) {
      // add new visibility modifier of exposing property
      if (exposingProperty.modifier.isProtected) {
        val modifier = PhpPsiElementFactory.createModifierList(project, exposingProperty.modifier)
        parameter.addBefore(modifier, parameter.typeDeclaration!!)
      }

      // add the private set visibility modifier
      val modifierList = PhpPsiElementFactory.createModifierList(parameter.project, PhpModifier.Access.PRIVATE)
      parameter.addBefore(modifierList, parameter.typeDeclaration!!)
    }
  }

  private class PhpReplacePropertyWithPrivateSetQuickFix(
    private val parameterPointer: SmartPsiElementPointer<Parameter>,
    private val exposingPropertyPointer: SmartPsiElementPointer<Field>,
  ) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName() = PhpBundle.message("quick.fix.replace.property.with.private.set.visibility.modifier")

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val parameter = updater.getWritable(parameterPointer.element) ?: return
      val exposingProperty = updater.getWritable(exposingPropertyPointer.element) ?: return

      // transfer PHP Attributes from exposing property to parameter
      val attributesToAdd = exposingProperty.attributes
      addNotPresentAttributes(project, parameter, attributesToAdd)

      changeVisibilityModifiers(project, parameter, exposingProperty)
      // Usages of the promoted parameter are renamed to the property's name before the parameter
      // itself is renamed, while its references still resolve to the old declaration.
      replaceFieldUsages(project, parameter as Field, exposingProperty.name)
      parameter.name = exposingProperty.name
      PhpMoveClassMemberBase.removeFieldWithPhpDoc(exposingProperty)

      // move caret to the constructor parameter
      updater.moveCaretTo(parameter)
    }

    private fun changeVisibilityModifiers(project: Project, parameter: Parameter, exposingProperty: Field) {
      // The private keyword must exist, because the inspection only offers this fix for private
      // promoted fields.
      val visibilityModifier = PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(parameter.nameIdentifier!!) {
        PhpPsiUtil.isOfType(it, PhpTokenTypes.kwPRIVATE)
      }!!

      // set new protected visibility modifier
      if (exposingProperty.modifier.isProtected) {
        val modifier = PhpPsiElementFactory.createModifierList(project, exposingProperty.modifier)
        parameter.addBefore(modifier, visibilityModifier)
      }

      // set the private set visibility modifier
      val modifierList = PhpPsiElementFactory.createModifierList(parameter.project, PhpModifier.Access.PRIVATE)
      parameter.addBefore(modifierList, visibilityModifier)
      // The new modifiers are inserted before the old `private` keyword, which is then removed, so
      // the order of the modifiers is kept.
      visibilityModifier.delete()
    }
  }
}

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
