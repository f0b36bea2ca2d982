/*
 * Provides PHP completion helpers: opening the completion popup, adding namespace and class lookup
 * items from the PhpIndex, and wiring fully qualified name completion into EditorTextField
 * widgets. For text fields, an abstract provider splits the text before the caret into a parent
 * namespace and a short-name prefix and passes them to addSubNamespaces and the class adders. A
 * document listener reopens the popup when a backslash is typed at the end of the field. Private
 * stateless insert handlers decide what text reaches the document after a lookup item is chosen.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.ui.EditorTextField;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.util.PhpContractUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for completion providers.
 * <p/>
 * Provides different methods for searching classes, generating prefixes and so on.
 */
public class PhpCompletionUtil {

	public static final Object[] EMPTY_ARRAY = {};

	private PhpCompletionUtil() {
	}

	public static void invokeCompletion(Editor editor) {
		// Looks up the action registered as "CodeCompletion" and runs it directly on the editor's
		// project, as if the user had invoked it.
		final CodeInsightAction completeAction = (CodeInsightAction)ActionManager.getInstance().getAction("CodeCompletion");
		completeAction.actionPerformedImpl(editor.getProject(), editor);
	}

	public static void showCompletion(@NotNull InsertionContext context) {
		AutoPopupController.getInstance(context.getProject()).autoPopupMemberLookup(context.getEditor(), null);
	}

	public static void showCompletion(@NotNull Editor editor) {
		AutoPopupController.getInstance(editor.getProject()).autoPopupMemberLookup(editor, null);
	}

	public static void addSubNamespaces(@Nullable String namespaceName, @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex) {
		// A null namespace is treated as the empty string, and items get the shared namespace
		// insert handler.
		addSubNamespaces(namespaceName == null ? "" : namespaceName, result, phpIndex, PhpNamespaceInsertHandler.getInstance());
	}

	public static void addSubNamespaces(@NotNull String namespaceName, @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex,
										@Nullable InsertHandler<LookupElement> insertHandler) {
		// Collects every descendant namespace, not only direct children, so deeply nested
		// namespaces can be offered.
		Collection<String> phpNamespaces = getAllChildNamespaceNames(phpIndex, PhpLangUtil.toFQN(namespaceName));
		for (String namespace : phpNamespaces) {
			// do not show helpers namespace to the user
			if ("___PHPSTORM_HELPERS".equals(namespace)) {
				continue;
			}
			String shortName = PhpLangUtil.toShortName(namespace);
			// Strips the parent's presentable name from the front so the lookup string is relative
			// to the namespace already typed.
			String partialNamespaceName = StringUtil.trimStart(namespace, PhpLangUtil.toPresentableFQN(namespaceName));
			// An item is kept if either the relative name or the last segment matches the prefix,
			// so typing a short name still finds a deeply nested namespace.
			if (!result.getPrefixMatcher().prefixMatches(partialNamespaceName) && !result.getPrefixMatcher().prefixMatches(shortName)) {
				continue;
			}
			// The partial name becomes the lookup object, which
			// PhpNamespaceWithoutEndSeparatorInsertHandler later reads back, and the short name is
			// the lookup string.
			LookupElementBuilder element = LookupElementBuilder.create(partialNamespaceName, shortName).
					withPresentableText(shortName).withIcon(PhpIcons.NAMESPACE).
					withInsertHandler(insertHandler);
			// Nested namespaces show their full name as grey tail text, because their short name
			// alone is ambiguous.
			if (!PhpLangUtil.equalsClassNames(shortName, namespace)) {
				element = element.withTailText("(" + namespace + ")", true);
			}
			result.addElement(element);
		}
	}

	/**
	 * All sub namespaces of the given parent, at any depth
	 *
	 * @return Collection of sub namespaces
	 */
	@NotNull
	private static Collection<String> getAllChildNamespaceNames(@NotNull PhpIndex phpIndex, @NotNull String parent) {
		Collection<String> values = new ArrayList<String>();
		// A PriorityQueue hands out names in natural string order rather than by depth. Each child
		// is queued only after its parent has been polled, so the loop still reaches every
		// descendant the index reports.
		final Queue<String> toProcess = new PriorityQueue<String>();
		toProcess.add(parent);

		while (!toProcess.isEmpty()) {
			final String declNs = toProcess.poll();
			Collection<String> children = phpIndex.getChildNamespacesByParentName(declNs);
			for (String child : children) {
				// The child name is appended directly to the polled name, and a separator is added
				// before queuing, so the next index query gets the form "parent\child\".
				String childQualifiedName = declNs + child;
				toProcess.add(childQualifiedName + "\\");
				values.add(PhpLangUtil.toPresentableFQN(childQualifiedName));
			}
		}
		return values;
	}

	@NotNull
	public static Collection<PhpClass> filterByNamespace(@NotNull Collection<PhpClass> classes, @NotNull String namespaceFQN) {
		// Precondition: the namespace must already be fully qualified, as checked by
		// PhpContractUtil.
		PhpContractUtil.assertFqn(namespaceFQN);
		// Empty input is returned as is, without allocating a set.
		if (classes.size() == 0) {
			return classes;
		}

		Set<PhpClass> set = new THashSet<PhpClass>();
		for (PhpClass aClass : classes) {
			String classNamespace = aClass.getNamespaceName();
			// The class namespace is compared with its trailing separator removed. Only classes
			// directly in the namespace match; classes in its sub-namespaces do not.
			if (PhpLangUtil.equalsClassNames(namespaceFQN, StringUtil.trimEnd(classNamespace, "\\"))) {
				set.add(aClass);
			}
		}
		// The set collapses duplicate classes. When nothing matches, the shared empty set is
		// returned instead.
		return set.isEmpty() ? Collections.<PhpClass>emptySet() : set;
	}

	public static void installAutoCompletionAfterNamespaceSeparator(@NotNull final EditorTextField editorTextField,
																	@NotNull Disposable disposable) {
		editorTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void beforeDocumentChange(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				// Reacts only when the inserted fragment is exactly one backslash at the end of
				// the text. For example, typing it after "Foo" gives offset 3 and length 4. The
				// listener is removed when the disposable is disposed.
				if ("\\".equals(event.getNewFragment())) {
					if (event.getDocument().getTextLength() == event.getOffset() + 1) {
						showCompletion(editorTextField.getEditor());
					}
				}
			}
		}, disposable);
	}

	public static void installNamespaceCompletion(@NotNull final EditorTextField field, @Nullable String initialVariant,
												  @NotNull Disposable disposable) {
		final Project project = field.getProject();
		final TextFieldCompletionProvider provider = new PhpFullyQualifiedNameTextFieldCompletionProvider() {
			@Override
			protected void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
				PhpIndex phpIndex = PhpIndex.getInstance(project);
				// A separator is appended so addSubNamespaces queries the children of the typed
				// namespace. stopHere keeps other contributors from adding items to this field.
				addSubNamespaces(namespaceName + "\\", result, phpIndex, PhpNamespaceWithoutEndSeparatorInsertHandler.INSTANCE);
				result.stopHere();
			}
		};
		// Attaches the provider to the field with the initial text, or an empty string when none
		// is given.
		provider.apply(field, StringUtil.notNullize(initialVariant));
		installAutoCompletionAfterNamespaceSeparator(field, disposable);
	}

	public static void installClassCompletion(@NotNull final EditorTextField field, @Nullable String initialVariant,
											  @NotNull Disposable disposable) {
		final Project project = field.getProject();
		final TextFieldCompletionProvider provider = new PhpFullyQualifiedNameTextFieldCompletionProvider() {
			@Override
			protected void addCompletionVariants(@NotNull final String namespaceName, @NotNull String prefix, @NotNull CompletionResultSet result) {
				final PhpIndex phpIndex = PhpIndex.getInstance(project);
				// In the global namespace every matching class is offered with a handler that
				// writes its namespace in. Elsewhere, only classes directly in the typed namespace
				// are offered.
				if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
					// all classes
					addClasses(prefix, result, phpIndex);
				}
				else {
					// filterByNamespace classes by current namespace
					addClassesInNamespace(namespaceName, prefix, result, phpIndex);
				}
				// Namespace items append a separator after insertion, so the user can keep typing
				// into that namespace.
				addSubNamespaces(namespaceName + "\\", result, phpIndex, PhpNamespaceSeparatorAppenderInsertHandler.INSTANCE);
				result.stopHere();
			}
		};
		provider.apply(field, StringUtil.notNullize(initialVariant));
		installAutoCompletionAfterNamespaceSeparator(field, disposable);
	}

	public static void addClasses(@NotNull String namePrefix, @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex) {
		// CamelHumpMatcher filters the indexed names. One name can map to several classes in
		// different namespaces, and each of them becomes its own item.
		Collection<String> names = phpIndex.getAllClassNames(new CamelHumpMatcher(namePrefix));
		for (String name : names) {
			Collection<PhpClass> classes = phpIndex.getClassesByName(name);
			for (PhpClass aClass : classes) {
				result.addElement(new PhpClassLookupElement(aClass, true, PhpClassFullNameInsertHandler.INSTANCE));
			}
		}
	}

	public static void addClassesInNamespace(@NotNull String namespaceName, @NotNull String namePrefix,
											 @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex) {
		Collection<String> names = phpIndex.getAllClassNames(new CamelHumpMatcher(namePrefix));
		String namespaceFqn = PhpLangUtil.toFQN(namespaceName);
		// If the name cannot be turned into a fully qualified form, no classes are added.
		if (PhpLangUtil.isFqn(namespaceFqn)) {
			for (String name : names) {
				Collection<PhpClass> classes = phpIndex.getClassesByName(name);
				Collection<PhpClass> filtered = filterByNamespace(classes, namespaceFqn);
				for (PhpClass phpClass : filtered) {
					// No insert handler is set here, because the namespace is already in the
					// field.
					result.addElement(new PhpClassLookupElement(phpClass, false, null));
				}
			}
		}
	}

	/**
	 * Template for fully qualified name completion in a text field. The final overrides turn the
	 * raw text and caret offset into a namespace and a short-name prefix, and subclasses implement
	 * only the three-argument addCompletionVariants.
	 */
	private static abstract class PhpFullyQualifiedNameTextFieldCompletionProvider extends TextFieldCompletionProvider {

		private PhpFullyQualifiedNameTextFieldCompletionProvider() {
			super();
		}

		@Override
		final protected void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix,
												   @NotNull CompletionResultSet result) {
			// Only text before the caret counts. Its parent qualified name becomes the namespace,
			// while getPrefix keeps the last segment, so text such as "A\B\Fo" yields the parent
			// namespace and the prefix "Fo".
			String namespaceName = PhpLangUtil.getParentQualifiedName(text.substring(0, offset));
			addCompletionVariants(namespaceName, prefix, result);
		}

		@NotNull
		@Override
		final protected String getPrefix(@NotNull String currentTextPrefix) {
			return PhpLangUtil.toShortName(currentTextPrefix);
		}

		protected abstract void addCompletionVariants(@NotNull String namespaceName, @NotNull String prefix,
													  @NotNull CompletionResultSet result);
	}

	private static class PhpNamespaceWithoutEndSeparatorInsertHandler implements InsertHandler<LookupElement> {

		private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceWithoutEndSeparatorInsertHandler();

		@Override
		public void handleInsert(final InsertionContext context, final LookupElement item) {
			// The object is the partial namespace string set in addSubNamespaces, and it is
			// inserted as the qualifier.
			final Object qualifier = item.getObject();
			if (qualifier instanceof String) {
				PhpInsertHandlerUtil.insertQualifier(context, (String)qualifier);
			}
		}
	}

	private static class PhpClassFullNameInsertHandler implements InsertHandler<LookupElement> {

		private static final InsertHandler<LookupElement> INSTANCE = new PhpClassFullNameInsertHandler();

		@Override
		public void handleInsert(final InsertionContext context, LookupElement item) {
			final Object object = item.getObject();
			if (object instanceof PhpClass) {
				try {
					String namespaceFQN = ((PhpClass)object).getNamespaceName();
					// The leading separator is removed, and the namespace is inserted at the
					// item's start offset in front of the short class name the lookup inserted.
					final String namespaceName = StringUtil.trimStart(namespaceFQN, "\\");
					context.getDocument().insertString(context.getStartOffset(), namespaceName);
				}
				finally {
					// The commit sits in finally, so PSI is brought back in step with the document
					// even if the insertion throws.
					final PsiDocumentManager manager = PsiDocumentManager.getInstance(context.getProject());
					manager.commitDocument(context.getDocument());
				}
			}
		}
	}

	private static class PhpNamespaceSeparatorAppenderInsertHandler implements InsertHandler<LookupElement> {

		private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceSeparatorAppenderInsertHandler();

		@Override
		public void handleInsert(InsertionContext context, LookupElement item) {
			// Appends a namespace separator at the caret once the chosen namespace is in place.
			PhpInsertHandlerUtil.insertStringAtCaret(context, "\\");
		}
	}
}
