/*
 * Reports PHP fields and promoted constructor parameters whose single getter and/or setter could
 * become property hooks, and registers an action that performs the conversion. The visitor runs a
 * chain of early returns: it skips readonly, constant, static and abstract fields, fields with
 * both hooks, ambiguous or parameterized accessors and setters of an incompatible type. It then
 * requires either trivial accessor bodies or a private field touched only by its accessors and
 * hooks. The action first turns abstract parent accessors into abstract hooks in one write action.
 * It then searches usages under a modal progress, adjusts field visibility, and in a second write
 * action builds hooks from the accessor bodies, rewrites call sites into field access and deletes
 * the accessors.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInsight.FileModificationService
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedIntention
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedSetIntention
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicIntention
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicSetIntention
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Problems are anchored on the field's name identifier; the language-level floor below keeps the
 * check off for projects below PHP 8.4, where property hooks do not exist.
 */
class PhpGetterAndSetterCanBeReplacedWithPropertyHooksInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpField(field: Field) {
        checkField(field)
      }

      /**
       * Promoted constructor parameters are both a Parameter and a Field, so they go through the
       * same check; ordinary parameters are ignored.
       */
      override fun visitPhpParameter(parameter: Parameter) {
        if (parameter !is Field) return
        checkField(parameter)
      }

      private fun checkField(field: Field) {
        if (field.isReadonly ||
            field.isConstant ||
            field.modifier.isStatic ||
            field.isAbstract
        ) {
          return
        }

        // With both hooks present there is no accessor left to turn into a hook.
        val getHookExists = getGetHook(field) != null
        val setHookExists = getSetHook(field) != null
        if (getHookExists && setHookExists) {
          return
        }

        val accessorsGenerator = PhpAccessorsGenerator(field)

        // Accessors are located for this field by PhpAccessorsGenerator; finding several
        // candidates of one kind makes the choice ambiguous, so such fields are skipped.
        val getters = accessorsGenerator.findGetters()
        val setters = accessorsGenerator.findSetters()

        if (getters.size > 1 || setters.size  > 1) {
          // too fancy
          return
        }

        val getter = getters.firstOrNull()
        val setter = setters.firstOrNull()

        if (getter == null && setter == null) {
          return
        }

        // an existing hook leaves no accessor to convert
        if ((getHookExists && setter == null) || (setHookExists && getter == null)) {
          return
        }

        // A get hook takes no arguments, so a getter that declares parameters cannot be mapped
        // onto one.
        if (getter != null && getter.parameters.isNotEmpty()) {
          return
        }

        // A setter with no parameter still passes here; setterParameter is then null and the type
        // and default checks below are skipped.
        if (setter != null && setter.parameters.size > 1) {
          return
        }

        val setterParameter = setter?.parameters?.firstOrNull()
        if (setterParameter?.defaultValue != null) {
          return
        }

        // setter with parameter of different type
        if (setterParameter != null &&
          !PhpAnnotatorVisitor.areParameterHookTypeAndFieldTypeCompatible(field.declaredType, setterParameter.declaredType, field.project)
        ) {
          return
        }

        // Every remaining check only accepts cases where at least one of getter and setter is
        // present, is unique and has a compatible signature.
        val fieldName = field.getName()
        // True when each present accessor is exactly `return $this->field;` or a single assignment
        // to `$this->field`; an absent accessor counts as default.
        val fieldHasDefaultGetterAndSetter = getterAndSetterHaveDefaultBodies(getter, setter, fieldName)
        // Used as an out value: it stays true only when no reference to the field lies inside the
        // getter or setter.
        val isPotentiallyVirtualProperty = Ref(true)
        // Otherwise a private field is accepted when the setter has no return, the field is used
        // only inside the accessors or property hooks, and it is not a would-be virtual property
        // with an initializer. Example: private `$x = 5`, read only inside an existing hook and
        // never in the accessors, keeps the flag true and is rejected because of the `5`.
        if (!(
            fieldHasDefaultGetterAndSetter ||
                (field.modifier.isPrivate &&
                    !setterHasReturnStatement(setter) &&
                    isReferencedOnlyFromGetterAndSetter(field, getter, setter, isPotentiallyVirtualProperty) &&
                    !(isPotentiallyVirtualProperty.get() && field.defaultValue != null)) // virtual properties can't have initializers
          )
        ) {
          return
        }

        val message: String
        val qfText: String
        // The last branch also covers a getter next to an existing get hook; earlier returns
        // guarantee that a setter then exists and no set hook does, so the setter wording is
        // correct.
        if (getter != null && !getHookExists && setter != null && !setHookExists) {
          message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", "Getter and setter", "get and set hooks")
          qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", "getter and setter", "get and set hooks")
        }
        else if (getter != null && !getHookExists) {
          message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", "Getter", "get hook")
          qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", "getter", "get hook")
        }
        else {
          message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", "Setter", "set hook")
          qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", "setter", "set hook")
        }

        // don't suggest changing stronger access to weaker
        // don't suggest change visibility on set for property with hook
        if (getter != null && setter == null && !setHookExists) {
          val getterAccess = getter.access
          val fieldAccess = field.modifier.access
          if (getterAccess.isWeakerThan(fieldAccess)) return
        }
        if(setter != null && getter == null && !getHookExists) {
          val setterAccess = setter.access
          // Asymmetric set visibility is used when declared; otherwise the field's general access
          // applies to writes.
          val fieldAccess = field.modifier.setAccess ?: field.modifier.access
          if (setterAccess.isWeakerThan(fieldAccess)) return
        }

        if (hasParentMethodUsages(getter, setter)) {
          // we can't change access level for `parent` usages
          return
        }

        // nothing to highlight without a name identifier
        val nameIdentifier = field.nameIdentifier ?: return

        // The action receives the field, not the accessors, and finds them again when invoked.
        holder.registerProblem(
          nameIdentifier, message, PhpReplaceGetterAndSetterWithGetAndSetHookQuickFix(field, qfText),
        )
      }
    }
  }

  /**
   * The getter's one statement must be a return whose argument is a field reference; for the
   * setter, the first AssignmentExpression child of its one statement must have a field reference
   * on its left, and the right side is not inspected.
   */
  private fun getterAndSetterHaveDefaultBodies(getter: Method?, setter: Method?, fieldName: String): Boolean {
    return methodHasDefaultBody(getter, fieldName) { (it as? PhpReturn)?.argument as? FieldReference } &&
      methodHasDefaultBody(setter, fieldName) { PhpPsiUtil.getChildOfClass(it, AssignmentExpression::class.java)?.variable as? FieldReference }
  }

  /**
   * Example: body `{ return $this->foo; }` with fieldName "foo" has one statement, a PhpReturn
   * whose argument is a FieldReference on Variable "this" named "foo", so the result is true;
   * `return $other->foo;` gives false.
   */
  private fun methodHasDefaultBody(method: Method?, fieldName: String, getFieldReference: (PsiElement) -> FieldReference?): Boolean {
    if (method == null) return true

    // A method without a body, such as an abstract one, has no GroupStatement and is never treated
    // as default.
    val groupStmt = PhpPsiUtil.getChildByCondition<GroupStatement>(method, GroupStatement.INSTANCEOF)
                    ?: return false

    // Empty bodies and bodies with extra statements are both rejected.
    if (groupStmt.statements.size != 1) {
      return false
    }

    val statementReference = groupStmt.statements.firstOrNull()?.let { getFieldReference(it) }
                             ?: return false

    val classRef = statementReference.classReference as? Variable ?: return false
    val name = statementReference.name ?: return false

    // Variable names are compared without the dollar sign, so "this" matches `$this`.
    return classRef.name == "this" && name == fieldName
  }

  /**
   * Walks the setter's control flow and stops at the first return instruction by returning false
   * from the processor; a missing setter counts as having no return.
   */
  private fun setterHasReturnStatement(setter: Method?): Boolean {
    if (setter == null) {
      return false
    }
    val hasReturn = Ref(false)
    PhpControlFlowUtil.processFlow(setter.getControlFlow(), object : PhpInstructionProcessor() {
      override fun processReturnInstruction(instruction: PhpReturnInstruction): Boolean {
        hasReturn.set(true)
        return false
      }
    })
    return hasReturn.get()
  }

  // if methods has `parent` usages (e.g. `parent::getX()`), it's not allowed to change access level
  private fun hasParentMethodUsages(getter: Method?, setter: Method?): Boolean {
    return hasParentMethodUsage(getter) || hasParentMethodUsage(setter)
  }

  /**
   * A missing method has no usages; otherwise references are searched in the method's own use
   * scope.
   */
  private fun hasParentMethodUsage(method: Method?): Boolean {
    if (method == null) return false

    val scope = method.useScope

    // a method with too many occurrences is treated as having `parent` usages
    if (scope is GlobalSearchScope) {
      val searchHelper = PsiSearchHelper.getInstance(method.getProject())
      val cost = searchHelper.isCheapEnoughToSearch(method.getName(), scope, null)
      if (cost == PsiSearchHelper.SearchCostResult.TOO_MANY_OCCURRENCES) {
        return true
      }
    }

    val searchParameters = ReferencesSearch.SearchParameters(method, scope, false)
    val query = ReferencesSearch.search(searchParameters)
    // anyMatch stops at the first reference that is a method call whose class reference is
    // `parent`.
    return query.anyMatch {
      val element = it.element
      (element is MethodReference && PhpLangUtil.isParentReference(element.classReference))
    }
  }

  /**
   * All references to the field inside its class are visited. A reference not inside any method of
   * that class, such as one in an initializer, counts as foreign. One inside another method,
   * unless it is a property hook, also counts as foreign. One inside the getter or setter clears
   * the virtual flag. A field with no containing class is accepted.
   */
  private fun isReferencedOnlyFromGetterAndSetter(field: Field, getter: Method?, setter: Method?, isPotentiallyFutureVirtualProperty: Ref<Boolean>): Boolean {
    val containingClass = field.getContainingClass() ?: return true
    // The search is limited to the containing class, so references from subclasses or other files
    // do not affect the result.
    val searchParameters = ReferencesSearch.SearchParameters(field, LocalSearchScope(containingClass), true)

    val referencedOnlyFromGetterAndSetter = Ref(true)
    ReferencesSearch.search(searchParameters).asIterable().forEach {
      val containingMethod = PhpPsiUtil.getParentByCondition(it.element, false, Method.INSTANCEOF, PhpClass.INSTANCEOF) as Method?
      if (containingMethod == null ||
        (containingMethod != getter &&
          containingMethod != setter &&
          containingMethod !is PhpPropertyHook
          )
      ) {
        referencedOnlyFromGetterAndSetter.set(false)
      } else if (containingMethod == getter || containingMethod == setter) {
        isPotentiallyFutureVirtualProperty.set(false)
      }
    }
    return referencedOnlyFromGetterAndSetter.get()
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? {
    return PhpLanguageLevel.PHP840
  }

  /**
   * Stores the message text that serves as both family name and display text; the field is the
   * start element passed back to invoke.
   */
  internal class PhpReplaceGetterAndSetterWithGetAndSetHookQuickFix(element: PsiElement, private val text: @NlsSafe String) :
    LocalQuickFixAndIntentionActionOnPsiElement(element) {
    override fun invoke(project: Project, psiFile: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
      // Accessors are looked up again from the field at invocation, taking the first getter and
      // the first setter, since the check already rejected ambiguous cases.
      if (startElement !is Field) return
      if (!FileModificationService.getInstance().prepareFileForWrite(psiFile)) return

      val accessorsGenerator = PhpAccessorsGenerator(startElement)

      val getters = accessorsGenerator.findGetters()
      val setters = accessorsGenerator.findSetters()

      val getter = getters.firstOrNull()
      val setter = setters.firstOrNull()

      // Collected before the write action below, so hook types that it adds to parent fields are
      // not part of this set.
      val abstractHookTypes = abstractPropertyHooksFromParent(startElement)
      WriteAction.run<Throwable> {
        if (getter != null) {
          replaceParentAbstractMethodsWithAbstractHook(startElement, getter, PhpPropertyHook.PhpPropertyHookType.GET)
        }
        if (setter != null) {
          replaceParentAbstractMethodsWithAbstractHook(startElement, setter, PhpPropertyHook.PhpPropertyHookType.SET)
        }
      }

      // Runs outside a write action because it searches usages under a modal progress and then
      // opens its own write action.
      addPropertyHooks(startElement, getter, setter, abstractHookTypes)
    }

    /**
     * Returning false lets invoke run the modal usage searches before any write action is taken.
     */
    override fun startInWriteAction(): Boolean {
      return false
    }

    override fun getFamilyName(): @IntentionFamilyName String {
      return text
    }

    override fun getText(): String {
      return text
    }

    /**
     * Each call such as `$a->getFoo()` is replaced by a field reference built from the receiver
     * text with surrounding '$' characters trimmed and the field name. References that are not
     * method calls, or that have no receiver, are left alone.
     */
    private fun replaceGetterUsagesWithFieldRead(fieldName: String, getter: Method?, usages: List<PsiReference>) {
      if (getter == null) return
      usages.forEach {
        val element = it.element
        if (element !is MethodReference) return@forEach
        val classRef = element.classReference ?: return@forEach

        val newReference = PhpPsiElementFactory.createFieldReference(getter.project, classRef.text.trim('$'), fieldName, true)
        // A receiver like `$this->a` produces a nested reference, so the outermost node is used to
        // cover the whole chain.
        val newReferenceCompound = resolveOutermostFieldReference(newReference)

        it.element.replace(newReferenceCompound)
      }
    }

    /**
     * Each setter call becomes an assignment whose right side is the text of the first argument.
     * For example, `$a->setFoo($b + 1)` becomes an assignment of `$b + 1` to the field on `$a`;
     * calls without an argument are skipped.
     */
    private fun replaceSetterUsagesWithFieldWrite(fieldName: String, setter: Method?, usages: List<PsiReference>) {
      if (setter == null) return
      usages.forEach {
        val element = it.element
        if (element !is MethodReference) return@forEach
        val classRef = element.classReference ?: return@forEach

        val parameterList = PhpPsiUtil.getChildOfClass(it.element, ParameterList::class.java) ?: return@forEach

        val parameter = parameterList.getParameter(0) ?: return@forEach

        val newReference = PhpPsiElementFactory.createFieldReference(setter.project, classRef.text.trim('$'), fieldName, true)
        val newReferenceCompound = resolveOutermostFieldReference(newReference)

        // replace with complex assignment
        val assignmentText = newReferenceCompound.text + " = " + parameter.text
        // The assignment is parsed from text, so the argument keeps its exact source form.
        val assignmentExpr: AssignmentExpression = PhpPsiElementFactory.createPhpPsiFromText(
          setter.project,
          AssignmentExpression::class.java,
          assignmentText
        )

        it.element.replace(assignmentExpr)
      }
    }

    /**
     * Follows parents while they are field references; the last one spans the whole chain.
     */
    private fun resolveOutermostFieldReference(ref: FieldReference): FieldReference {
      return generateSequence(ref) { it.parent as? FieldReference }.last()
    }

    /**
     * The callback returns true so every super field is visited, and the abstract hook types of
     * all of them are merged into one set.
     */
    private fun abstractPropertyHooksFromParent(field: Field): Set<PhpPropertyHook.PhpPropertyHookType> {
      val abstractHookTypes = mutableSetOf<PhpPropertyHook.PhpPropertyHookType>()
      PhpClassHierarchyUtils.processSuperFields(field) { superField, _, _ ->
        val propertyHooksList = superField.getPropertyHooksList()
        val abstractHooks = propertyHooksList.filter { it.isAbstract }
        abstractHookTypes.addAll(abstractHooks.map { it.hookType })
        true
      }
      return abstractHookTypes
    }

    /**
     * For each abstract super method of the accessor, it adds a bodiless abstract hook to a
     * same-named field of that base class if one exists, or else replaces the method with a new
     * public hooked field declaration.
     */
    private fun replaceParentAbstractMethodsWithAbstractHook(
      field: Field,
      method: Method,
      hookType: PhpPropertyHook.PhpPropertyHookType,
    ) {
      PhpClassHierarchyUtils.processSuperMethods(method) { superMethod, _, baseClass ->
        if (!superMethod.isAbstract) return@processSuperMethods true
        val superDocComment = superMethod.docComment
        val superField = baseClass.findOwnFieldByName(field.name, false)
        if (superField != null) {
          val container = FieldImpl.getPropertyHooksContainer(superField)
          if (container != null) {
            // container exists
            val hooks = superField.getPropertyHooksList()
            val hookTypes = hooks.map { it.hookType }
            // If the parent field already has this hook type, nothing is added and the parent
            // method is kept.
            if (hookTypes.contains(hookType)) {
              return@processSuperMethods true
            }
            // The hook text is the keyword plus ";" (for example "get;"), a hook without a body,
            // inserted right after the container's first child.
            val hook = PhpPsiElementFactory.createPropertyHook(field.project, field.name, hookType.keyWord + ";")
            container.addAfter(hook, container.firstChild)
          }
          else {
            // container does not exist
            val hookContainer = PhpPsiElementFactory.createPropertyHooks(field.project, hookType.keyWord + ";")
            // A property with a hook block does not end in a semicolon, so the one following the
            // parent field is removed after the new block is appended.
            superField.addAfter(hookContainer, superField.lastChild)
            // remove the semicolon
            val semicolon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(superField, true)
            if (semicolon != null && PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON)) {
              semicolon.delete()
            }
          }
          superDocComment?.delete()
          superMethod.delete()
          return@processSuperMethods true
        }

        // Interface members get IMPLEMENTED rather than ABSTRACT abstractness.
        val abstractness =
          if (baseClass.isInterface) PhpModifier.Abstractness.IMPLEMENTED
          else PhpModifier.Abstractness.ABSTRACT
        // The new declaration is public and copies the field's set access and state.
        val modifier = PhpModifier.instance(
          PhpModifier.Access.PUBLIC,
          field.modifier.setAccess,
          abstractness,
          field.modifier.state
        )
        // Built without a default value, using the field's declared type as text.
        val fieldList = PhpPsiElementFactory.createClassField(field.project, modifier, field.name, null, field.declaredType.toString())
        val hooksContainer = PhpPsiElementFactory.createPropertyHooks(field.project, hookType.keyWord + ";")
        // The generated declaration ends in a semicolon, which has to go before the hook block is
        // appended.
        val lastChild = fieldList.lastChild
        if (lastChild != null && PhpPsiUtil.isOfType(fieldList.lastChild, PhpTokenTypes.opSEMICOLON)) {
          lastChild.delete()
        }
        fieldList.addAfter(hooksContainer, fieldList.lastChild)
        superDocComment?.delete()
        superMethod.replace(fieldList)
        return@processSuperMethods true
      }
    }

    /**
     * Searches all usages of both accessors across the project under a modal progress, with a null
     * result treated as empty, and widens the field's visibility. Then, in one write action, it
     * creates the missing hooks, rewrites call sites and removes the accessors.
     */
    private fun addPropertyHooks(field: Field, getter: Method?, setter: Method?, abstractHookTypes: Set<PhpPropertyHook.PhpPropertyHookType>) {
      val getterUsages = if (getter != null) {
        runWithModalProgressBlocking(getter.project, PhpBundle.message("php.property.hooks.search.setter.getter.usages")) {
            ReferencesSearch.search(
            ReferencesSearch.SearchParameters(getter, GlobalSearchScope.allScope(field.project), true)
          ).asIterable().toList()
        } ?: emptyList()
      }
      else {
        emptyList()
      }
      val setterUsages = if (setter != null) {
        runWithModalProgressBlocking(setter.project, PhpBundle.message("php.property.hooks.search.setter.getter.usages")) {
            ReferencesSearch.search(
            ReferencesSearch.SearchParameters(setter, GlobalSearchScope.allScope(field.project), true)
          ).asIterable().toList()
        } ?: emptyList()
      }
      else {
        emptyList()
      }

      // Runs before the write action, using the call sites found above, because they become direct
      // field access and may need wider field visibility.
      changeFieldVisibility(field, getter, setter, getterUsages, setterUsages)

      WriteAction.run<Throwable> {
        // These are read before any change in this write action, so they reflect the field's state
        // after visibility adjustment.
        val hooksContainer = FieldImpl.getPropertyHooksContainer(field)

        val existingGetHook = getGetHook(field)
        val existingSetHook = getSetHook(field)

        // With no hooks yet, both hooks are built together. Abstract parent hooks that have no
        // accessor body still get a default hook of that type.
        if (existingGetHook == null && existingSetHook == null) {
          // initial creation
          var getHook = createHookFromMethod(getter, field, "get")

          if (getHook == null && abstractHookTypes.contains(PhpPropertyHook.PhpPropertyHookType.GET)) {
            getHook = PhpPsiElementFactory.createPropertyHook(field.project, PhpPropertyHook.PhpPropertyHookType.GET, field.name)
          }

          var setHook = createHookFromMethod(setter, field, "set")

          if (setHook == null && abstractHookTypes.contains(PhpPropertyHook.PhpPropertyHookType.SET)) {
            setHook = PhpPsiElementFactory.createPropertyHook(field.project, PhpPropertyHook.PhpPropertyHookType.SET, field.name)
          }

          // When there is nothing to add, the write action ends early and the trailing semicolon
          // is left in place.
          if (getHook == null && setHook == null) {
            return@run
          }

          // Example: a getter with body `{ return $this->x; }` and no setter yields the text "get{
          // return $this->x; } " for the container.
          val hooks = PhpPsiElementFactory.createPropertyHooks(field.project, (getHook?.text ?: "") + " " + (setHook?.text ?: ""))

          if (hooksContainer != null) {
            hooksContainer.replace(hooks)
          }
          else {
            field.addAfter(hooks, field.lastChild)
          }

          // During intention preview, call sites are not rewritten.
          if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
            replaceGetterUsagesWithFieldRead(field.getName(), getter, getterUsages)
            replaceSetterUsagesWithFieldWrite(field.getName(), setter, setterUsages)
          }

          // Accessors and their doc comments are removed only after their bodies were copied into
          // hooks and usages were rewritten.
          getter?.docComment?.delete()
          getter?.delete()
          setter?.docComment?.delete()
          setter?.delete()
        }
        else if (existingGetHook == null) {
          val getHook = createHookFromMethod(getter, field, "get")
          if (getHook != null) {
            // Reaching this branch means a set hook already exists, so the container is expected
            // to be present, and the new get hook goes before that set hook.
            hooksContainer!!.addBefore(getHook, existingSetHook)

            replaceGetterUsagesWithFieldRead(field.getName(), getter, getterUsages)

            getter?.docComment?.delete()
            getter?.delete()
          }
        }
        else if (existingSetHook == null) {
          val setHook = createHookFromMethod(setter, field, "set")
          if (setHook != null) {
            // The new set hook is placed after the existing get hook, keeping get before set.
            hooksContainer!!.addAfter(setHook, existingGetHook)

            replaceSetterUsagesWithFieldWrite(field.getName(), setter, setterUsages)

            setter?.docComment?.delete()
            setter?.delete()
          }
        }

        // Runs in every branch that reaches here and removes the next semicolon sibling, since a
        // hooked property ends with its hook block.
        val semicolon = PhpPsiUtil.getNextSiblingByCondition(field) { PhpPsiUtil.isOfType(it, PhpTokenTypes.opSEMICOLON) }
        semicolon?.delete()
      }
    }

    /**
     * Computes the narrowest access the converted call sites need for reading and for writing, and
     * applies them through the visibility intentions.
     */
    private fun changeFieldVisibility(field: Field, getter: Method?, setter: Method?, getterUsages: List<PsiReference>, setterUsages: List<PsiReference>) {
      val fieldSetAccess = field.modifier.setAccess ?: field.modifier.access
      val newSetVisibility = getMinimumVisibility(setter, setterUsages, fieldSetAccess)

      val fieldAccess = field.modifier.access

      var newVisibility = getMinimumVisibility(getter, getterUsages, fieldAccess)

      // Read access must not be weaker than write access, so the general visibility is raised to
      // the set visibility when needed.
      if (newSetVisibility.isWeakerThan(newVisibility)) newVisibility = newSetVisibility

      // Set visibility changes only when the field already declares one. A PRIVATE target takes
      // the else branch, which returns from the whole method and so also leaves general access
      // unchanged.
      if (field.modifier.setAccess != null && field.modifier.setAccess != newSetVisibility) {
        when (newSetVisibility) {
          PhpModifier.Access.PUBLIC -> {
            // Promoted constructor parameters need the overload that takes the project.
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakePublicSetIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakePublicSetIntention().changeAccess(field)
            }
          }

          PhpModifier.Access.PROTECTED -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakeProtectedSetIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakeProtectedSetIntention().changeAccess(field)
            }
          }

          else -> return
        }
      }

      // A PRIVATE target reaches the else branch and changes nothing.
      if (field.modifier.access != newVisibility) {
        when (newVisibility) {
          PhpModifier.Access.PUBLIC -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakePublicIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakePublicIntention().changeAccess(field)
            }
          }
          PhpModifier.Access.PROTECTED -> {
            if (field is PhpPromotedFieldParameterImpl) {
              PhpMakeProtectedIntention().changeAccess(field.project, field)
            }
            else {
              PhpMakeProtectedIntention().changeAccess(field)
            }
          }
          else -> return
        }
      }
    }

    /**
     * A public field needs nothing more. A usage from the method's own class keeps the field's
     * visibility, and one from a class listing that class among its supers needs PROTECTED.
     * Anything else needs the accessor's own visibility; for example, a public getter called from
     * an unrelated class gives PUBLIC.
     */
    private fun getMinimumVisibilityBasedOnUsage(
      usage: PsiReference,
      methodVisibility: PhpModifier.Access,
      fieldVisibility: PhpModifier.Access,
      containingClass: PhpClass
    ): PhpModifier.Access {
      if (fieldVisibility == PhpModifier.Access.PUBLIC) {
        return fieldVisibility
      }
      // Climbs to the nearest enclosing class and stops at the file, so code outside any class
      // gives null and falls to the accessor's visibility.
      val parentUsageClass: PhpClass? = PhpPsiUtil.getParentByCondition(usage.element, false, PhpClass.INSTANCEOF, PhpFile.INSTANCEOF) as PhpClass?
      return if (parentUsageClass == containingClass) fieldVisibility
      else if (parentUsageClass?.supers?.contains(containingClass) == true) PhpModifier.Access.PROTECTED
      else methodVisibility
    }

    /**
     * Starts from the field's visibility and keeps the weakest result over all usages; with no
     * method or no usages the field's visibility is returned unchanged.
     */
    fun getMinimumVisibility(method: Method?, usages: List<PsiReference>, fieldVisibility: PhpModifier.Access): PhpModifier.Access {
      if (method != null) {
        var newVisibility: PhpModifier.Access = fieldVisibility
        usages.forEach {
          // The accessor is assumed to belong to a class here.
          val getterVisibility = getMinimumVisibilityBasedOnUsage(it, method.access, fieldVisibility, method.containingClass!!)
          if (getterVisibility.isWeakerThan(newVisibility)) {
            newVisibility = getterVisibility
          }
        }
        return newVisibility
      }
      return fieldVisibility
    }

    /**
     * Renames the set hook's first parameter to `$value`. If its type equals the field's type, the
     * parameter list and its parentheses are dropped so that the implicit `$value` is used.
     * Example: `set(int $v) { $this->x = $v; }` on an int field becomes `set { $this->x = $value;
     * }`.
     */
    private fun replaceParameterInSetHook(setHook: PhpPropertyHook?, field: Field) {
      if (setHook == null) return

      val refactorParameter = setHook.parameters.firstOrNull() ?: return

      // References are collected into a list before any replacement changes the hook.
      val usages = mutableListOf<PsiElement>()
      val searchParameters = ReferencesSearch.SearchParameters(refactorParameter, LocalSearchScope(setHook), true)
      ReferencesSearch.search(searchParameters).asIterable().forEach {
        usages.add(it.element)
      }

      // Only Variable references are rewritten to `$value`.
      usages.forEach {
        if (it is Variable) {
          val newVal = PhpPsiElementFactory.createVariable(setHook.project, "value", true)
          it.replace(newVal)
        }
      }
      if (refactorParameter.declaredType == field.declaredType && setHook.parameterList != null) {
        // remove parameter list if its only parameter has the field's type
        val phpTypedElement = setHook.parameterList!!
        PhpPsiUtil.getPrevSiblingByCondition(phpTypedElement) { PhpPsiUtil.isOfType(it, PhpTokenTypes.chLPAREN) }?.delete()
        PhpPsiUtil.getNextSiblingByCondition(setHook.parameterList) { PhpPsiUtil.isOfType(it, PhpTokenTypes.chRPAREN) }?.delete()
        setHook.parameterList!!.delete()
      }
      else {
        // modify parameter name only, keeping type
        val newParamText = refactorParameter.text.replace("\$" + refactorParameter.getName(), "\$value")
        val newParam = PhpPsiElementFactory.createComplexParameter(field.project, newParamText)
        refactorParameter.replace(newParam)
      }
    }

    /**
     * Builds the hook text as keyword, optional parenthesized first parameter and the method's
     * body copied verbatim. For example, `setX(int $v) {...}` gives "set(int $v){...}", which is
     * then normalized by replaceParameterInSetHook. A method without a body yields null.
     */
    private fun createHookFromMethod(method: Method?, field: Field, hookKw: String): PhpPropertyHook? {
      if (method == null) return null

      val groupStatement = PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF) as GroupStatement?
      if (groupStatement == null) return null

      val genericPlaceholder = method.parameters.firstOrNull()
      val parameterText = if (genericPlaceholder != null) "(" + genericPlaceholder.text + ")" else ""

      val hook = PhpPsiElementFactory.createPropertyHook(field.project, field.name, hookKw + parameterText + groupStatement.getText())
      if (hook.hookType == PhpPropertyHook.PhpPropertyHookType.SET) {
        replaceParameterInSetHook(hook, field)
      }
      return hook
    }
  }
}
