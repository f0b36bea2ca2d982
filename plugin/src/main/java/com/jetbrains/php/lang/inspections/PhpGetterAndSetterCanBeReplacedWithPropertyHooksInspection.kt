package com.jetbrains.php.lang.inspections

import com.intellij.codeInsight.FileModificationService
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.codeInspection.ProblemsHolder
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
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.ThrowableRunnable
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.PhpClassHierarchyUtils.ClassFieldProcessor
import com.jetbrains.php.PhpClassHierarchyUtils.ClassMethodProcessor
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction
import com.jetbrains.php.config.PhpLanguageLevel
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
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook.PhpPropertyHookType
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import org.jetbrains.annotations.NonNls

/**
 * Reports a non-static, non-readonly, non-abstract property whose single getter and/or single
 * setter can be turned into get and set property hooks, and offers a fix that rewrites the
 * accessors and their call sites.
 */
class PhpGetterAndSetterCanBeReplacedWithPropertyHooksInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {

      override fun visitPhpField(field: Field) {
        checkField(field)
      }

      override fun visitPhpParameter(parameter: Parameter) {
        if (parameter !is Field) return
        checkField(parameter)
      }

      private fun checkField(field: Field) {
        if (field.isReadonly || field.isConstant || field.modifier.isStatic || field.isAbstract) return
        val getHook = field.getGetHook()
        val setHook = field.getSetHook()
        // A property that already has both hooks has nothing left to replace.
        if (getHook != null && setHook != null) return

        val phpAccessorsGenerator = PhpAccessorsGenerator(field)
        val getters = phpAccessorsGenerator.findGetters()
        val setters = phpAccessorsGenerator.findSetters()
        // More than one candidate getter or setter makes the replacement ambiguous, so the
        // property is skipped.
        if (getters.size > 1 || setters.size > 1) return
        val getter = getters.firstOrNull()
        val setter = setters.firstOrNull()
        if (getter == null && setter == null) return
        // When one hook already exists, the accessor for the other hook must exist, or nothing is
        // left to convert.
        if (getHook != null && setter == null || setHook != null && getter == null) return

        if (getter != null) {
          // A get hook takes no arguments, so a getter with parameters cannot become one.
          if (getter.parameters.isNotEmpty()) return
        }
        if (setter != null) {
          // A set hook takes at most one parameter and that parameter cannot have a default value.
          if (setter.parameters.size > 1) return
          val param = setter.parameters.firstOrNull()
          if (param?.defaultValue != null) return
          if (param != null) {
            // The setter parameter type must be compatible with the property type, as a set hook
            // parameter requires.
            val compatibility = PhpAnnotatorVisitor.areParameterHookTypeAndFieldTypeCompatible(field.declaredType, param.declaredType, field.project)
            if (!compatibility) return
          }
        }

        // Trivial accessors (return $this->name; and $this->name = ...;) can always be converted.
        // Custom bodies need the extra checks below.
        val getterAndSetterHaveDefaultBodies = getterAndSetterHaveDefaultBodies(getter, setter, field.name)
        // Cleared when the field is read or written inside the getter or setter themselves
        val isPotentiallyVirtualProperty = Ref(true)
        if (!getterAndSetterHaveDefaultBodies) {
          // Custom bodies are accepted only on a private property that no other code in the class
          // touches. The setter must not return a value, because a set hook cannot return one. If
          // neither accessor reads or writes the property, the hooks would make it virtual, and a
          // virtual property cannot keep a default value.
          if (!field.modifier.isPrivate || setterHasReturnStatement(setter) ||
              !isReferencedOnlyFromGetterAndSetter(field, getter, setter, isPotentiallyVirtualProperty) ||
              isPotentiallyVirtualProperty.get() && field.defaultValue != null) return
        }

        // True only when both accessors exist and neither hook exists yet, so the fix adds both
        // hooks at once.
        val isBothTransformable = getter != null && getHook == null && setter != null && setHook == null
        val accessorName: @NonNls String
        val hookName: @NonNls String
        val message: String
        val qfText: @NonNls String
        if (isBothTransformable) {
          accessorName = "Getter and setter"
          hookName = "get and set hooks"
          message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", accessorName, hookName)
          qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", accessorName.lowercase(), hookName)
        }
        else if (getter != null && getHook == null) {
          accessorName = "Getter"
          hookName = "get hook"
          message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", accessorName, hookName)
          qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", accessorName.lowercase(), hookName)
        }
        else {
          accessorName = "Setter"
          hookName = "set hook"
          message = PhpBundle.message("inspection.message.getter.setter.can.be.replaced.property.hooks", accessorName, hookName)
          qfText = PhpBundle.message("quick.fix.replace.getter.setter.with.hooks", accessorName.lowercase(), hookName)
        }
        // Without a name identifier there is no element to attach the problem to.
        val nameIdentifier = field.nameIdentifier ?: return
        holder.registerProblem(nameIdentifier, message, PhpReplaceGetterAndSetterWithGetAndSetHookQuickFix(field, qfText))
      }
    }
  }

  /**
   * Returns true as soon as any return instruction is reached in the setter's control flow. The
   * processor stops at the first one.
   */
  private fun setterHasReturnStatement(setter: Method?): Boolean {
    if (setter == null) return false
    val result = Ref(false)
    PhpControlFlowUtil.processFlow(setter.controlFlow, object : PhpInstructionProcessor() {
      override fun processReturnInstruction(instruction: PhpReturnInstruction): Boolean {
        result.set(true)
        return false
      }
    })
    return result.get()
  }

  /**
   * Searches only within the containing class. Property hooks also count as allowed users. Any use
   * inside the getter or setter clears the virtual-property flag, because the property then has
   * backing storage.
   */
  private fun isReferencedOnlyFromGetterAndSetter(field: Field,
                                                  getter: Method?,
                                                  setter: Method?,
                                                  isPotentiallyFutureVirtualProperty: Ref<Boolean>): Boolean {
    // A property without a containing class has no in-class users to rule it out.
    val containingClass = field.containingClass ?: return true
    val searchParameters = ReferencesSearch.SearchParameters(field, LocalSearchScope(containingClass), true)
    val referencedOnlyFromGetterAndSetter = Ref(true)
    for (usage in ReferencesSearch.search(searchParameters)) {
      // The search for the enclosing method stops at a class boundary, so uses in anonymous or
      // nested classes count as outside uses.
      val containingMethod = PhpPsiUtil.getParentByCondition<Method>(usage.getElement(), false, Method.INSTANCEOF, PhpClass.INSTANCEOF)
      if (containingMethod != null && (containingMethod == getter || containingMethod == setter || containingMethod is PhpPropertyHook)) {
        if (containingMethod == getter || containingMethod == setter) isPotentiallyFutureVirtualProperty.set(false)
        continue
      }
      referencedOnlyFromGetterAndSetter.set(false)
    }
    return referencedOnlyFromGetterAndSetter.get()
  }

  /**
   * A missing accessor counts as trivial. The getter must be a bare return of $this->field, and
   * the setter a single assignment to $this->field.
   */
  private fun getterAndSetterHaveDefaultBodies(getter: Method?, setter: Method?, fieldName: String): Boolean {
    return methodHasDefaultBody(getter, fieldName) { (it as? PhpReturn)?.argument as? FieldReference } &&
           methodHasDefaultBody(setter, fieldName) {
             (PhpPsiUtil.getChildOfClass<AssignmentExpression?>(it, AssignmentExpression::class.java))?.variable as? FieldReference
           }
  }

  private fun methodHasDefaultBody(method: Method?, fieldName: String, getFieldReference: (PsiElement?) -> FieldReference?): Boolean {
    if (method == null) return true

    // Methods without a body, such as abstract ones, are never treated as trivial.
    val groupStatement = PhpPsiUtil.getChildByCondition<GroupStatement>(method, GroupStatement.INSTANCEOF) ?: return false
    if (groupStatement.statements.size != 1) return false

    val `return` = getFieldReference(groupStatement.statements[0]) ?: return false
    // Only $this->name counts. A reference through another variable or through static access does
    // not match.
    val classRef = `return`.classReference as? Variable ?: return false
    val name = `return`.name ?: return false
    return classRef.name == "this" && name == fieldName
  }

  /**
   * Property hooks need PHP 8.4 or later.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel? = PhpLanguageLevel.PHP840

  private class PhpReplaceGetterAndSetterWithGetAndSetHookQuickFix(element: PsiElement, private val text: @NlsSafe String)
    : LocalQuickFixAndIntentionActionOnPsiElement(element) {

    override fun getText(): String = text

    override fun getFamilyName(): String = text

    /**
     * The problem is registered on the name identifier, but the fix is built from the Field, so
     * startElement is expected to be the field itself.
     */
    override fun invoke(project: Project, file: PsiFile, editor: Editor?, startElement: PsiElement, endElement: PsiElement) {
      if (startElement !is Field) return
      if (!FileModificationService.getInstance().prepareFileForWrite(file)) return

      // The accessors are looked up again here because the code may have changed since the
      // inspection ran.
      val phpAccessorsGenerator = PhpAccessorsGenerator(startElement)
      val getter = phpAccessorsGenerator.findGetters().firstOrNull()
      val setter = phpAccessorsGenerator.findSetters().firstOrNull()
      // Abstract hooks declared on parent properties are collected before the hierarchy is
      // rewritten below. Concrete hooks must then be generated for those hook types even when no
      // matching accessor exists.
      val abstractHookTypes = abstractPropertyHooksFromParent(startElement)
      WriteAction.run<RuntimeException?>(ThrowableRunnable {
        if (getter != null) {
          replaceParentAbstractMethodsWithAbstractHook(startElement, getter, PhpPropertyHookType.GET)
        }
        if (setter != null) {
          replaceParentAbstractMethodsWithAbstractHook(startElement, setter, PhpPropertyHookType.SET)
        }
      })
      addPropertyHooks(startElement, getter, setter, abstractHookTypes)
    }

    /**
     * Each $obj->getX() call becomes $obj->x. The leading $ is stripped because the factory adds
     * it back. Calls without a qualifier are left untouched.
     */
    private fun replaceGetterUsagesWithFieldRead(fieldName: String, getter: Method?, usages: List<PsiReference>) {
      if (getter == null) return

      for (usage in usages) {
        if (usage.getElement() !is MethodReference) continue
        val classReference: PhpExpression = (usage.getElement() as MethodReference).classReference ?: continue
        val reference = PhpPsiElementFactory.createFieldReference(getter.getProject(), classReference.getText().trim('$'), fieldName, true)
        usage.getElement().replace(reference)
      }
    }

    /**
     * Usage searches run under a modal progress, which cannot run inside a write action. Writes
     * are wrapped explicitly instead.
     */
    override fun startInWriteAction(): Boolean = false

    /**
     * Each $obj->setX($v) call becomes $obj->x = $v, taking only the first argument. Calls with no
     * arguments are skipped.
     */
    private fun replaceSetterUsagesWithFieldWrite(fieldName: String, setter: Method?, usages: List<PsiReference>) {
      if (setter == null) return

      for (usage in usages) {
        if (usage.getElement() !is MethodReference) continue
        val classReference: PhpExpression = (usage.getElement() as MethodReference).classReference ?: continue
        val list: ParameterList? = PhpPsiUtil.getChildOfClass(usage.getElement(), ParameterList::class.java)
        if (list != null) {
          val parameter: PsiElement = list.getParameter(0) ?: continue
          val reference = PhpPsiElementFactory.createFieldReference(setter.getProject(), classReference.getText().trim('$'), fieldName, true)
          val assignment = PhpPsiElementFactory.createPhpPsiFromText<AssignmentExpression?>(setter.getProject(), AssignmentExpression::class.java, reference.getText() + " = " + parameter.getText())
          usage.getElement().replace(assignment)
        }
      }
    }

    /**
     * Reads every super property. A LinkedHashSet keeps each hook type once.
     */
    private fun abstractPropertyHooksFromParent(field: Field): Set<PhpPropertyHookType?> {
      val abstractHookTypes: MutableSet<PhpPropertyHookType?> = LinkedHashSet<PhpPropertyHookType?>()
      PhpClassHierarchyUtils.processSuperFields(field, object : ClassFieldProcessor {
        override fun process(field: Field?, aClass: PhpClass?, baseClass: PhpClass): Boolean {
          val propertyHooksList: MutableCollection<PhpPropertyHook?> = field!!.getPropertyHooksList()
          abstractHookTypes.addAll(propertyHooksList.filter { it: PhpPropertyHook? -> it!!.isAbstract }.map { obj: PhpPropertyHook? -> obj!!.getHookType() })
          return true
        }
      })
      return abstractHookTypes
    }

    /**
     * For each abstract parent declaration of the accessor, adds an abstract hook to the parent
     * property and removes the abstract method. If the parent has no such property, one is
     * declared in its place. Non-abstract parent methods are left as they are.
     */
    private fun replaceParentAbstractMethodsWithAbstractHook(field: Field, method: Method, hookType: PhpPropertyHookType) {
      PhpClassHierarchyUtils.processSuperMethods(method, object : ClassMethodProcessor {
        override fun process(superMethod: Method?, aClass: PhpClass?, baseClass: PhpClass): Boolean {
          if (!superMethod!!.isAbstract) return true

          val docComment = superMethod.docComment
          val superField = baseClass.findOwnFieldByName(field.name, false)
          if (superField != null) {
            var hookContainer = FieldImpl.getPropertyHooksContainer(superField)
            if (hookContainer != null) {
              val hooks = superField.getPropertyHooksList()
              // The parent property already declares this hook, so the method stays as it is.
              if (hooks.map { obj: PhpPropertyHook? -> obj!!.getHookType() }.contains(hookType)) return true
              val hook = PhpPsiElementFactory.createPropertyHook(field.getProject(), field.getName(), hookType.keyWord + ";")
              hookContainer.addAfter(hook, hookContainer.getFirstChild())
            }
            else {
              hookContainer = PhpPsiElementFactory.createPropertyHooks(field.getProject(), hookType.keyWord + ";")
              superField.addAfter(hookContainer, superField.getLastChild())
              // The hook block takes the place of the trailing semicolon, so a leftover semicolon
              // after the property is removed.
              val nextSiblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(superField, true)
              if (nextSiblingIgnoreWhitespace != null) {
                if (PhpPsiUtil.isOfType(nextSiblingIgnoreWhitespace, PhpTokenTypes.opSEMICOLON)) {
                  nextSiblingIgnoreWhitespace.delete()
                }
              }
            }
            docComment?.delete()
            superMethod.delete()
            return true
          }

          // Interface properties cannot be marked abstract, so they get the implemented form.
          val abstractness = if (baseClass.isInterface) PhpModifier.Abstractness.IMPLEMENTED else PhpModifier.Abstractness.ABSTRACT
          val modifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, field.getModifier().getSetAccess(), abstractness, field.getModifier().getState())
          val fieldList = PhpPsiElementFactory.createClassField(field.getProject(), modifier, field.getName(), null, field.getDeclaredType().toString())
          val hooksContainer = PhpPsiElementFactory.createPropertyHooks(field.getProject(), hookType.keyWord + ";")
          // The generated declaration ends with ';', which has to go before the hook block is
          // appended.
          val lastChild = fieldList.getLastChild()
          if (lastChild != null) {
            if (PhpPsiUtil.isOfType(fieldList.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
              lastChild.delete()
            }
          }
          fieldList.addAfter(hooksContainer, fieldList.getLastChild())
          docComment?.delete()
          superMethod.replace(fieldList)

          return true
        }
      })
    }

    private fun addPropertyHooks(field: Field, getter: Method?, setter: Method?, abstractHookTypes: Set<PhpPropertyHookType?>) {
      val usageSearchesProject: Project = field.getProject()

      // Usages are collected before the write action starts, because the search runs under modal
      // progress. References in libraries are included through allScope.
      val getterUsages: List<PsiReference> = getter?.let {
        runWithModalProgressBlocking<List<PsiReference>>(it.project, PhpBundle.message("php.property.hooks.search.setter.getter.usages")) {
          ReferencesSearch.search(ReferencesSearch.SearchParameters(it, GlobalSearchScope.allScope(usageSearchesProject), true)).toList()
        }
      } ?: emptyList<PsiReference>()
      val setterUsages: List<PsiReference> = setter?.let {
        runWithModalProgressBlocking<List<PsiReference>>(it.project, PhpBundle.message("php.property.hooks.search.setter.getter.usages")) {
          ReferencesSearch.search(ReferencesSearch.SearchParameters(it, GlobalSearchScope.allScope(usageSearchesProject), true)).toList()
        }
      } ?: emptyList<PsiReference>()
      // Visibility is widened before the hooks are written, so call sites that are rewritten to
      // direct property access stay legal.
      changeFieldVisibility(field, getter, setter, getterUsages, setterUsages)
      WriteAction.run<RuntimeException?>(ThrowableRunnable {
        val hooksContainer = FieldImpl.getPropertyHooksContainer(field)
        val existingGetHook = field.getGetHook()
        val existingSetHook = field.getSetHook()
        if (existingGetHook == null && existingSetHook == null) {
          var getHook = createHookFromMethod(getter, field, "get")
          if (getHook == null && abstractHookTypes.contains(PhpPropertyHookType.GET)) {
            getHook = PhpPsiElementFactory.createPropertyHook(field.getProject(), PhpPropertyHookType.GET, field.getName())
          }

          var setHook = createHookFromMethod(setter, field, "set")
          if (setHook == null && abstractHookTypes.contains(PhpPropertyHookType.SET)) {
            setHook = PhpPsiElementFactory.createPropertyHook(field.getProject(), PhpPropertyHookType.SET, field.getName())
          }
          if (getHook == null && setHook == null) return@ThrowableRunnable

          // Both hooks are serialized into one text, so the container is built in a single parse.
          val text = (if (getHook != null) getHook.getText() else "") + " " + (if (setHook != null) setHook.getText() else "")
          val hooks = PhpPsiElementFactory.createPropertyHooks(field.getProject(), text)
          if (hooksContainer != null) {
            hooksContainer.replace(hooks)
          }
          else {
            field.addAfter(hooks, field.getLastChild())
          }
          // The preview shows only the current file, so call sites in other files are rewritten
          // only when the fix really runs.
          if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
            replaceGetterUsagesWithFieldRead(field.getName(), getter, getterUsages)
            replaceSetterUsagesWithFieldWrite(field.getName(), setter, setterUsages)
          }
          getter?.docComment?.delete()
          getter?.delete()
          setter?.docComment?.delete()
          setter?.delete()
        }
        else if (existingGetHook == null) {
          val getHook = createHookFromMethod(getter, field, "get")
          if (getHook != null) {
            // The new get hook goes before the existing set hook, keeping the get-then-set order.
            hooksContainer!!.addBefore(getHook, existingSetHook)
            if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
              replaceGetterUsagesWithFieldRead(field.getName(), getter, getterUsages)
            }
            getter?.docComment?.delete()
            getter?.delete()
          }
        }
        else if (existingSetHook == null) {
          val setHook = createHookFromMethod(setter, field, "set")
          if (setHook != null) {
            hooksContainer!!.addAfter(setHook, existingGetHook)
            if (!IntentionPreviewUtils.isIntentionPreviewActive()) {
              replaceSetterUsagesWithFieldWrite(field.getName(), setter, setterUsages)
            }
            setter?.docComment?.delete()
            setter?.delete()
          }
        }

        // Removes the property's trailing semicolon, because the declaration now ends with a hook
        // block.
        val nextSiblingByCondition = PhpPsiUtil.getNextSiblingByCondition<PsiElement>(field
        ) { it: PsiElement? -> PhpPsiUtil.isOfType(it, PhpTokenTypes.opSEMICOLON) }
        nextSiblingByCondition?.delete()
      })
    }

    private fun changeFieldVisibility(field: Field,
                                      getter: Method?,
                                      setter: Method?,
                                      getterUsages: List<PsiReference>,
                                      setterUsages: List<PsiReference>) {
      // The setter is measured against the property's asymmetric set access when one exists, and
      // otherwise against its main access.
      var access = field.getModifier().setAccess
      if (access == null) {
        access = field.getModifier().access
      }
      val minimumSetVisibility = getMinimumVisibility(setter, setterUsages, access)
      val access1 = field.getModifier().access
      var minimumVisibility = getMinimumVisibility(getter, getterUsages, access1)
      // The read visibility must be at least as weak as the write visibility. For example, a
      // public set paired with a private read makes the property public.
      if (minimumSetVisibility.isWeakerThan(minimumVisibility)) {
        minimumVisibility = minimumSetVisibility
      }

      // Set access is changed only when it is declared separately. Only public and protected are
      // handled, so a private result changes nothing here.
      if (field.getModifier().setAccess != null && field.getModifier().setAccess != minimumSetVisibility) {
        when (minimumSetVisibility) {
          PhpModifier.Access.PUBLIC -> if (field is PhpPromotedFieldParameterImpl) {
            PhpMakePublicSetIntention().changeAccess(field.getProject(), field)
          }
          else {
            PhpMakePublicSetIntention().changeAccess(field)
          }
          PhpModifier.Access.PROTECTED -> if (field is PhpPromotedFieldParameterImpl) {
            PhpMakeProtectedSetIntention().changeAccess(field.getProject(), field)
          }
          else {
            PhpMakeProtectedSetIntention().changeAccess(field)
          }
          else -> return
        }
      }
      if (field.getModifier().access != minimumVisibility) {
        when (minimumVisibility) {
          PhpModifier.Access.PUBLIC -> if (field is PhpPromotedFieldParameterImpl) {
            PhpMakePublicIntention().changeAccess(field.getProject(), field)
          }
          else {
            PhpMakePublicIntention().changeAccess(field)
          }
          PhpModifier.Access.PROTECTED -> if (field is PhpPromotedFieldParameterImpl) {
            PhpMakeProtectedIntention().changeAccess(field.getProject(), field)
          }
          else {
            PhpMakeProtectedIntention().changeAccess(field)
          }
          else -> return
        }
      }
    }

    /**
     * A use inside the declaring class keeps the field's own visibility, and a use in a subclass
     * needs protected. Any other use falls back to the accessor's own visibility.
     */
    private fun getMinimumVisibilityBasedOnUsage(usage: PsiReference, methodVisibility: PhpModifier.Access, fieldVisibility: PhpModifier.Access, containingClass: PhpClass): PhpModifier.Access {
      if (fieldVisibility == PhpModifier.Access.PUBLIC) return fieldVisibility
      val parentUsageClass = PhpPsiUtil.getParentByCondition<PhpClass>(usage.getElement(), false, PhpClass.INSTANCEOF, PhpFile.INSTANCEOF)
      if (parentUsageClass == containingClass) return fieldVisibility
      if (parentUsageClass != null) {
        val supers = parentUsageClass.getSupers()
        if (supers.contains(containingClass)) return PhpModifier.Access.PROTECTED
      }
      return methodVisibility
    }

    /**
     * Returns the weakest visibility that every usage needs, starting from the field's own.
     * Without an accessor the field visibility is kept as it is.
     */
    fun getMinimumVisibility(method: Method?, usages: List<PsiReference>, fieldVisibility: PhpModifier.Access): PhpModifier.Access {
      if (method == null) return fieldVisibility
      var prev = fieldVisibility
      for (usage in usages) {
        val access = method.getAccess()
        val containingClass = method.getContainingClass()!!
        val visibility = getMinimumVisibilityBasedOnUsage(usage, access, fieldVisibility, containingClass)
        if (visibility.isWeakerThan(prev)) {
          prev = visibility
        }
      }
      return prev
    }

    /**
     * Renames the set hook parameter to $value. When the parameter type equals the property type,
     * the explicit parameter list is dropped along with its parentheses.
     */
    private fun replaceParameterInSetHook(setHook: PhpPropertyHook?, field: Field) {
      if (setHook == null) return
      val singleParameter = setHook.getParameters().firstOrNull() ?: return

      // Usages are collected first, because replacing elements during the search would invalidate
      // it.
      val usages: ArrayList<PsiElement?> = ArrayList<PsiElement?>()
      val searchParameters = ReferencesSearch.SearchParameters(singleParameter, LocalSearchScope(setHook), true)
      for (usage in ReferencesSearch.search(searchParameters)) {
        usages.add(usage.getElement())
      }
      for (usage in usages) {
        if (usage is Variable) {
          val variable = PhpPsiElementFactory.createVariable(setHook.getProject(), "value", true)
          usage.replace(variable)
        }
      }
      if (singleParameter.declaredType == field.getDeclaredType() && setHook.getParameterList() != null) {
        val parameterList = setHook.getParameterList()!!
        val prevSiblingByCondition = PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(parameterList) { it: PsiElement? -> PhpPsiUtil.isOfType(it, PhpTokenTypes.chLPAREN) }
        prevSiblingByCondition?.delete()
        val nextSiblingByCondition = PhpPsiUtil.getNextSiblingByCondition<PsiElement>(setHook.getParameterList()) { it: PsiElement? -> PhpPsiUtil.isOfType(it, PhpTokenTypes.chRPAREN) }
        nextSiblingByCondition?.delete()
        parameterList.delete()
      }
      else {
        val text = singleParameter.getText()
        val name = singleParameter.getName()
        // A plain text substitution of the variable name. The new text is parsed again as a parameter.
        val newText = text.replace("\$" + name, "\$value")
        val parameter = PhpPsiElementFactory.createComplexParameter(field.getProject(), newText)
        singleParameter.replace(parameter)
      }
    }

    private fun createHookFromMethod(method: Method?, field: Field, hookKw: @NonNls String): PhpPropertyHook? {
      if (method == null) return null
      val groupStatement = PhpPsiUtil.getChildByCondition<GroupStatement?>(method, GroupStatement.INSTANCEOF) ?: return null
      val parameter = method.getParameters().firstOrNull()
      // The setter's parameter is copied verbatim into the hook. A getter has no parameter, so no
      // parentheses are added for it.
      val s = if (parameter != null) "(" + parameter.getText() + ")" else ""
      val hook = PhpPsiElementFactory.createPropertyHook(field.getProject(), field.getName(), hookKw + s + groupStatement.getText())
      if (hook.getHookType() == PhpPropertyHookType.SET) {
        replaceParameterInSetHook(hook, field)
      }
      return hook
    }
  }
}
