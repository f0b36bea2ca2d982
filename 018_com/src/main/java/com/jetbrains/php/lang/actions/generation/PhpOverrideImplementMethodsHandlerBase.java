/*
 * Generates PHP method stubs so that the class at the caret can override or implement inherited
 * methods. invoke collects candidate methods from the class hierarchy and from the root object
 * class, then drops every name the class already declares. It lets the user pick from a chooser,
 * builds the stub text, chooses an insertion point from the caret position, and inserts and
 * reformats the text inside a write action. In headless mode it skips the chooser and the hint and
 * generates every candidate. Subclasses supply the hint message and dialog title and may tighten
 * canOverrideOrImplement.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.ide.util.MemberChooser;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

abstract class PhpOverrideImplementMethodsHandlerBase implements LanguageCodeInsightActionHandler
{
	/**
	 * Offers the action only when PhpCodeEditUtil finds a class at the caret.
	 */
	public boolean isValidFor(Editor editor, PsiFile file)
	{

		if(PhpCodeEditUtil.findClassAtCaret(editor, file) == null)
		{
			return false;
		}
		return true;
	}

	public void invoke(@NotNull Project project, @NotNull final Editor editor, @NotNull final PsiFile file)
	{

		FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");

		// The element under the caret is captured before any edit, because it later decides where
		// the stubs are inserted.
		final PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());

		final PhpClass me = PhpCodeEditUtil.findClassAtCaret(editor, file);
		if(me == null)
		{
			return;
		}

		// Keyed by method name, so candidates stay unique and sorted alphabetically, and the first
		// method seen for a name wins.
		final TreeMap<String, Method> methodsToOverride = new TreeMap<String, Method>();
		final List<Method> ownMethods = new ArrayList<Method>();
		PhpClassHierarchyUtils.processMethods(me, me, new PhpClassHierarchyUtils.HierarchyMethodProcessor()
		{
			public boolean process(Method method, PhpClass base, PhpClass clazz)
			{
				// A method reported with a different base and declaring class is an inherited
				// candidate; otherwise it belongs to the target class and is removed afterwards.
				if(base != clazz)
				{
					String name = method.getName();
					if(methodsToOverride.containsKey(name))
					{
						// skip method with the same name
					}
					else if(canOverrideOrImplement(clazz, method))
					{
						methodsToOverride.put(name, method);
					}
				}
				else
				{
					ownMethods.add(method);
				}

				return true;
			}
		}, false);


		// add methods of the root
		final PhpClass object = PhpClassHierarchyUtils.getObject(project);
		if(object != null)
		{
			// Root object methods only fill in names that the hierarchy did not already supply.
			for(Method method : object.getMethods())
			{
				if(!methodsToOverride.containsKey(method.getName()))
				{
					methodsToOverride.put(method.getName(), method);
				}
			}
		}

		// Removal comes last so that both hierarchy and root methods already declared in the class
		// are excluded.
		for(Method m : ownMethods)
		{
			methodsToOverride.remove(m.getName());
		}

		if(methodsToOverride.isEmpty())
		{
			// Without a UI it returns silently instead of showing the hint.
			if(!ApplicationManager.getApplication().isHeadlessEnvironment())
			{
				HintManager.getInstance().showErrorHint(editor, getNoCandidatesHintMessage());
			}
			return;
		}


		Collection<PhpNamedElementNode> selectedElements = new ArrayList<PhpNamedElementNode>();
		for(Method m : methodsToOverride.values())
		{
			final PhpNamedElementNode node = new PhpNamedElementNode(m);
			selectedElements.add(node);
		}

		// In headless mode no chooser runs, so all candidates are generated in name order.
		if(!ApplicationManager.getApplication().isHeadlessEnvironment())
		{
			MemberChooser<PhpNamedElementNode> chooser = new MemberChooser<PhpNamedElementNode>(selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]),
					false, true, project)
			{
				{
					setTitle(PhpOverrideImplementMethodsHandlerBase.this.getDialogTitle());
					setCopyJavadocVisible(false);
				}
			};
			chooser.show();
			if(chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE)
			{
				return;
			}
			Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
			if(selected == null)
			{
				selectedElements = Collections.emptyList();
			}
			else
			{
				// The chooser's selection is re-sorted into source order before any text is built.
				selected = fixOrderToBeAsOriginalFiles(selected);
				selectedElements = selected;
			}
		}

		// construct methods text
		StringBuilder text = new StringBuilder();
		for(PhpNamedElementNode n : selectedElements)
		{
			Method m = (Method) n.getPsiElement();
			// Separates consecutive stubs with a newline.
			if(text.length() > 0)
			{
				text.append("\n");
			}
			text.append(PhpCodeUtil.createOverridingMethodText(m));
		}

		PsiElement child = null;
		// If the caret is inside a field or method, the stubs go before the sibling after that
		// member, skipping one whitespace node.
		final PhpClassMember member = PsiTreeUtil.getParentOfType(at, Field.class, Method.class);
		if(member != null)
		{
			child = member.getNextSibling();
			if(child instanceof PsiWhiteSpace)
			{
				child = child.getNextSibling();
			}
		}

		// Caret whitespace placed directly in the class body is accepted only if a field, a method
		// or a closing brace follows it before any opening brace. Accepted whitespace becomes the
		// insertion point and overrides the member-based choice.
		if(at instanceof PsiWhiteSpace && at.getParent() == me)
		{
			boolean okplace = false;
			for(PsiElement e = at.getNextSibling(); e != null; e = e.getNextSibling())
			{
				if(e instanceof Field || e instanceof Method)
				{
					okplace = true;
					break;
				}

				IElementType type = e.getNode().getElementType();
				if(type == PhpTokenTypes.chLBRACE)
				{
					break;
				}
				if(type == PhpTokenTypes.chRBRACE)
				{
					okplace = true;
					break;
				}
			}

			if(okplace)
			{
				child = at;
			}
		}

		// Fallback: insert before the class's last child, with an extra trailing newline.
		if(child == null)
		{
			child = me.getLastChild();
			text.append("\n");
		}

		if(child != null)
		{
			final ASTNode childNode = child.getNode();
			assert childNode != null;
			ASTNode prevNode = childNode.getTreePrev();
			if(prevNode != null)
			{
				// A line comment right before the insertion point would otherwise share its line
				// with the first stub, so a leading newline is added.
				if(prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT)
				{
					text.insert(0, '\n');
				}
			}
		}


		final int textOffset = child.getTextRange().getStartOffset();
		// The zero-width marker is greedy to the right, so it grows over the inserted text and
		// later yields the range to reformat.
		final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
		rangeMarker.setGreedyToRight(true);

		editor.getCaretModel().moveToOffset(textOffset);

		ApplicationManager.getApplication().runWriteAction(new Runnable()
		{
			public void run()
			{
				EditorModificationUtil.insertStringAtCaret(editor, text.toString());

				// Committing makes the PSI match the document before reformatting; the range end
				// is extended by one character past the inserted text.
				PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
				CodeStyleManager.getInstance(project).reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);
			}
		});
	}

	/**
	 * Within one file, nodes are ordered by text offset, for example 40 before 120; across files
	 * they are ordered by file name.
	 */
	private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected)
	{
		selected = new ArrayList<PhpNamedElementNode>(selected);
		Collections.sort((List<PhpNamedElementNode>) selected, new Comparator<PhpNamedElementNode>()
		{
			public int compare(PhpNamedElementNode o1, PhpNamedElementNode o2)
			{
				final PsiElement psiElement = o1.getPsiElement();
				final PsiElement psiElement2 = o2.getPsiElement();

				final PsiFile containingFile = psiElement.getContainingFile();
				final PsiFile containingFile2 = psiElement2.getContainingFile();
				if(containingFile == containingFile2)
				{
					return psiElement.getTextOffset() - psiElement2.getTextOffset();
				}
				else
				{
					return containingFile.getName().compareTo(containingFile2.getName());
				}
			}
		});
		return selected;
	}

	protected abstract String getNoCandidatesHintMessage();

	/**
	 * By default rejects methods that methodCanHaveOverride refuses and methods marked final.
	 */
	protected boolean canOverrideOrImplement(PhpClass baseClass, Method method)
	{
		if(!PhpClassHierarchyUtils.methodCanHaveOverride(method))
		{
			return false;
		}
		if(method.getModifier().isFinal())
		{
			return false;
		}
		return true;
	}

	protected abstract String getDialogTitle();

	/**
	 * invoke opens a dialog and runs its own write action, so the handler must not start inside
	 * one.
	 */
	public boolean startInWriteAction()
	{
		return false;
	}

}
