/*
 * Derives the result type of calls and array accesses from their argument values, using maps read
 * from .phpstorm.meta.php files. getType turns an expression into a callee signature plus an
 * argument key. It returns a concrete type when the map answers at once; otherwise it returns a
 * deferred type tagged with getKey(), which getBySignature later expands by resolving the callee
 * and looking the key up in the same map. getStaticMethodTypesMap builds the merged map once per
 * project from getMetaFiles and caches it. The completion hook offers the map's keys inside string
 * arguments.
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterBasedTypeProvider extends CompletionContributor implements PhpTypeProvider3
{
	/**
	 * Project user-data key for the cached merged map. The outer key is a callee signature; the
	 * inner map maps an argument key to a type string.
	 */
	private static final Key<CachedValue<Map<String, Map<String, String>>>> STATIC_FACTORY_TYPE_MAP = new Key<CachedValue<Map<String, Map<String, String>>>>("STATIC_FACTORY_TYPE_MAP");

	public static final String PHPSTORM_META_PHP = ".phpstorm.meta.php";

	/**
	 * Reserved inner-map keys. The PATTERN_KEY value is a template with $i and @ placeholders. The
	 * TYPE_KEY value is an argument index whose argument becomes the type. The ELEMENT_TYPE_KEY
	 * value is read the same way, but the element type is taken.
	 */
	public static final String PATTERN_KEY = "π";
	public static final String TYPE_KEY = "π†";
	public static final String ELEMENT_TYPE_KEY = "πe†";

	/**
	 * getBySignature splits a deferred signature at the last SEPARATOR, so dots inside the
	 * argument key are replaced by ESCAPED_SEPARATOR; for example the argument "a.b" is stored as
	 * "a≥b".
	 */
	public static final char SEPARATOR = '.';
	public static final char ESCAPED_SEPARATOR = '≥';
	public static final String ONE_ARG_PATTERN = "@";
	public static final String ARG_PATTERN = "$";
	/**
	 * Joins several argument values into one key; for example the arguments 'foo' and 1 give
	 * "foo~1".
	 */
	public static final String PARAM_SEPARATATOR = "~";

	@Override
	public char getKey()
	{
		// getType builds its deferred types as "#" plus this char plus the signature, so the char
		// ties them back to this provider.
		return 'π';
	}

	@Override
	@Nullable
	public PhpType getType(PsiElement e)
	{
		// A null map (no meta files, or the index is not ready) means no type at all.
		final Map<String, Map<String, String>> methods = getStaticMethodTypesMap(e.getProject());
		if(methods == null)
		{
			return null;
		}
		String subject = null;
		PsiElement[] parameters = null;
		if(e instanceof FunctionReference)
		{
			subject = ((FunctionReference) e).getSignature();
			if(e instanceof MethodReference)
			{
				String name = ((MethodReference) e).getName();
				if(name == null)
				{
					return null;
				}
				// hasMethodCandidates returns true when no "#M" key ends in ".name", so calls to
				// methods that no meta entry names stop here.
				if(hasMethodCandidates(methods, name))
				{
					return null;
				}
			}
			else if(hasFunctionOverride(methods, subject))
			{
				return null;
			}

			parameters = ((FunctionReference) e).getParameters();
		}
		else if(e instanceof ArrayAccessExpression)
		{
			final PhpPsiElement value = ((ArrayAccessExpression) e).getValue();
			if(value instanceof PhpReference)
			{
				subject = ((PhpReference) value).getSignature();
				// The signature may hold alternatives separated by "|". If any of them is a plural
				// type, the element type is returned straight away and the map is not consulted.
				List<String> types = StringUtil.split(subject, "|");
				if(types.stream().anyMatch(PhpType::isPluralType))
				{
					final PhpType type = new PhpType();
					types.forEach(type::add);
					return type.elementType();
				}
				ArrayIndex index = ((ArrayAccessExpression) e).getIndex();
				if(index != null)
				{
					// The index becomes the single argument, so $x['foo'] is keyed just like a
					// call with the one argument 'foo'.
					parameters = new PsiElement[]{index.getValue()};
				}
			}
		}
		// Other expression kinds, a non-reference array value or a missing index all end here.
		if(parameters == null || StringUtil.isEmpty(subject))
		{
			return null;
		}
		// Each supported argument adds one string: literal contents, the FQN of a new-expression
		// class, number text, the FQN for X::class, or else a signature. Arguments of other kinds
		// add nothing, so the later entries in params shift down.
		List<String> params = new ArrayList<String>();
		for(PsiElement parameter : parameters)
		{
			if(parameter instanceof StringLiteralExpression)
			{
				params.add(((StringLiteralExpression) parameter).getContents());
			}
			if(parameter instanceof NewExpression)
			{
				final ClassReference reference = ((NewExpression) parameter).getClassReference();
				if(reference != null)
				{
					params.add(reference.getFQN());
				}
			}
			if(parameter instanceof PhpExpression && PhpPsiUtil.isOfType(parameter, PhpElementTypes.NUMBER))
			{
				params.add(parameter.getText());
			}
			// This else-if chain hangs only on the ::class test; the three checks above it are
			// independent.
			if(parameter instanceof ClassConstantReference && StringUtil.equals("class", ((ClassConstantReference) parameter).getNameCS()))
			{
				final PsiElement reference = ((ClassConstantReference) parameter).getClassReference();
				if(reference instanceof ClassReference)
				{
					params.add(((ClassReference) reference).getFQN());
				}
			}
			else if(parameter instanceof ConstantReference || parameter instanceof ClassConstantReference)
			{
				params.add(((PhpReference) parameter).getSignature());
			}
			else if(parameter instanceof Variable || parameter instanceof FieldReference)
			{
				params.add(((PhpReference) parameter).getSignature());
			}
		}
		// With no usable arguments the key is "ø", so calls without arguments can still be mapped.
		final String param = params.size() == 0 ? "ø" : StringUtil.join(params, PARAM_SEPARATATOR);
		if(StringUtil.isEmpty(param))
		{
			return null;
		}
		// A key containing "|" (an argument with several possible signatures) yields no type.
		if(param.contains("|"))
		{
			return null;
		}
		// guard in case of Very Long Signatures
		if(subject.length() <= 200 && param.length() <= 100)
		{
			// The first alternative of the callee signature that has a map entry supplies the
			// inner map.
			final Map<String, String> map = StringUtil.split(subject, "|").stream().map(methods::get).filter(m -> m != null).findFirst().orElse(null);
			if(map != null)
			{
				// The exact argument key is tried first, then the pattern, index and element-index
				// rules, in that order.
				String target = map.get(param.replace(SEPARATOR, ESCAPED_SEPARATOR));
				if(target != null)
				{
					return new PhpType().add(target);
				}
				target = map.get(PATTERN_KEY);
				if(target != null)
				{
					// Example: template "$0Repo" with params ["User"] gives "UserRepo"; afterwards
					// each "@" is replaced by the first argument, or by "" if there is none.
					for(int i = 0; i < params.size(); i++)
					{
						target = StringUtil.replace(target, ARG_PATTERN + i, params.get(i));
					}
					target = StringUtil.replace(target, ONE_ARG_PATTERN, ContainerUtil.getOrElse(params, 0, ""));
					return new PhpType().add(target);
				}
				target = map.get(TYPE_KEY);
				if(target != null)
				{
					// The value is parsed as an index; an unparsable value becomes
					// Integer.MAX_VALUE, which is out of range and so gives "". For example "1"
					// with params ["a","B"] gives "B".
					return new PhpType().add(ContainerUtil.getOrElse(params, StringUtil.parseInt(target, Integer.MAX_VALUE), ""));
				}
				target = map.get(ELEMENT_TYPE_KEY);
				if(target != null)
				{
					return new PhpType().add(ContainerUtil.getOrElse(params, StringUtil.parseInt(target, Integer.MAX_VALUE), "")).elementType();
				}
			}
			// No entry or rule matched here, so a deferred type is emitted for each alternative,
			// e.g. "#π" + "#M#C\Foo.bar" + "." + "x". Alternatives that already carry "#π" are
			// dropped.
			String finalParam = param.replace(SEPARATOR, ESCAPED_SEPARATOR);
			@NotNull PhpType result = new PhpType();
			StringUtil.split(subject, "|").stream().filter(s -> !s.contains("#" + PATTERN_KEY)).map(s -> "#" + getKey() + s + SEPARATOR + finalParam).forEach(result::add);
			return result;
		}
		return null;
	}

	private static boolean hasMethodCandidates(Map<String, Map<String, String>> methods, String name)
	{
		final String finalName = "." + name;
		// Returns true when no method key ends in "." followed by the given name.
		return methods.keySet().stream().noneMatch(s -> s.startsWith("#M") && s.endsWith(finalName));
	}

	private static boolean hasFunctionOverride(Map<String, Map<String, String>> methods, String subject)
	{
		// Returns true when none of the "|" alternatives of the signature is a map key.
		return StringUtil.split(subject, "|").stream().noneMatch(methods::containsKey);
	}

	@Override
	public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project)
	{
		final Map<String, Map<String, String>> methods = getStaticMethodTypesMap(project);
		if(methods == null)
		{
			return null;
		}
		// lastIndexOf is used because the callee signature itself may contain dots, while the
		// argument key had its dots escaped in getType.
		final int separator = expression.lastIndexOf(SEPARATOR);
		if(separator >= 0)
		{
			final String refSignature = expression.substring(0, separator);
			// Resolves the callee and finds its inner map, possibly through its super members or
			// super classes.
			final Map<String, String> types = getTargets(refSignature, visited, depth, project);
			final PhpIndex index = PhpIndex.getInstance(project);
			if(types != null)
			{
				final String key = expression.substring(separator + 1).replace(SEPARATOR, ESCAPED_SEPARATOR);
				final List<String> keys = StringUtil.split(key, PARAM_SEPARATATOR);
				String type = types.get(key);
				// Keys starting with #D or #K are resolved through the index, and the unquoted
				// value of each resolved constant or field is tried as the key. Each element
				// overwrites the earlier result, even with null.
				if(type == null && (key.startsWith("#D") || key.startsWith("#K")))
				{
					final Collection<? extends PhpNamedElement> signature = index.getBySignature(key.replace(ESCAPED_SEPARATOR, SEPARATOR));
					for(PhpNamedElement element : signature)
					{
						if(element instanceof Constant)
						{
							type = types.get(StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Constant) element).getValuePresentation(), "")));
						}
						if(element instanceof Field)
						{
							type = types.get(StringUtil.unquoteString(StringUtil.defaultIfEmpty(((Field) element).getDefaultValuePresentation(), "")));
						}
					}
				}
				if(type == null)
				{
					type = types.get(PATTERN_KEY);
					if(type != null)
					{
						// Same placeholder substitution as in getType, applied to the parts of the
						// stored key.
						for(int i = 0; i < keys.size(); i++)
						{
							type = StringUtil.replace(type, ARG_PATTERN + i, keys.get(i));
						}
						type = StringUtil.replace(type, ONE_ARG_PATTERN, ContainerUtil.getOrElse(keys, 0, ""));
					}
					else
					{
						type = types.get(TYPE_KEY);
						if(type != null)
						{
							// For TYPE_KEY the value is an argument index, so the indexed
							// argument of the deferred key is the type.
							type = ContainerUtil.getOrElse(keys, StringUtil.parseInt(type, Integer.MAX_VALUE), "");
						}
						else
						{
							type = types.get(ELEMENT_TYPE_KEY);
							if(type != null)
							{
								// Unlike getType, this takes the element type of the whole key,
								// not of an indexed argument.
								type = new PhpType().add(key).elementType().toString();
							}
						}
					}
				}
				if(type == null)
				{
					// When nothing matched, the first argument itself is taken as the type name.
					type = ContainerUtil.getOrElse(keys, 0, "");
				}
				// Dots are restored. Each "|" part that contains "#" is resolved as a signature,
				// and any other part as an FQN.
				return StringUtil.split(type.replace(ESCAPED_SEPARATOR, SEPARATOR), "|").stream().
						flatMap(s -> s.contains("#") ? index.getBySignature(s).stream() : index.getAnyByFQN(s).stream()).collect(Collectors.toList());
			}
		}
		// A signature without a separator did not come from getType, so it resolves to nothing.
		return Collections.emptySet();
	}

	@Nullable
	private static Map<String, String> getTargets(String refSignature, Set<String> visited, int depth, Project project)
	{
		final Map<String, Map<String, String>> methods = getStaticMethodTypesMap(project);
		if(methods == null)
		{
			return null;
		}

		final Ref<Map<String, String>> types = new Ref<>();
		final Optional<? extends PhpNamedElement> targets = StringUtil.split(refSignature, "|").stream().flatMap(
				s -> PhpIndex.getInstance(project).getBySignature(s, visited, depth).stream()).findFirst();
		final PhpNamedElement target = targets.orElse(null);
		if(target instanceof Method)
		{
			PhpClassHierarchyUtils.HierarchyClassMemberProcessor processor = (classMember, subClass, baseClass) -> {
				types.set(methods.get("#M#C" + classMember.getFQN()));
				// Returning true while nothing is found keeps the hierarchy walk going; the first
				// match stops it.
				return types.isNull();
			};
			// The method itself is checked first, and super members are walked only when it has no
			// entry.
			if(processor.process((Method) target, null, null))
			{
				PhpClassHierarchyUtils.processSuperMembers((Method) target, processor);
			}
		}
		else if(target instanceof Function)
		{
			types.set(methods.get("#F" + target.getFQN()));
		}
		else if(target instanceof PhpClass)
		{
			types.set(methods.get(refSignature));
		}
		else if(target instanceof Variable)
		{
			final PhpClass phpClass = (PhpClass) ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getBySignature("#C" + target.getType().toStringResolved()));
			if(phpClass != null)
			{
				PhpClassHierarchyUtils.processSupers(phpClass, true, false, superClass -> {
					types.set(methods.get("#C" + superClass.getFQN()));
					return types.isNull();
				});
			}
		}
		return types.get();
	}

	@Nullable
	public static synchronized Map<String, Map<String, String>> getStaticMethodTypesMap(final Project project)
	{
		CachedValue<Map<String, Map<String, String>>> myStaticMethodTypesMap = project.getUserData(STATIC_FACTORY_TYPE_MAP);
		if(myStaticMethodTypesMap == null && !DumbService.isDumb(project))
		{
			myStaticMethodTypesMap = CachedValuesManager.getManager(project).createCachedValue(() -> {
				final Collection<PsiFile> files = getMetaFiles(project);
				if(files.size() > 0)
				{
					final Map<String, Map<String, String>> newMeta = PhpPBMetaBuilderNew.getMap(files);
					final Map<String, Map<String, String>> legacyMeta = PhpPBMetaBuilderLegacy.getMap(files);
					final Map<String, Map<String, String>> result = new THashMap<String, Map<String, String>>();
					result.putAll(legacyMeta);
					for(Map.Entry<String, Map<String, String>> entry : newMeta.entrySet())
					{
						final Map<String, String> current = result.get(entry.getKey());
						if(current != null)
						{
							current.putAll(entry.getValue());
						}
						else
						{
							result.put(entry.getKey(), entry.getValue());
						}
					}
					return new CachedValueProvider.Result<Map<String, Map<String, String>>>(Collections.unmodifiableMap(result), files.toArray());
				}
				// No meta files gives a null value, which callers treat as "no types".
				return null;
			}, false);

			project.putUserData(STATIC_FACTORY_TYPE_MAP, myStaticMethodTypesMap);
		}
		return myStaticMethodTypesMap != null ? myStaticMethodTypesMap.getValue() : null;
	}

	public static boolean isMeta(PsiElement element)
	{
		final PsiFile file1 = element.getContainingFile();
		if(!(file1 instanceof PhpFile))
		{
			return false;
		}
		final VirtualFile file = file1.getVirtualFile();
		if(file == null)
		{
			return false;
		}
		if(PhpLangUtil.equalsIgnoreCase(file.getNameSequence(), PHPSTORM_META_PHP))
		{
			return true;
		}
		final VirtualFile parent = file.getParent();
		return parent != null && PhpLangUtil.equalsIgnoreCase(parent.getNameSequence(), PHPSTORM_META_PHP);
	}

	@NotNull
	public static Collection<PsiFile> getMetaFiles(Project project)
	{
		Collection<PsiFile> cachedValue = CachedValuesManager.getManager(project).getCachedValue(project, () -> {
			Collection<PsiFile> files = new SmartList<>();
			final Collection<VirtualFile> filesByName = FilenameIndex.getVirtualFilesByName(project, PHPSTORM_META_PHP, PhpIndex.getInstance(project).getSearchScope());
			for(VirtualFile file : filesByName)
			{
				if(file.isDirectory())
				{
					Arrays.stream(file.getChildren()).map(f -> PsiManager.getInstance(project).findFile((VirtualFile) f)).forEach(files::add);
				}
				else
				{
					files.add(PsiManager.getInstance(project).findFile(file));
				}
			}
			return CachedValueProvider.Result.create(files, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
		});
		return cachedValue;
	}

	@Override
	public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result)
	{
		final ProcessingContext context = new ProcessingContext();
		final PsiElement position = parameters.getPosition();
		if(parameters.getCompletionType() == CompletionType.BASIC && PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).accepts(position, context))
		{
			Map<String, String> map = null;

			final ParameterListOwner parameterListOwner = PsiTreeUtil.getStubOrPsiParentOfType(position, ParameterListOwner.class);
			if(parameterListOwner instanceof FunctionReference)
			{
				map = getTargets(((FunctionReference) parameterListOwner).getSignature(), null, 0, position.getProject());
			}
			final ArrayIndex index = PsiTreeUtil.getStubOrPsiParentOfType(position, ArrayIndex.class);
			if(index != null && index.getParent() instanceof ArrayAccessExpression)
			{
				final PhpPsiElement value = ((ArrayAccessExpression) index.getParent()).getValue();
				if(value instanceof PhpReference)
				{
					map = getTargets(((PhpReference) value).getSignature(), null, 0, position.getProject());
				}
			}

			if(map != null)
			{
				for(String s : map.keySet())
				{
					result.addElement(LookupElementBuilder.create(s.replace(ESCAPED_SEPARATOR, SEPARATOR)).withTypeText(map.get(s), true));
				}
			}
		}
		super.fillCompletionVariants(parameters, result);
	}
}
