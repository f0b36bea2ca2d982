/*
 * Infers PHP return types from `.phpstorm.meta.php` files, where assignments to
 * `$STATIC_METHOD_TYPES` in the `\PHPSTORM_META\` namespace map a call or `new` signature to
 * argument-to-type rules. getStaticMethodTypesMap parses those files into a per-project cached map
 * of signature to (argument key to type). getType encodes a call or array access as its subject
 * signature plus the literal argument, and getBySignature later splits that string and finds the
 * type through getTargets, which searches the method hierarchy, the function, or the variable's
 * class supers. The same map drives completion of argument strings.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterBasedTypeProvider extends CompletionContributor implements PhpTypeProvider2 {
  /**
   * Project user-data slot holding the single CachedValue built by getStaticMethodTypesMap, so the
   * meta files are parsed once per project until they change.
   */
  private static final Key<CachedValue<Map<String, Map<String, String>>>> STATIC_FACTORY_TYPE_MAP =
    new Key<CachedValue<Map<String, Map<String, String>>>>("STATIC_FACTORY_TYPE_MAP");

  public static final String PHPSTORM_META_PHP = ".phpstorm.meta.php";
  public static final String PATTERN_KEY = "π";
  /**
   * Joins subject signature and argument in getType's result; any occurrence inside the argument
   * is swapped for ESCAPED_SEPARATOR so the last one always marks the split point.
   */
  public static final char SEPARATOR = '.';
  public static final char ESCAPED_SEPARATOR = '≥';

  @Override
  public char getKey() {
    // Same character as PATTERN_KEY; it is the key this provider reports to the type-provider
    // interface.
    return 'π';
  }

  @Nullable
  @Override
  public String getType(PsiElement e) {
    // Without a parsed map (no meta files, or dumb mode before the cache exists) no signature is
    // produced at all.
    final Map<String, Map<String, String>> methods = getStaticMethodTypesMap(e.getProject());
    if (methods == null) return null;

    PsiElement parameter = null;
    String subject = null;

    // For a call, the first argument is the one matched against the rules; later arguments are
    // ignored.
    if (e instanceof FunctionReference) {
      subject = ((FunctionReference)e).getSignature();
      final PsiElement[] parameters = ((FunctionReference)e).getParameters();
      if (parameters.length > 0) {
        parameter = parameters[0];
      }
    }

    // For `$x['key']`, the indexed expression supplies the subject and the index value plays the
    // role of the argument.
    if (e instanceof ArrayAccessExpression) {
      final PhpPsiElement value = ((ArrayAccessExpression)e).getValue();
      if (value instanceof PhpReference) {
        subject = ((PhpReference)value).getSignature();
        final ArrayIndex index = ((ArrayAccessExpression)e).getIndex();
        parameter = index != null ? index.getValue() : null;
      }
    }

    String param = null;
    if (parameter instanceof StringLiteralExpression) {
      param = ((StringLiteralExpression)parameter).getContents();
    }
    // `Foo::class` is accepted as well as a string literal and contributes the referenced class's
    // FQN as the argument.
    if (parameter instanceof ClassConstantReference && "class".equals(((ClassConstantReference)parameter).getNameCS())) {
      final PsiElement reference = ((ClassConstantReference)parameter).getClassReference();
      if (reference instanceof ClassReference) {
        param = ((ClassReference)reference).getFQN();
      }
    }

    // Example: subject "S" with argument "a.b" yields "S.a≥b", so getBySignature's lastIndexOf
    // split recovers "S" and "a≥b".
    return StringUtil.isNotEmpty(subject) && StringUtil.isNotEmpty(param) ? subject + SEPARATOR + param.replace(SEPARATOR, ESCAPED_SEPARATOR) : null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Project project) {
    final Map<String, Map<String, String>> methods = getStaticMethodTypesMap(project);
    if (methods == null) return null;

    // Splitting at the last separator keeps any separators inside the subject signature intact,
    // since the argument part was escaped.
    final int separator = expression.lastIndexOf(SEPARATOR);
    if (separator >= 0) {
      final String refSignature = expression.substring(0, separator);
      final Map<String, String> types = getTargets(project, refSignature);
      if (types != null) {
        final String key = expression.substring(separator + 1);
        // Rule keys were stored escaped when parsed, so the key is looked up in escaped form; for
        // keys from getType it is already escaped and the replace changes nothing.
        String type = types.get(key.replace(SEPARATOR, ESCAPED_SEPARATOR));
        if (type == null) {
          // With no exact rule, a pattern rule applies: each "@" in its value is replaced by the
          // key, so pattern "\App\@Model" with key "User" resolves "\App\UserModel".
          type = types.get(PATTERN_KEY);
          if (type != null) {
            type = StringUtil.replace(type, "@", key);
          }
        }
        // Without any rule the argument itself is taken as the class FQN.
        return PhpIndex.getInstance(project).getAnyByFQN(type != null ? type : key);
      }
      // When the subject has no rules at all, it falls back to the plain type of the call itself.
      return PhpIndex.getInstance(project).getBySignature(refSignature);
    }
    return Collections.emptySet();
  }

  @Nullable
  private static Map<String, String> getTargets(Project project, String refSignature) {
    final Map<String, Map<String, String>> methods = getStaticMethodTypesMap(project);
    if (methods == null) return null;

    final Ref<Map<String, String>> types = new Ref<Map<String, String>>();
    final PhpNamedElement target = ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature(refSignature));
    if (target instanceof Method) {
      final PhpClassHierarchyUtils.HierarchyClassMemberProcessor processor = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
          types.set(methods.get("#M#C" + classMember.getFQN()));
          // Returning false once a map is found stops the hierarchy walk, so the nearest
          // declaration's rules win.
          return types.isNull();
        }
      };
      // The target method itself is checked first; super members are walked only if it had no
      // entry.
      if (processor.process((Method)target, null, null)) {
        PhpClassHierarchyUtils.processSuperMembers((Method)target, processor);
      }
    }
    else if (target instanceof Function) {
      types.set(methods.get("#F" + target.getFQN()));
    }
    else if (target instanceof Variable) {
      // For a variable, its resolved type names a class whose rules, or those of its supers,
      // apply; keys are "#C" plus the class FQN.
      final PhpClass aClass = (PhpClass)ContainerUtil.getFirstItem(
        PhpIndex.getInstance(project).getBySignature("#C" + ((Variable)target).getType().toStringResolved()));
      if (aClass != null) {
        PhpClassHierarchyUtils.processSupers(aClass, true, false, new Processor<PhpClass>() {
          @Override
          public boolean process(PhpClass aClass) {
            types.set(methods.get("#C" + aClass.getFQN()));
            return types.isNull();
          }
        });
      }
    }
    return types.get();
  }

  @Nullable
  static synchronized Map<String, Map<String, String>> getStaticMethodTypesMap(final Project project) {
    CachedValue<Map<String, Map<String, String>>> myStaticMethodTypesMap = project.getUserData(STATIC_FACTORY_TYPE_MAP);
    if (myStaticMethodTypesMap == null && !DumbService.isDumb(project)) {
      myStaticMethodTypesMap = CachedValuesManager.getManager(project).createCachedValue(new CachedValueProvider<Map<String, Map<String, String>>>() {
        @Nullable
        public Result<Map<String, Map<String, String>>> compute() {
          // With no meta files compute yields no map, and callers treat that as no rules.
          final PsiFile[] files = getMetaFiles(project);
          if (files != null && files.length > 0) {
            final Map<String, Map<String, String>> map = new THashMap<String, Map<String, String>>();

            final Collection<Variable> variables = getVariables(files, "STATIC_METHOD_TYPES");
            for (Variable variable : variables) {
              // Only `$STATIC_METHOD_TYPES` declared exactly in the `\PHPSTORM_META\` namespace
              // counts; same-named variables elsewhere are skipped.
              if (!"\\PHPSTORM_META\\".equals(variable.getNamespaceName())) continue;

              final PsiElement parent = variable.getParent();
              if (parent instanceof AssignmentExpression) {
                final PhpPsiElement value = ((AssignmentExpression)parent).getValue();
                if (value instanceof ArrayCreationExpression) {
                  for (ArrayHashElement element : ((ArrayCreationExpression)value).getHashElements()) {
                    final PhpPsiElement match = element.getKey();
                    String matchSignature = null;
                    // Rule keys are written as a call or a `new` expression; their signature
                    // becomes the outer map key, and other key forms leave matchSignature null and
                    // are skipped.
                    if (match instanceof FunctionReference) {
                      matchSignature = ((FunctionReference)match).getSignature();
                    }
                    else if (match instanceof NewExpression) {
                      final ClassReference reference = ((NewExpression)match).getClassReference();
                      matchSignature = reference != null ?reference.getSignature() : null;
                    }
                    // Several entries for the same signature share one inner map, so their rules
                    // merge and a repeated argument key keeps the last value.
                    Map<String, String> types = map.get(matchSignature);
                    if (matchSignature != null && types == null) {
                      types = new THashMap<String, String>();
                      map.put(matchSignature, types);
                    }

                    final PhpPsiElement val = element.getValue();
                    if (types != null) {
                      collectParameterValueMapping(types, val);
                    }
                  }
                }
              }
            }
            // The value depends on the meta files, so editing any of them recomputes the map.
            return Result.create(map, files);
          }
          return null;
        }

        // Reads the rule array: `'key' instanceof Type` maps the escaped key to the right
        // operand's source text, and `expr == 'pattern'` sets the single pattern rule, so a later
        // pattern replaces an earlier one.
        private void collectParameterValueMapping(Map<String, String> types, PhpPsiElement val) {
          if (val instanceof ArrayCreationExpression) {
            for (PhpPsiElement child = val.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
              // Each entry's first PSI child must be the binary expression itself; entries of any
              // other shape are ignored.
              if (child.getFirstPsiChild() instanceof BinaryExpression) {
                BinaryExpression binary = (BinaryExpression)child.getFirstPsiChild();
                if (binary.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
                  final PsiElement leftOperand = binary.getLeftOperand();
                  final PsiElement rightOperand = binary.getRightOperand();
                  if (leftOperand instanceof StringLiteralExpression && rightOperand != null) {
                    types.put(((StringLiteralExpression)leftOperand).getContents().replace(SEPARATOR, ESCAPED_SEPARATOR), rightOperand.getText());
                  }
                }
                else if (binary.getOperationType() == PhpTokenTypes.opEQUAL) {
                  final PsiElement leftOperand = binary.getLeftOperand();
                  final PsiElement rightOperand = binary.getRightOperand();
                  if (leftOperand != null && rightOperand instanceof StringLiteralExpression) {
                    types.put(PATTERN_KEY, ((StringLiteralExpression)rightOperand).getContents());
                  }
                }
              }
            }
          }
        }
      }, false);
      project.putUserData(STATIC_FACTORY_TYPE_MAP, myStaticMethodTypesMap);
    }

    return myStaticMethodTypesMap != null ? myStaticMethodTypesMap.getValue() : null;
  }

  /**
   * Walks every PHP file recursively and collects each variable assigned to whose case-sensitive
   * name equals key; files that are not PhpFile are skipped.
   */
  private static Collection<Variable> getVariables(PsiFile[] files, final String key) {
    final Collection<Variable> result = new SmartList<Variable>();
    for (PsiFile file : files) {
      if (file instanceof PhpFile) {
        file.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
            final PhpPsiElement variable = assignmentExpression.getVariable();
            if (variable instanceof Variable && key.equals(((Variable)variable).getNameCS())) {
              result.add((Variable)variable);
            }
          }
        });
      }
    }
    return result;
  }

  public static boolean isMeta(PsiElement element) {
    // Matches by exact file name, in any directory.
    return element.getContainingFile().getVirtualFile().getName().equals(PHPSTORM_META_PHP);
  }

  @Nullable
  public static PsiFile[] getMetaFiles(Project project) {
    // Searches all scope, so meta files anywhere in the project, including libraries, contribute
    // rules.
    return FilenameIndex.getFilesByName(project, PHPSTORM_META_PHP, GlobalSearchScope.allScope(project));
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    final ProcessingContext context = new ProcessingContext();

    final PsiElement position = parameters.getPosition();
    // Only basic completion inside a string literal offers rule keys.
    if (parameters.getCompletionType() == CompletionType.BASIC && PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).accepts(position, context)) {
      Map<String, String> map = null;

      // A string argument of an enclosing call takes its rules from that call's subject.
      final ParameterListOwner parameterListOwner = PsiTreeUtil.getStubOrPsiParentOfType(position, ParameterListOwner.class);
      if (parameterListOwner instanceof FunctionReference) {
        map = getTargets(position.getProject(), ((FunctionReference)parameterListOwner).getSignature());
      }

      // An enclosing array index, checked second, overrides the call's rules when both apply.
      ArrayIndex index = PsiTreeUtil.getStubOrPsiParentOfType(position, ArrayIndex.class);
      if (index != null && index.getParent() instanceof ArrayAccessExpression) {
        final PhpPsiElement value = ((ArrayAccessExpression)index.getParent()).getValue();
        if (value instanceof PhpReference) {
          map = getTargets(position.getProject(), ((PhpReference)value).getSignature());
        }
      }

      if (map != null) {
        for (String s : map.keySet()) {
          // Keys are shown unescaped and the mapped type is shown as grayed type text; the pattern
          // rule's key is listed too if present.
          result.addElement(LookupElementBuilder.create(s.replace(ESCAPED_SEPARATOR, SEPARATOR)).withTypeText(map.get(s), true));
        }
      }
    }

    // The base contributor still runs so any other registered completion providers add their
    // variants.
    super.fillCompletionVariants(parameters, result);
  }
}
