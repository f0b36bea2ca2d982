/*
 * Flags private PHP methods that nothing in their reachable scope calls, and offers a quick fix
 * that removes the method. The visitor from buildVisitor sorts each private method into one of
 * three cases. Constructors are reported only when a `new` of the class appears inside it, checked
 * by isObjectCreationExist. `__clone` is reported only when a `clone` of a value typed as the
 * class appears inside it, checked by isObjectCloneExist. Both of these are skipped unless the
 * matching option is switched off. Any other method is reported when no reference is found within
 * the scope built by constructSearchScope. OptionsPanel edits the two public skip flags directly
 * through its checkbox listeners.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedPrivateMethodInspection extends PhpInspection
{
	/**
	 * Caps how many trait-uses-trait levels processTraitUsage follows, so long or tangled trait
	 * chains cannot recurse without bound.
	 */
	private static final int MAX_TRAIT_INVESTIGATION_DEPTH = 20;
	private static final LocalQuickFix[] FIXES = {
			new PhpRemoveStatementQuickFix("method", Method.INSTANCEOF)
	};

	/**
	 * Public mutable options written by the OptionsPanel listeners and read by the visitor each
	 * time a constructor or `__clone` is visited.
	 */
	public boolean SKIP_CONSTRUCT_METHOD = true;
	public boolean SKIP_CLONE_METHOD = true;

	public class OptionsPanel
	{
		private JPanel myOptionsPanel;
		private JCheckBox constructMethodCheckBox;
		private JCheckBox cloneMethodCheckBox;

		/**
		 * setupUI runs first and builds both checkboxes; only afterwards are they synced from the
		 * option fields, so the stored flags win over the unchecked default that setupUI gives the
		 * constructor box.
		 */
		public OptionsPanel()
		{
			setupUI();

			constructMethodCheckBox.setSelected(SKIP_CONSTRUCT_METHOD);
			// Listeners hang on the button model and copy each toggle straight back into the outer
			// inspection's fields, so no separate apply step exists.
			constructMethodCheckBox.getModel().addChangeListener(
					new ChangeListener()
					{
						public void stateChanged(ChangeEvent changeEvent)
						{
							SKIP_CONSTRUCT_METHOD = constructMethodCheckBox.isSelected();
						}
					});
			cloneMethodCheckBox.setSelected(SKIP_CLONE_METHOD);
			cloneMethodCheckBox.getModel().addChangeListener(
					new ChangeListener()
					{
						public void stateChanged(ChangeEvent changeEvent)
						{
							SKIP_CLONE_METHOD = cloneMethodCheckBox.isSelected();
						}
					});
		}

		public JPanel getComponent()
		{
			return myOptionsPanel;
		}

		/**
		 * Builds a three-row grid: the constructor checkbox in row 0, the clone checkbox in row 1
		 * spanning both columns, and a spacer in row 2, column 1 taking the remaining space.
		 */
		private void setupUI()
		{
			JPanel panel = new JPanel();
			myOptionsPanel = panel;
			GridLayoutManager gridLayoutManager = new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false);
			panel.setLayout(gridLayoutManager);
			final JCheckBox checkBox = new JCheckBox();
			cloneMethodCheckBox = checkBox;
			loadButtonText(checkBox, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
					.getString("inspection.unused.private.method.option.ignore.clone"));
			GridConstraints gridConstraints = new GridConstraints();
			gridConstraints.setRow(1);
			gridConstraints.setColumn(0);
			gridConstraints.setRowSpan(1);
			gridConstraints.setColSpan(2);
			gridConstraints.setAnchor(8);
			gridConstraints.setFill(0);
			gridConstraints.setHSizePolicy(3);
			gridConstraints.setVSizePolicy(0);
			panel.add(checkBox, gridConstraints);
			final Spacer spacer = new Spacer();
			gridConstraints = new GridConstraints();
			gridConstraints.setRow(2);
			gridConstraints.setColumn(1);
			gridConstraints.setRowSpan(1);
			gridConstraints.setColSpan(1);
			gridConstraints.setAnchor(0);
			gridConstraints.setFill(2);
			gridConstraints.setHSizePolicy(1);
			gridConstraints.setVSizePolicy(6);
			panel.add(spacer, gridConstraints);
			final JCheckBox checkBox1 = new JCheckBox();
			constructMethodCheckBox = checkBox1;
			checkBox1.setSelected(false);
			loadButtonText(checkBox1, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
					.getString("inspection.unused.private.method.option.ignore.constructor"));
			gridConstraints = new GridConstraints();
			gridConstraints.setRow(0);
			gridConstraints.setColumn(0);
			gridConstraints.setRowSpan(1);
			gridConstraints.setColSpan(1);
			gridConstraints.setAnchor(8);
			gridConstraints.setFill(0);
			gridConstraints.setHSizePolicy(3);
			gridConstraints.setVSizePolicy(0);
			panel.add(checkBox1, gridConstraints);
		}

		public JComponent $$$getRootComponent$$$()
		{
			return myOptionsPanel;
		}


		/**
		 * Sets the button text with '&amp;' mnemonic markers removed; the first marked character
		 * becomes the button mnemonic. A doubled '&amp;' stands for a literal ampersand.
		 *
		 * @param button AbstractButton to localize
		 * @param text text from the resource bundle
		 */
		private void loadButtonText(final AbstractButton button, final String text)
		{
			final StringBuffer textWithoutMnemonic = new StringBuffer();
			boolean gotMnemonic = false;
			char mnemonic = '\0';
			int mnemonicIndex = -1;
			// Trace of "Ig&nore &&x": the first '&' is skipped and 'n' becomes the mnemonic at
			// index 2, and the "&&" pair yields one literal '&'. The result is the text "Ignore
			// &x".
			for (int i = 0; i < text.length(); i++)
			{
				if (text.charAt(i) == '&')
				{
					// Skips the '&' itself so that the character after it is what gets appended; a
					// lone trailing '&' hits the break and is dropped.
					i++;
					if (i == text.length())
					{
						break;
					}
					if (!gotMnemonic && text.charAt(i) != '&')
					{
						gotMnemonic = true;
						mnemonic = text.charAt(i);
						mnemonicIndex = textWithoutMnemonic.length();

					}
				}
				textWithoutMnemonic.append(text.charAt(i));
			}
			button.setText(textWithoutMnemonic.toString());

			if (gotMnemonic)
			{
				button.setMnemonic(mnemonic);
				button.setDisplayedMnemonicIndex(mnemonicIndex);
			}
		}

	}

	@NotNull
	public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly)
	{
		return new PhpElementVisitor()
		{
			@Override
			public void visitPhpMethod(Method method)
			{
				PsiElement namePsiElement = method.getNameIdentifier();
				// Methods with a missing or empty name have no element to anchor a problem on, so
				// they are ignored.
				if (namePsiElement == null || namePsiElement.getTextLength() == 0)
				{
					return;
				}

				if (!method.getAccess().isPrivate())
				{
					return;
				}

				final CharSequence name = method.getNameCS();
				final PhpClass clazz = method.getContainingClass();
				if (clazz == null)
				{
					return;
				}

				// Constructors are identified by method type rather than by name; only `__clone`
				// is matched by name, using PHP's method-name comparison.
				Method.MethodType methodType = method.getMethodType(false);
				if (methodType == Method.MethodType.CONSTRUCTOR)
				{
					// A private constructor can only be reached from inside its own class, so a
					// `new` of this class anywhere within it counts as use.
					if (!SKIP_CONSTRUCT_METHOD && !isObjectCreationExist(clazz))
					{
						registerProblem(namePsiElement);
					}
				}
				else if (PhpLangUtil.equalsMethodNames("__clone", name))
				{
					if (!SKIP_CLONE_METHOD && !isObjectCloneExist(clazz))
					{
						registerProblem(namePsiElement);
					}
				}
				else
				{
					boolean hasRefs = PhpPsiUtil.hasReferencesInSearchScope(
							constructSearchScope(clazz), method, new CommonProcessors.FindProcessor<PsiReference>()
					{
						// Returning true treats the reference as a real use. Any non-method
						// reference counts, and so does a call outside any method. A call from
						// inside a method with the same name, such as a recursive call, does not
						// count, so a method that only calls itself is still reported.
						protected boolean accept(PsiReference reference)
						{
							if (!(reference instanceof MethodReference))
							{
								return true;
							}

							// Walks up from the call to the nearest enclosing Method, stopping at
							// the class boundary, so a call placed directly in a class body gives
							// null.
							Method outerMethod = PhpPsiUtil.getParentByCondition((MethodReference) reference, true, Method.INSTANCEOF,
									PhpClass.INSTANCEOF
							);
							return outerMethod == null || !PhpLangUtil.equalsMethodNames(outerMethod.getNameCS(), name);
						}
					});
					if (!hasRefs)
					{
						registerProblem(namePsiElement);
					}
				}
			}

			@NotNull
			private SearchScope constructSearchScope(@NotNull final PhpClass clazz)
			{
				// A private trait method can be called from any class that uses the trait, so for
				// a trait the scope grows to every class and trait reached through trait usage,
				// plus the trait itself.
				if (clazz.isTrait())
				{
					HashSet<PhpClass> allUsages = ContainerUtil.newHashSet(clazz);
					processTraitUsage(clazz, allUsages, 0);
					return new LocalSearchScope(allUsages.toArray(PsiElement.EMPTY_ARRAY));
				}

				// For an ordinary class, the scope is the class body plus the bodies of the traits
				// it directly uses, since trait code runs as part of the class.
				return new LocalSearchScope(clazz).union(new LocalSearchScope(clazz.getTraits()));
			}

			private void processTraitUsage(@NotNull final PhpClass clazz, @NotNull Collection<PhpClass> allUsages, int depth)
			{
				// Example: trait A used by trait B, and B used by class C, gives {A, B, C}. A is
				// in the set from the caller, B and C are added here, and recursion continues only
				// into B because it is a trait.
				Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getTraitUsages(clazz);
				for (PhpClass aClass : classes)
				{
					// The visited check stops cycles and repeat visits when several traits share
					// users; depth bounds the recursion even when no cycle exists.
					if (!allUsages.contains(aClass))
					{
						allUsages.add(aClass);

						if (depth < MAX_TRAIT_INVESTIGATION_DEPTH && aClass.isTrait())
						{
							processTraitUsage(aClass, allUsages, depth + 1);
						}
					}
				}
			}

			private void registerProblem(@NotNull PsiElement namePsiElement)
			{
				// Highlights the method name as unused and attaches the removal fix; the message
				// is the same fixed text for all three cases.
				holder.registerProblem(namePsiElement, getDescriptionTemplate(), ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
			}
		};
	}

	/**
	 * Visits only the class's own tree, comparing each `new` target's FQN with this class's FQN;
	 * `new` expressions outside the class are not examined.
	 */
	private static boolean isObjectCreationExist(@NotNull final PhpClass clazz)
	{
		final String fqn = clazz.getFQN();
		PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor()
		{
			@Override
			public void visitPhpNewExpression(NewExpression expression)
			{
				ClassReference reference = expression.getClassReference();
				if (reference != null && PhpLangUtil.equalsClassNames(fqn, reference.getFQN()))
				{
					foundRef.set(true);
				}

				// The super call keeps the visitor descending into child expressions, so nested
				// `new` expressions are also checked.
				super.visitPhpNewExpression(expression);
			}
		};
		clazz.accept(visitor);

		return visitor.isReferenceFound();
	}

	private static boolean isObjectCloneExist(@NotNull final PhpClass clazz)
	{
		final String fqn = clazz.getFQN();
		PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor()
		{
			@Override
			public void visitPhpUnaryExpression(UnaryExpression expr)
			{
				ASTNode node = expr.getNode();
				// Unary expressions cover more than `clone`, so the node type filters to clone
				// expressions before looking at the operand.
				if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION)
				{
					PhpPsiElement value = expr.getValue();
					if (value instanceof PhpTypedElement)
					{
						PhpType phpType = ((PhpTypedElement) value).getType();
						// The operand's type may list several classes; `clone $x` with $x typed
						// `\A|\B` matches when this class is \A.
						for (String type : phpType.getTypes())
						{
							if (PhpLangUtil.equalsClassNames(type, fqn))
							{
								foundRef.set(true);
							}
						}
					}
				}

				super.visitPhpUnaryExpression(expr);
			}
		};
		clazz.accept(visitor);

		return visitor.isReferenceFound();
	}

	public JComponent createOptionsPanel()
	{
		return new OptionsPanel().getComponent();
	}

	@InspectionMessage
	private static String getDescriptionTemplate()
	{
		return PhpBundle.message("inspection.unused.private.method.problem.batch");
	}
}
