/*
 * Keeps a class-only PHP diagram model. The constructor seeds it with a class and its ancestors,
 * and later add and remove calls only edit two maps of smart pointers keyed by short class name.
 * updateDataModel turns those maps into nodes, then into generalization, realization, interface
 * and trait edges to the nearest shown ancestor. refreshDataModel backs up and clears the node and
 * edge sets before that rebuild and merges the backup in afterwards, so equal objects survive.
 * createEdge edits the PHP code inside a diagram command and adds its edge at once.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlDataModel extends DiagramDataModel<PhpClass> {

	/**
	 * Classes to show and classes the user hid, keyed by getName. A later class with the same name
	 * replaces the earlier entry, and findNode also matches on the name alone.
	 */
	private final Map<String, SmartPsiElementPointer<PhpClass>> classesAddedByUser = new HashMap<String, SmartPsiElementPointer<PhpClass>>();
	private final Map<String, SmartPsiElementPointer<PhpClass>> classesRemovedByUser = new HashMap<String, SmartPsiElementPointer<PhpClass>>();
	private final SmartPsiElementPointer<PhpClass> myInitialElement;
	private final VirtualFile myEditorFile;
	private final SmartPointerManager spManager;

	private final boolean showDependencies = false;

	/**
	 * Seeds the added map with the class and all its ancestors; updateDataModel builds the nodes
	 * later.
	 */
	public PhpUmlDataModel(PhpClass phpClass, VirtualFile file) {
		super(phpClass.getProject(), PhpUmlProvider.getInstance());
		myEditorFile = file;

		spManager = SmartPointerManager.getInstance(getProject());
		myInitialElement = spManager.createSmartPsiElementPointer(phpClass);

		Set<PhpClass> classes = getAllParentsForClass(phpClass);
		for (PhpClass aClass : classes) {
			classesAddedByUser.put(aClass.getName(), spManager.createSmartPsiElementPointer(aClass));
		}

	}

	private final Collection<DiagramNode<PhpClass>> myNodes = new HashSet<DiagramNode<PhpClass>>();
	private final Collection<DiagramEdge<PhpClass>> myEdges = new HashSet<DiagramEdge<PhpClass>>();
	private final Collection<DiagramEdge<PhpClass>> myDependencyEdges = new HashSet<DiagramEdge<PhpClass>>();

	/**
	 * Previous build, kept only between clearAll and the merge at the end of updateDataModel.
	 */
	private final Collection<DiagramNode<PhpClass>> myNodesOld = new HashSet<DiagramNode<PhpClass>>();
	private final Collection<DiagramEdge<PhpClass>> myEdgesOld = new HashSet<DiagramEdge<PhpClass>>();
	private final Collection<DiagramEdge<PhpClass>> myDependencyEdgesOld = new HashSet<DiagramEdge<PhpClass>>();

	@NotNull
	public Collection<DiagramNode<PhpClass>> getNodes() {
		return myNodes;
	}

	@NotNull
	public Collection<DiagramEdge<PhpClass>> getEdges() {
		// Returns myEdges itself when there are no dependency edges, otherwise a new union set
		// that does not write back to the model.
		if (myDependencyEdges.isEmpty()) {
			return myEdges;
		}
		Collection<DiagramEdge<PhpClass>> allEdges = new HashSet<DiagramEdge<PhpClass>>(myEdges);
		allEdges.addAll(myDependencyEdges);
		return allEdges;
	}

	@NotNull
	@NonNls
	public String getNodeName(DiagramNode<PhpClass> node) {
		// Expects every node to hold a class; the text is "Class" plus its name.
		return "Class " + node.getIdentifyingElement().getName();
	}

	public void removeNode(DiagramNode<PhpClass> node) {
		removeElement(node.getIdentifyingElement());
	}

	public void removeEdge(DiagramEdge<PhpClass> edge) {
	}

	/**
	 * clearAll backs up before updateDataModel refills the sets, which the merge at its end needs.
	 */
	public void refreshDataModel() {
		clearAll();
		updateDataModel();
	}

	@NotNull
	public ModificationTracker getModificationTracker() {
		// Any PSI change in the project counts as a change of this model.
		PsiModificationTracker modificationTracker = PsiManager.getInstance(getProject()).getModificationTracker();
		return modificationTracker;
	}

	private void clearAll() {
		clearAndBackup(myNodes, myNodesOld);
		clearAndBackup(myEdges, myEdgesOld);
		clearAndBackup(myDependencyEdges, myDependencyEdgesOld);
	}

	/**
	 * Refuses null or invalid classes, the class PhpLangUtil.isObject accepts, and classes whose
	 * removed pointer resolves to an equal element; every other class is shown.
	 */
	private boolean isAllowedToShow(PhpClass phpClass) {
		if (phpClass == null || !phpClass.isValid())
			return false;


		if (PhpLangUtil.isObject(phpClass))
			return false;

		for (SmartPsiElementPointer<PhpClass> pointer : classesRemovedByUser.values()) {
			if (phpClass.equals(pointer.getElement()))
				return false;
		}


		PsiElement initialElement = getInitialElement();

		if (initialElement instanceof PhpClass && equals(phpClass, (PhpClass) initialElement)) {
			return true;
		}
		else return true;
	}

	/**
	 * Compares by short name, after checking that both classes are non-null and valid.
	 */
	private static boolean equals(PhpClass one, PhpClass another) {
		return one != null && one.isValid() && another != null && another.isValid() && one.getName().equals(another.getName());
	}

	/**
	 * All nodes are made first, because every edge pass looks up its ends with findNode by name.
	 * Example for the superclass walk: C extends B extends A with B hidden gives one
	 * GENERALIZATION edge from C to A.
	 */
	public synchronized void updateDataModel() {
		Set<PhpClass> classes = getAllClasses();
		Set<String> interfaces = new HashSet<String>();



		for (PhpClass phpClass : classes) {
			if (isAllowedToShow(phpClass))
				myNodes.add(new PhpUmlNode(phpClass, getProvider()));
			if (phpClass.isInterface()) {
				interfaces.add(phpClass.getName());
			}
		}

		for (PhpClass phpClass : classes) {
			if (isGeneralizationEdgeAllowed(phpClass)) {
				DiagramNode<PhpClass> source = findNode(phpClass);
				DiagramNode<PhpClass> target = null;
				PhpClass superClass = phpClass.getSuperClass();
				while (target == null && superClass != null) {
					target = findNode(superClass);
					superClass = superClass.getSuperClass();
				}
				if (source != null && target != null && source != target) {
					addEdge(source, target, PhpUmlRelationships.GENERALIZATION);
				}
			}

			for (PhpClass aClass : phpClass.getImplementedInterfaces()) {
				if (interfaces.contains(aClass.getName())) {
					DiagramNode<PhpClass> source = findNode(phpClass);
					DiagramNode<PhpClass> target = findNode(aClass);
					if (source != null && target != null && source != target) {
						addEdge(source, target, phpClass.isInterface() ? PhpUmlRelationships.INTERFACE_GENERALIZATION : PhpUmlRelationships.REALIZATION);
					}
				}
			}

			// Interfaces link to the nearest shown interfaces above them. Classes collect their
			// interfaces, their traits and the interfaces of hidden superclasses up to the first
			// shown one.
			if (phpClass.isInterface()) {
				Set<PhpClass> found = new HashSet<PhpClass>();
				findNearestInterfaces(phpClass, interfaces, found);

				for (PhpClass aClass : found) {
					DiagramNode<PhpClass> source = findNode(phpClass);
					DiagramNode<PhpClass> target = findNode(aClass);
					if (source != null && target != null && source != target) {
						addEdge(source, target, PhpUmlRelationships.INTERFACE_GENERALIZATION);
					}
				}
			}
			else {
				Set<PhpClass> inters = new HashSet<PhpClass>();

				ContainerUtil.addAll(inters, phpClass.getImplementedInterfaces());
				ContainerUtil.addAll(inters, phpClass.getTraits());

				PhpClass cur = phpClass.getSuperClass();
				while (cur != null && findNode(cur) == null) {

					ContainerUtil.addAll(inters, cur.getImplementedInterfaces());
					cur = cur.getSuperClass();
				}

				ArrayList<PhpClass> faces = new ArrayList<PhpClass>(inters);
				while (!faces.isEmpty()) {
					PhpClass inter = faces.get(0);

					if (findNode(inter) != null) {
						DiagramNode<PhpClass> source = findNode(phpClass);
						DiagramNode<PhpClass> target = findNode(inter);
						if (source != null && target != null && source != target)
							addEdge(source, target, inter.isTrait() ? PhpUmlRelationships.INCLUDE : PhpUmlRelationships.REALIZATION);
						faces.remove(inter);
						continue;
					}

					faces.remove(inter);
					ContainerUtil.addAll(faces, inter.getImplementedInterfaces());
				}
			}

		}

		mergeWithBackup(myNodes, myNodesOld);
		mergeWithBackup(myEdges, myEdgesOld);
		mergeWithBackup(myDependencyEdges, myDependencyEdgesOld);
	}

	/**
	 * Empties target after copying it into a freshly cleared backup.
	 */
	private static <T> void clearAndBackup(final Collection<T> target, final Collection<T> backup) {
		backup.clear();
		backup.addAll(target);
		target.clear();
	}

	/**
	 * Wherever the rebuild made an element equal to an old one, the old instance goes back in,
	 * keeping object identity across refreshes.
	 */
	private static <T> void mergeWithBackup(final Collection<T> target, final Collection<T> backup) {
		for (final T t : backup) {
			if (target.contains(t)) {
				target.remove(t);
				target.add(t);
			}
		}
	}

	/**
	 * Collects, on each branch of getImplementedInterfaces, the first interface whose name is in
	 * interfaces, skipping hidden ones in between.
	 */
	private static void findNearestInterfaces(PhpClass phpClass, Set<String> interfaces, Set<PhpClass> found) {

		for (PhpClass aClass : phpClass.getImplementedInterfaces()) {
			if (interfaces.contains(aClass.getName()))
				found.add(aClass);
			else {
				findNearestInterfaces(aClass, interfaces, found);
			}
		}


	}


	private static boolean isGeneralizationEdgeAllowed(PhpClass phpClass) {
		return !phpClass.isInterface();
	}


	public void addEdge(final DiagramNode<PhpClass> from, final DiagramNode<PhpClass> to, final DiagramRelationshipInfo relationship) {
		addEdge(from, to, relationship, myEdges);
	}

	/**
	 * Skips the add when storage already holds an edge with the same source, target and
	 * relationship, compared by reference.
	 */
	private static void addEdge(DiagramNode<PhpClass> from, DiagramNode<PhpClass> to, DiagramRelationshipInfo relationship, Collection<DiagramEdge<PhpClass>> storage) {
		for (DiagramEdge<PhpClass> edge : storage) {
			if (edge.getSource() == from &&
					edge.getTarget() == to &&
					edge.getRelationship() == relationship)
				return;
		}
		storage.add(new PhpUmlEdge(from, to, relationship));
	}


	/**
	 * Resolves the added pointers, then drops unresolved pointers, invalid classes and classes
	 * whose removed pointer resolves to them.
	 */
	private Set<PhpClass> getAllClasses() {
		Set<PhpClass> classes = new HashSet<PhpClass>();
		for (SmartPsiElementPointer<PhpClass> pointer : classesAddedByUser.values()) {
			classes.add(pointer.getElement());
		}
		classes.remove(null);

		Set<PhpClass> temp = new HashSet<PhpClass>();

		classes.remove(null);
		for (PhpClass aClass : classes) {
			if (!aClass.isValid())
				temp.add(aClass);
		}

		for (SmartPsiElementPointer<PhpClass> cls : classesRemovedByUser.values()) {
			classes.remove(cls.getElement());
		}

		classes.removeAll(temp);


		return classes;
	}

	private static Set<PhpClass> getAllParentsForClass(PhpClass cl) {
		Set<PhpClass> classes = new HashSet<PhpClass>();
		return findAllParentsForClass(cl, classes);
	}

	/**
	 * A shared set accumulates the class, its superclass chain and their interfaces. Interfaces
	 * with a superclass are followed recursively; the others are added only for a non-interface
	 * class.
	 */
	private static Set<PhpClass> findAllParentsForClass(@NotNull PhpClass clazz, @NotNull Set<PhpClass> found) {
		found.add(clazz);
		for (PhpClass phpClass : clazz.getImplementedInterfaces()) {
			if (phpClass.getSuperClass() != null) {
				found.add(phpClass);
				found.addAll(findAllParentsForClass(phpClass, found));
			} else if (!clazz.isInterface()) {
				found.add(phpClass);
			}
		}
		clazz = clazz.getSuperClass();
		if (clazz != null)
			findAllParentsForClass(clazz, found);

		return found;
	}


	/**
	 * Linear scan by short name, so a different class with the same name finds the same node.
	 */
	@Nullable
	public DiagramNode<PhpClass> findNode(PhpClass phpClass) {
		for (DiagramNode<PhpClass> node : myNodes) {
			PhpClass element = node.getIdentifyingElement();
			String fqn = element.getName();
			if (fqn.equals(phpClass.getName())) {
				return node;
			}
		}
		return null;
	}


	public boolean contains(PhpClass phpClass) {
		return findNode(phpClass) != null;
	}

	public void dispose() {
	}

	/**
	 * A class without a node only loses its added entry. A class with a node loses its edges and
	 * node at once, and is marked removed so that rebuilds skip it.
	 */
	public void removeElement(PhpClass phpClass) {
		DiagramNode node = findNode(phpClass);
		if (node == null) {
			classesAddedByUser.remove(phpClass.getName());
			return;
		}

		Collection<DiagramEdge> edges = new ArrayList<DiagramEdge>();
		for (DiagramEdge edge : myEdges) {
			if (edge.getTarget() != node && edge.getSource() != node)
				continue;
			edges.add(edge);
		}
		myEdges.removeAll(edges);
		myNodes.remove(node);


		classesRemovedByUser.put(phpClass.getName(), spManager.createSmartPsiElementPointer(phpClass));
		classesAddedByUser.remove(phpClass.getName());
	}

	/**
	 * Null when the pointer no longer resolves to a valid element.
	 */
	@Nullable
	public PsiElement getInitialElement() {
		if (myInitialElement == null)
			return null;
		PsiElement element = myInitialElement.getElement();
		if (element != null && element.isValid())
			return element;
		else
			return null;
	}

	@Override
	public boolean hasElement(PhpClass phpClass) {
		return findNode(phpClass) != null;
	}

	@Override
	@Nullable
	public DiagramNode<PhpClass> addElement(PhpClass phpClass) {
		return addElement(phpClass, true);
	}

	/**
	 * Records the class by name and undoes an earlier removal. The returned node is not stored in
	 * myNodes; the kept node comes from the next updateDataModel.
	 */
	@Nullable
	public DiagramNode<PhpClass> addElement(PhpClass phpClass, boolean createNodeInBuilder) {
		if (findNode(phpClass) != null) {
			return null;
		}
		SmartPsiElementPointer<PhpClass> pointer = spManager.createSmartPsiElementPointer(phpClass);
		String fqn = phpClass.getName();
		classesAddedByUser.put(fqn, pointer);
		classesRemovedByUser.remove(fqn);


		return new PhpUmlNode(phpClass, getProvider());
	}

	public boolean isPsiListener() {
		return true;
	}

	/**
	 * The relationship follows the target: to an interface it is INTERFACE_GENERALIZATION from an
	 * interface and REALIZATION from a class; to a class it is GENERALIZATION. A target equivalent
	 * to the source class returns null without a command.
	 */
	public DiagramEdge<PhpClass> createEdge(@NotNull final DiagramNode<PhpClass> from, @NotNull final DiagramNode<PhpClass> to) {
		final String[] errorHolder = new String[1];
		final PhpClass fromClass = from.getIdentifyingElement();
		final PhpClass toClass = to.getIdentifyingElement();


		final DiagramRelationshipInfo relationship;
		final String commandName;
		final PhpClass parent = to.getIdentifyingElement();
		final PhpClass child = from.getIdentifyingElement();

		if (parent.isInterface()) {
			relationship = child.isInterface() ? PhpUmlRelationships.INTERFACE_GENERALIZATION : PhpUmlRelationships.REALIZATION;
			commandName = fromClass.getName() + (child.isInterface() ? " extends " : " implements ") + toClass.getName();
		} else {
			if (fromClass.isEquivalentTo(toClass)) {
				return null;
			}
			relationship = PhpUmlRelationships.GENERALIZATION;
			commandName = fromClass.getName() + " extends " + toClass.getName();
		}


		// Runs as a diagram command bound to the source file. It edits the code, and on success
		// adds the edge and updates the builder. On error it throws in unit test mode, and
		// otherwise shows a dialog and yields null.
		Callable<PhpUmlEdge> callable = new Callable<PhpUmlEdge>() {
			@Override
			public PhpUmlEdge call() throws Exception {
				try {
					// An IncorrectOperationException is recorded as an error too, so no edge is
					// added.
					errorHolder[0] = PhpUmlUtil.createInheritanceBetween(fromClass, toClass);
				} catch (IncorrectOperationException e) {
					errorHolder[0] = e.getMessage() != null ? e.getMessage() : e.toString();
				}

				if (errorHolder[0] != null) {
					if (ApplicationManager.getApplication().isUnitTestMode()) {
						throw new Exception(errorHolder[0]);
					} else {
						Messages.showErrorDialog(
								from.getIdentifyingElement().getProject(), errorHolder[0], PhpBundle.message("error.cant.create.edge"));
						return null;
					}
				} else {
					PhpUmlEdge edge = new PhpUmlEdge(from, to, relationship);
					myEdges.add(edge);

					DiagramBuilder builder = getBuilder();
					if (builder != null) {
						builder.update(true, false);
					}
					return edge;
				}
			}
		};

		return DiagramAction.performCommand(getBuilder(), callable, commandName, null, from.getIdentifyingElement().getContainingFile());
	}
}
