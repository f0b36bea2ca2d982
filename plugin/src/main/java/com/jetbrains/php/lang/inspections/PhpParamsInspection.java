/*
 * Checks the arguments of function calls, method calls and new expressions against the parameters
 * of the declarations they resolve to. Each visitor collects resolve results and argument elements
 * and passes them to checkCall. checkCall expands every resolved function into signature variants
 * that leave out optional parameters and records the problems of each variant. It then sorts the
 * variants by parameter count and then by problem count, and reports the problems of the first
 * applicable variant unless a variant without problems comes first. The pass-by-reference check
 * reads a public flag that the options panel writes when its checkbox changes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParamsInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // Calls without a name node are skipped; the reference is cast to a poly-variant one so
        // every candidate declaration is collected, and a missing argument list counts as zero
        // arguments.
        if (reference.getNameNode() != null) {
          ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);
          ParameterList list = reference.getParameterList();
          PsiElement[] params = list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
          checkCall(reference, results, params, holder);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        if (methodReference.getNameNode() != null) {
          // A method reference whose direct parent is a trait use rule is skipped before any
          // resolving.
          if (methodReference.getParent() instanceof PhpTraitUseRule) {
            return;
          }
          ResolveResult[] results = ((PsiPolyVariantReference)methodReference.getReference()).multiResolve(false);
          // When the first candidate is a method declared in a doc comment, the reference is
          // resolved again with incompleteCode set to true, and those results replace the first
          // ones.
          if (results.length > 0 && results[0].getElement() instanceof PhpDocMethod) {
            results = ((PsiPolyVariantReference)methodReference.getReference()).multiResolve(true);
          }
          ParameterList list = methodReference.getParameterList();
          PsiElement[] params = list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
          checkCall(methodReference, results, params, holder);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression newExpression) {
        ClassReference classRef = newExpression.getClassReference();
        if (classRef != null) {
          // Only an unambiguous class reference is checked: a single Method result is used
          // directly and a single class is checked against its constructor; several results, or a
          // class without a constructor, give no check.
          ResolveResult[] results = classRef.multiResolve(false);
          if (results.length == 1 && results[0].getElement() instanceof Method) {
            ParameterList list = newExpression.getParameterList();
            PsiElement[] params = list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
            checkCall(newExpression, results, params, holder);
          }
          else if (results.length == 1 && results[0].getElement() instanceof PhpClass) {
            Method constructor = ((PhpClass)results[0].getElement()).getConstructor();
            if (constructor != null) {
              ParameterList list = newExpression.getParameterList();
              PsiElement[] params = list != null ? list.getParameters() : PsiElement.EMPTY_ARRAY;
              checkCall(newExpression, PsiElementResolveResult.createResults(new PsiElement[]{constructor}), params, holder);
            }
          }
        }
      }
    };
    return visitor;
  }

  private void checkCall(final PhpPsiElement call, ResolveResult[] results, PsiElement[] callParams, final ProblemsHolder holder) {
    if (results.length > 0) {
      // Argument types are computed once, made global for the project, and shared by every
      // signature variant the processor visits below.
      final PhpType[] callTypes = new PhpType[callParams.length];
      for (int i = 0, callParamsLength = callParams.length; i < callParamsLength; i++) {
        PsiElement parameter = callParams[i];
        callTypes[i] = new PhpType().add(parameter).global(call.getProject());
      }

      final List<Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>>> warnings = new ArrayList<>();
      // Type names in messages are written relative to the namespace of the nearest enclosing
      // named element, or to the root namespace when there is none.
      PhpNamedElement pos = PsiTreeUtil.getParentOfType(call, PhpNamedElement.class);
      final String ns = pos != null ? pos.getNamespaceName() : "\\";
      processSignatures(results, new Processor<List<Parameter>> () {
        @Override
        public boolean process(List<Parameter> declParams) {
          PhpIndex phpIndex = PhpIndex.getInstance(call.getProject());
          Map<PsiElement, Pair<ProblemHighlightType, String>> problems = new HashMap<>();
          // The map is added before any check, so a variant that matches cleanly stays in the list
          // with an empty map, and that empty map later stops the reporting loop.
          warnings.add(new Pair<>(declParams, problems));
          if (callParams.length > declParams.size()) {
            problems.put(call, null);  // marks this signature variant as not applicable
            return true;
          }
          // Too few arguments: one error covers the whole call and names the first missing
          // parameter, the one at index callParams.length; batch runs get fixed text instead of
          // the bundle message.
          if (callParams.length < declParams.size()) {
            problems.put(call, new Pair<>(
              ProblemHighlightType.GENERIC_ERROR, holder.isOnTheFly() ?
              PhpBundle.message("inspection.missing_param", declParams.get(callParams.length).getName()) :
              "Required parameter missing"
            )); // whole call marked
            return true;
          }
          // The counts are equal at this point, so each argument is paired with the parameter at
          // the same index; arguments whose type is undefined are not compared.
          for (int i=0; i<declParams.size(); i+=1) {
            Parameter declParameter = declParams.get(i);
            PhpType declType = declParameter.getType().global(call.getProject());
            if (callTypes.length > i && !callTypes[i].isUndefined() && !declType.isConvertibleFrom(callTypes[i], phpIndex)) {
              problems.put(callParams[i], new Pair<>(ProblemHighlightType.WEAK_WARNING, holder.isOnTheFly() ?
                PhpBundle.message(
                  "inspection.wrong_param_type",
                  callTypes[i].toStringRelativized(ns),
                  declType.toStringRelativized(ns)
                ) : "Parameter '#ref' type is not compatible with declaration"
              ));
            }
            // The map is keyed by argument, so a pass-by-reference error on an argument replaces
            // any type warning stored for it just before.
            if (CHECK_PARAMETER_PASS_BY_REFERENCE && declParameter.isPassByRef() && !canBePassByReference(callParams[i])) {
              problems.put(callParams[i], new Pair<>(ProblemHighlightType.GENERIC_ERROR, "Only variables can be passed by reference"));
            }
          }
          return true;
        }
      });
      // warnings are ready; sort and pick
      Collections.sort(warnings, new Comparator<Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>>>() {
        @Override
        public int compare(
          Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>> o1,
          Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>> o2
        ) {
          // Parameter count is compared first, so a shorter signature wins even over a longer one
          // with fewer problems; on a tie the entry count decides, and a null marker counts as one
          // entry.
          int sizediff = o1.getFirst().size() - o2.getFirst().size();
          if (sizediff != 0) return sizediff; // less required params preferred
          sizediff = o1.second.size() - o2.second.size();
          return sizediff; // less problems preferred
        }
      });
      // pick the first applicable variant in sorted order
      for (Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>> warning : warnings) {
        // Variants that carry the null marker are passed over, and if every variant with problems
        // carries it, nothing is reported. For (a, b=1, c=2) called with two arguments, [a] gets
        // the marker, [a,b] gets type checks and [a,b,c] gets a missing-parameter error; after
        // sorting, [a,b] decides: with no problems the loop stops silently, otherwise its problems
        // are reported.
        if (warning.second.size() > 0) {
          if (!warning.getSecond().values().contains(null)) { // check the problem marker
            for (Map.Entry<PsiElement, Pair<ProblemHighlightType, String>> problem : warning.second.entrySet()) {
              holder.registerProblem(problem.getKey(), problem.getValue().second, problem.getValue().first);
            }
            break;
          }
        }
        else break; // no problems in the best variant
      }
    }
  }

  /**
   * Accepts variables, new expressions, field and array accesses, function references and
   * assignments, plus unary expressions using clone, the @ operator or a prefix ++ or --; a
   * postfix ++ fails because its operator is not the first child.
   */
  private static boolean canBePassByReference(@Nullable PsiElement parameter) {
    if (parameter instanceof UnaryExpression) {
      PsiElement operation = ((UnaryExpression)parameter).getOperation();
      IElementType elementType = operation == null ? null : operation.getNode().getElementType();
      return  elementType == PhpTokenTypes.kwCLONE ||
              elementType == PhpTokenTypes.opSILENCE ||
              ((elementType == PhpTokenTypes.opDECREMENT || elementType == PhpTokenTypes.opINCREMENT) && operation == parameter.getFirstChild());
    }
    else if (parameter instanceof TernaryExpression) {
      TernaryExpression ternaryExpression = (TernaryExpression)parameter;
      PsiElement trueVariant = ternaryExpression.getTrueVariant();
      PsiElement falseVariant = ternaryExpression.getFalseVariant();
      // A ternary passes only when both branches pass; a missing branch is null, matches none of
      // the accepted types, and so fails.
      return canBePassByReference(trueVariant) && canBePassByReference(falseVariant);
    }
    return parameter instanceof Variable
           || parameter instanceof NewExpression
           || parameter instanceof FieldReference
           || parameter instanceof ArrayAccessExpression
           || parameter instanceof FunctionReference
           || parameter instanceof AssignmentExpression
      ;
  }

  private static void processSignatures(ResolveResult[] results, Processor<List<Parameter>> processor) {
    for (ResolveResult result : results) {
      // Only valid results that resolve to a Function are expanded; any other element adds no
      // variant.
      if (result.getElement() instanceof Function && result.isValidResult()) {
        Function function = (Function) result.getElement();
        Parameter[] declParams = function.getParameters();
        // Functions with more than 10 parameters are skipped.
        if (declParams.length <= 10) {
          // A signature yields one variant plus one more for each optional parameter.
          collectSignatureVariants(declParams, processor);
        }
      }
    }
  }

  /**
   * Each optional parameter adds a copy of the full list that leaves it out, the original keeps it.
   * For (a, b=1, c=2) the lists are [a,b,c], [a,b], [a], and required parameters are always kept.
   */
  private static void collectSignatureVariants(Parameter[] declParams, Processor<List<Parameter>> processor) {
    List<List<Parameter>> sigs = new ArrayList<>();
    sigs.add(new ArrayList<>());
    for (Parameter declParam : declParams) {
      // The size is read before the inner loop, so copies added while handling this parameter are
      // not extended with it in the same pass.
      int sigsSize = sigs.size();
      for (int i = 0; i < sigsSize; i++) {
        List<Parameter> sig = sigs.get(i);
        if (declParam.isOptional()) {
          // Only the full list takes further optional parameters, so no variant skips one in the middle.
          if (i > 0) continue;
          // we're optional, this branch skips
          sigs.add(new ArrayList<>(sig));
        }
        // Required parameters go into every variant, while an optional one reaches this line only
        // for the full list at index 0. For (a, b=1, c=2) the lists grow as [[a]], then
        // [[a,b],[a]], then [[a,b,c],[a],[a,b]].
        sig.add(declParam);
      }
    }
    for (List<Parameter> sig : sigs) {
      processor.process(sig);
    }
  }

  /**
   * Read for every argument in checkCall, so clearing it turns off only the pass-by-reference
   * error; the count and type checks still run.
   */
  public boolean CHECK_PARAMETER_PASS_BY_REFERENCE = true;


  /**
   * A non-static inner class, so the checkbox edits the flag of the inspection instance that
   * created the panel.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox referenceCheckBox;

    public OptionsPanel() {
      // The checkbox starts from the current flag value, and each change to its model writes the
      // selection straight back to the flag.
      referenceCheckBox.setSelected(CHECK_PARAMETER_PASS_BY_REFERENCE);
      referenceCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          CHECK_PARAMETER_PASS_BY_REFERENCE = referenceCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }
}
