/*
 * Builds and maintains a PHP diagram of classes and directories. The constructor and the add,
 * remove, expand and collapse operations only edit four maps of smart pointers keyed by FQN, which
 * record what the user wants shown or hidden. updateDataModel turns those maps into nodes
 * (directories first, then allowed classes) and then into generalization, realization, interface
 * and trait edges to the nearest shown ancestor. refreshDataModel backs up and clears the node and
 * edge sets before the rebuild and merges the backup back in afterwards, so equal objects survive
 * the rebuild. createEdge is separate: it edits the PHP code through a command and adds its edge
 * at once.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.project.ProjectKt;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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

/**
 * Nodes identify PhpClass or PsiDirectory elements; addElement also accepts a PhpFile, which it
 * expands into its classes.
 */
public class PhpUmlDataModel extends DiagramDataModel<PsiElement> {
  /**
   * Classes to show, keyed by FQN, so adding a class again replaces its pointer instead of
   * duplicating it. Entries in classesRemovedByUser take priority, because getAllClasses and
   * isAllowedToShow both drop removed classes.
   */
  private final Map<String, SmartPsiElementPointer<PhpClass>> classesAddedByUser = new HashMap<>();
  private final Map<String, SmartPsiElementPointer<PhpClass>> classesRemovedByUser = new HashMap<>();
  /**
   * Directories shown as single collapsed nodes, keyed by the FQN from PhpUmlUtil. Expanding moves
   * an entry to directoriesRemovedByUser, and adding or collapsing moves it back.
   */
  private final Map<String, SmartPsiElementPointer<PsiDirectory>> directoriesAddedByUser = new HashMap<>();
  private final Map<String, SmartPsiElementPointer<PsiDirectory>> directoriesRemovedByUser = new HashMap<>();

  private final SmartPsiElementPointer<PsiElement> myInitialElement;
  private final VirtualFile myEditorFile;
  private final SmartPointerManager spManager;
  /**
   * Current nodes and edges, filled by updateDataModel and read by findNode, so the edge passes
   * only see nodes built earlier in the same rebuild.
   */
  private final Collection<DiagramNode<PsiElement>> myNodes = new HashSet<>();
  private final Collection<DiagramEdge<PsiElement>> myEdges = new HashSet<>();
  private final Collection<DiagramEdge<PsiElement>> myDependencyEdges = new HashSet<>();
  /**
   * Previous build, kept between clearAll and the merge at the end of updateDataModel so that
   * earlier instances can be put back; each refresh overwrites it.
   */
  private final Collection<DiagramNode<PsiElement>> myNodesOld = new HashSet<>();
  private final Collection<DiagramEdge<PsiElement>> myEdgesOld = new HashSet<>();
  private final Collection<DiagramEdge<PsiElement>> myDependencyEdgesOld = new HashSet<>();
  private SmartPsiElementPointer<PsiElement> initialPackage = null;

  /**
   * Seeds the user maps from the element the diagram opened on. A class brings itself and all its
   * ancestors; a directory brings its subdirectories as collapsed entries and the classes of its
   * PHP files with their ancestors. Any other element leaves the maps empty. Nodes are not built
   * here; updateDataModel builds them.
   */
  public PhpUmlDataModel(Project project, @Nullable PsiElement element, @Nullable final VirtualFile file) {
    super(project, PhpUmlProvider.getInstance());
    myEditorFile = file;
    spManager = SmartPointerManager.getInstance(getProject());
    myInitialElement = element != null ? spManager.createSmartPsiElementPointer(element) : null;

    if (element instanceof PhpClass) {
      Set<PhpClass> classes = getAllParentsForClass((PhpClass)element);
      for (PhpClass aClass : classes) {
        classesAddedByUser.put(aClass.getFQN(), spManager.createSmartPsiElementPointer(aClass));
      }
    }

    if (element instanceof PsiDirectory) {
      initialPackage = spManager.createSmartPsiElementPointer(element);

      for (PsiElement child : element.getChildren()) {
        // The project store directory is skipped, so project settings never appear as a package.
        if (child instanceof PsiDirectory && !((PsiDirectory)child).getVirtualFile().equals(ProjectKt.getProjectStoreDirectory(((PsiDirectory)element).getVirtualFile()))) {
          directoriesAddedByUser.put(PhpUmlUtil.getFQN(child), spManager.createSmartPsiElementPointer((PsiDirectory)child));
        }
        else if (child instanceof PhpFile) {
          Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)child);
          for (PhpClass it : classes) {
            classesAddedByUser.put(it.getFQN(), spManager.createSmartPsiElementPointer(it));

            Set<PhpClass> parentsForClass = getAllParentsForClass(it);
            for (PhpClass parent : parentsForClass) {
              classesAddedByUser.put(parent.getFQN(), spManager.createSmartPsiElementPointer(parent));
            }
          }
        }
      }
    }
  }

  /**
   * True only when both classes are non-null and valid and share an FQN; two null or invalid
   * classes compare false.
   */
  private static boolean equals(PhpClass one, PhpClass another) {
    return one != null && one.isValid() && another != null && another.isValid() && one.getFQN().equals(another.getFQN());
  }

  /**
   * Backup is cleared first, so it never keeps elements from an earlier refresh; target ends up
   * empty.
   */
  private static <T> void clearAndBackup(Collection<T> target, Collection<T> backup) {
    backup.clear();
    backup.addAll(target);
    target.clear();
  }

  /**
   * For each backed-up element that has an equal one in target, the remove and add put the old
   * instance back in place of the new one, so node and edge objects from before the refresh keep
   * their identity. Backed-up elements with no equal in the new build are dropped.
   */
  private static <T> void mergeWithBackup(Collection<T> target, Collection<T> backup) {
    for (T t : backup) {
      if (target.contains(t)) {
        target.remove(t);
        target.add(t);
      }
    }
  }

  /**
   * Recurses through getImplementedInterfaces and collects, on each branch, the first interface
   * whose FQN is in interfaces, so edges skip hidden interfaces. Example: phpClass has J, J is not
   * in the set and J has K, which is: found becomes {K}.
   */
  private static void findNearestInterfaces(PhpClass phpClass, Set<String> interfaces, Set<PhpClass> found) {
    for (PhpClass inter : phpClass.getImplementedInterfaces()) {
      if (interfaces.contains(inter.getFQN())) {
        found.add(inter);
      }
      else findNearestInterfaces(inter, interfaces, found);
    }
  }

  private static boolean isGeneralizationEdgeAllowed(@NotNull PhpClass phpClass) {
    if (!phpClass.isInterface()) {
      return true;
    }
    return false;
  }

  /**
   * Skips the add when storage already holds an edge with the same source, target and
   * relationship, all compared by reference, so repeated passes add no duplicates.
   */
  private static void addEdge(DiagramNode<PsiElement> from,
                              DiagramNode<PsiElement> to,
                              DiagramRelationshipInfo relationship,
                              Collection<DiagramEdge<PsiElement>> storage) {
    for (DiagramEdge<PsiElement> edge : storage) {
      if (edge.getSource() == from && edge.getTarget() == to && edge.getRelationship() == relationship) {
        return;
      }
    }

    storage.add(new PhpUmlEdge(from, to, relationship));
  }

  private static Set<PhpClass> getAllParentsForClass(PhpClass cl) {
    return findAllParentsForClass(cl, new HashSet<>());
  }

  @NotNull
  private static Set<PhpClass> findAllParentsForClass(@NotNull PhpClass clazz, @NotNull Set<PhpClass> found) {
    found.add(clazz);
    for (PhpClass phpClass : clazz.getImplementedInterfaces()) {
      if (phpClass.getSuperClass() != null) {
        found.add(phpClass);
        found.addAll(findAllParentsForClass(phpClass, found));
      }
      else {
        if (!clazz.isInterface()) {
          found.add(phpClass);
        }
      }

    }

    // Stops when a class reports itself as its own superclass, which would otherwise recurse
    // without end.
    if (clazz == clazz.getSuperClass()) {
      return found;
    }

    clazz = clazz.getSuperClass();
    if (clazz != null) {

      findAllParentsForClass(clazz, found);
    }

    return found;
  }

  @NotNull
  @Override
  public Collection<DiagramNode<PsiElement>> getNodes() {
    return myNodes;
  }

  /**
   * Returns the live myEdges set when there are no dependency edges; otherwise it returns a new
   * set holding both, so changes to that result do not reach the model.
   */
  @NotNull
  @Override
  public Collection<DiagramEdge<PsiElement>> getEdges() {
    if (myDependencyEdges.isEmpty()) {
      return myEdges;
    }

    Collection<DiagramEdge<PsiElement>> allEdges = new HashSet<>(myEdges);
    allEdges.addAll(myDependencyEdges);
    return allEdges;
  }

  /**
   * Gives "Class" or "Directory" plus the short name; any other element gives an empty string.
   */
  @Override
  @NotNull
  @NonNls
  public String getNodeName(DiagramNode<PsiElement> node) {
    PsiElement element = node.getIdentifyingElement();
    if (element instanceof PhpClass) {
      return "Class " + ((PhpClass)element).getName();
    }
    if (element instanceof PsiDirectory) {
      return "Directory " + ((PsiDirectory)element).getName();
    }
    return "";
  }

  @Override
  public void removeNode(DiagramNode<PsiElement> node) {
    removeElement(node.getIdentifyingElement());
  }

  @Override
  public void removeEdge(DiagramEdge<PsiElement> edge) {

  }

  /**
   * clearAll must run first: it backs up the current nodes and edges, which updateDataModel merges
   * back at its end.
   */
  @Override
  public void refreshDataModel() {
    clearAll();
    updateDataModel();
  }

  /**
   * Only directory nodes expand. Their children are added, then removeElement drops the directory
   * node from myNodes and marks it removed. Class nodes are left unchanged.
   */
  @Override
  public void expandNode(DiagramNode<PsiElement> node) {
    PsiElement element = node.getIdentifyingElement();
    if (element instanceof PsiDirectory) {
      expandPackage((PsiDirectory)element);
      removeElement(element);
    }
  }

  /**
   * Collapses a directory node into its parent directory and a class node into its own directory,
   * replacing their contents with one directory entry.
   */
  @Override
  public void collapseNode(DiagramNode<PsiElement> node) {
    PsiElement element = node.getIdentifyingElement();
    PsiDirectory psiPackage;
    if (element instanceof PsiDirectory) {
      psiPackage = ((PsiDirectory)element).getParent();
      if (psiPackage == null) return;
    }
    else psiPackage = PhpUmlUtil.getDirectory(element);
    if (psiPackage == null) return;
    String fqn1 = PhpUmlUtil.getFQN(psiPackage);
    // Entries under the package are those whose FQN starts with its FQN plus a slash: for package
    // a/b, a/b/c is dropped but a/bc is kept.
    if (fqn1 == null || !fqn1.isEmpty()) {
      String fqnStart = fqn1 + "/";
      ArrayList<String> toRemove = new ArrayList<>();
      for (String fqn : directoriesAddedByUser.keySet()) {
        if (fqn.startsWith(fqnStart)) {
          toRemove.add(fqn);
        }
      }

      for (String fqn : toRemove) {
        directoriesAddedByUser.remove(fqn);
      }
      toRemove.clear();
      // Only classes whose file sits directly in the package are dropped; classes in deeper
      // subdirectories stay in classesAddedByUser.
      classesAddedByUser.forEach((s, pointer) -> {
        final PhpClass phpClass = pointer.getElement();
        if (phpClass != null && psiPackage.equals(phpClass.getContainingFile().getParent())) {
          toRemove.add(PhpUmlUtil.getFQN(phpClass));
        }
      });

      for (String fqn : toRemove) {
        classesAddedByUser.remove(fqn);
      }

      // The package becomes a collapsed entry, and dropping it from the removed map undoes an
      // earlier expand.
      directoriesAddedByUser.put(PhpUmlUtil.getFQN(psiPackage), spManager.createSmartPsiElementPointer(psiPackage));
      directoriesRemovedByUser.remove(PhpUmlUtil.getFQN(psiPackage));
    }
  }

  /**
   * Moves the directory from the added map to the removed map, then adds each child through
   * addElement. A subdirectory becomes a collapsed entry, and a PHP file brings its classes and
   * their ancestors. Children that already have a node are skipped by addElement.
   */
  public void expandPackage(PsiDirectory psiPackage) {
    directoriesAddedByUser.remove(PhpUmlUtil.getFQN(psiPackage));
    directoriesRemovedByUser.put(PhpUmlUtil.getFQN(psiPackage), spManager.createSmartPsiElementPointer(psiPackage));

    for (PsiElement element : psiPackage.getChildren()) {
      addElement(element);
    }
  }

  /**
   * Uses the project's PSI modification tracker, so any PSI change counts as a change of this
   * model.
   */
  @NotNull
  @Override
  public ModificationTracker getModificationTracker() {
    return PsiManager.getInstance(getProject()).getModificationTracker();
  }

  private void clearAll() {
    clearAndBackup(myNodes, myNodesOld);
    clearAndBackup(myEdges, myEdgesOld);
    clearAndBackup(myDependencyEdges, myDependencyEdgesOld);
  }

  /**
   * Refuses null or invalid classes, the class PhpLangUtil.isObject accepts, and classes the user
   * removed; a removal is matched by element equality, not by FQN.
   */
  private boolean isAllowedToShow(PhpClass phpClass) {
    if (phpClass == null || !phpClass.isValid()) {
      return false;
    }

    if (PhpLangUtil.isObject(phpClass)) {
      return false;
    }

    for (SmartPsiElementPointer<PhpClass> pointer : classesRemovedByUser.values()) {
      if (phpClass.equals(pointer.getElement())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Rebuilds nodes and edges from the user maps. All nodes must exist before any edge pass,
   * because every edge looks up its ends with findNode. The method does not clear the sets itself,
   * so refreshDataModel empties them first.
   */
  @Override
  public synchronized void updateDataModel() {
    // A pointer that no longer resolves is skipped, so no node gets a null element.
    for (Map.Entry<String, SmartPsiElementPointer<PsiDirectory>> entry : directoriesAddedByUser.entrySet()) {
      PsiDirectory directory = entry.getValue().getElement();
      if (directory != null) {
        myNodes.add(new PhpUmlNode(directory, getProvider()));
      }
    }

    Set<PhpClass> classes = getAllClasses();
    // FQNs of the interfaces among the collected classes; the edge passes treat these as the shown
    // interfaces.
    Set<String> interfaces = new HashSet<>();

    for (PhpClass phpClass : classes) {
      if (isAllowedToShow(phpClass)) {
        myNodes.add(new PhpUmlNode(phpClass, getProvider()));
      }
      if (phpClass.isInterface()) {
        interfaces.add(phpClass.getFQN());
      }
    }

    // A generalization edge goes to the nearest ancestor that has a node, skipping hidden ones.
    // Example: C extends B extends A with B hidden gives an edge from C to A.
    for (PhpClass phpClass : classes) {
      if (isGeneralizationEdgeAllowed(phpClass)) {
        DiagramNode<PsiElement> source = findNode(phpClass);
        DiagramNode<PsiElement> target = null;

        PhpClass superClass = phpClass.getSuperClass();
        while (target == null && superClass != null) {
          target = findNode(superClass);
          superClass = superClass.getSuperClass();
        }

        if (source != null && target != null && source != target) {
          addEdge(source, target, PhpUmlRelationships.GENERALIZATION);
        }
      }

      // Direct edges to implemented interfaces in the shown set: INTERFACE_GENERALIZATION from an
      // interface, REALIZATION from a class.
      for (PhpClass inter : phpClass.getImplementedInterfaces()) {
        if (interfaces.contains(inter.getFQN())) {
          DiagramNode<PsiElement> source = findNode(phpClass);
          DiagramNode<PsiElement> target = findNode(inter);
          if (source != null && target != null && source != target) {
            addEdge(source, target,
                    phpClass.isInterface() ? PhpUmlRelationships.INTERFACE_GENERALIZATION : PhpUmlRelationships.REALIZATION);
          }
        }
      }

      // Interfaces also link to the nearest shown interfaces further up, then skip the class-only
      // pass below.
      if (phpClass.isInterface()) {
        Set<PhpClass> found = new HashSet<>();
        findNearestInterfaces(phpClass, interfaces, found);

        for (PhpClass inter : found) {
          DiagramNode<PsiElement> source = findNode(phpClass);
          DiagramNode<PsiElement> target = findNode(inter);
          if (source != null && target != null && source != target) {
            addEdge(source, target, PhpUmlRelationships.INTERFACE_GENERALIZATION);
          }
        }

        continue;
      }

      // For a class, gathers its interfaces and traits plus the interfaces of its superclasses up
      // to the first superclass that has a node. That superclass gets its own edges, so its
      // interfaces are not gathered here.
      Set<PhpClass> inters = new HashSet<>();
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
          DiagramNode<PsiElement> source = findNode(phpClass);
          DiagramNode<PsiElement> target = findNode(inter);
          if (source != null && target != null && source != target) {
            addEdge(source, target, inter.isTrait() ? PhpUmlRelationships.INCLUDE : PhpUmlRelationships.REALIZATION);
          }
          faces.remove(inter);
        }
        else {
          faces.remove(inter);
          ContainerUtil.addAll(faces, inter.getImplementedInterfaces());
        }
      }
    }

    // Puts back the earlier instances of nodes and edges that survived the rebuild.
    mergeWithBackup(myNodes, myNodesOld);
    mergeWithBackup(myEdges, myEdgesOld);
    mergeWithBackup(myDependencyEdges, myDependencyEdgesOld);
  }

  public void addEdge(DiagramNode<PsiElement> from, DiagramNode<PsiElement> to, DiagramRelationshipInfo relationship) {
    addEdge(from, to, relationship, myEdges);
  }

  /**
   * Resolves the added pointers, then drops pointers that no longer resolve, invalid classes and
   * any class whose removed pointer resolves to it.
   */
  private Set<PhpClass> getAllClasses() {
    Set<PhpClass> classes = new HashSet<>();

    for (SmartPsiElementPointer<PhpClass> pointer : classesAddedByUser.values()) {
      classes.add(pointer.getElement());
    }

    classes.remove(null);

    Set<PhpClass> temp = new HashSet<>();
    classes.remove(null);
    for (PhpClass aClass : classes) {
      if (!aClass.isValid()) {
        temp.add(aClass);
      }
    }

    for (SmartPsiElementPointer<PhpClass> cls : classesRemovedByUser.values()) {
      classes.remove(cls.getElement());
    }

    classes.removeAll(temp);
    return classes;
  }

  /**
   * Matches by FQN, not by identity, so a fresh PSI object for the same class finds its node. If
   * nothing matches and a directory with the element's FQN is in the added map, it retries with
   * that directory's element.
   */
  @Nullable
  @Override
  public DiagramNode<PsiElement> findNode(PsiElement psiElement) {
    for (DiagramNode<PsiElement> node : myNodes) {
      PsiElement identifyingElement = node.getIdentifyingElement();
      final String fqn = PhpUmlUtil.getFQN(identifyingElement);
      if (fqn != null && fqn.equals(PhpUmlUtil.getFQN(psiElement))) {
        return node;
      }
    }

    SmartPsiElementPointer<PsiDirectory> ptr = directoriesAddedByUser.get(PhpUmlUtil.getFQN(psiElement));
    if (ptr != null && ptr.getElement() != psiElement) return findNode(ptr.getElement());
    return null;
  }

  public boolean contains(PhpClass phpClass) {
    return findNode(phpClass) != null;
  }

  @Override
  public void dispose() {

  }

  /**
   * Dispatches on element type; other elements are ignored.
   */
  public void removeElement(PsiElement psiElement) {
    if (psiElement instanceof PhpClass) {
      removeClass((PhpClass)psiElement);
    }
    else if (psiElement instanceof PsiDirectory) {
      removeDirectory((PsiDirectory)psiElement);
    }
  }

  /**
   * A class without a node is only dropped from the added map. A class with a node loses its
   * myEdges edges and its node at once, and is marked removed so that later rebuilds keep it out.
   */
  private void removeClass(PhpClass phpClass) {
    DiagramNode node = findNode(phpClass);
    if (node == null) {
      classesAddedByUser.remove(phpClass.getFQN());
      return;
    }
    Collection<DiagramEdge> edges = new ArrayList<DiagramEdge>();
    for (DiagramEdge edge : myEdges) {
      if (edge.getTarget() == node || edge.getSource() == node) {
        edges.add(edge);
      }
    }
    myEdges.removeAll(edges);
    myNodes.remove(node);
    classesRemovedByUser.put(phpClass.getFQN(), spManager.createSmartPsiElementPointer(phpClass));
    classesAddedByUser.remove(phpClass.getFQN());
  }

  /**
   * A directory with a node loses that node, and its entry moves to the removed map; no edges are
   * touched.
   */
  private void removeDirectory(PsiDirectory directory) {
    DiagramNode node = findNode(directory);
    if (node == null) {
      directoriesAddedByUser.remove(PhpUmlUtil.getFQN(directory));
      return;
    }
    myNodes.remove(node);
    directoriesAddedByUser.remove(PhpUmlUtil.getFQN(directory));
    directoriesRemovedByUser.put(PhpUmlUtil.getFQN(directory), spManager.createSmartPsiElementPointer(directory));
  }

  /**
   * Null when the model was built without an element, or when its pointer no longer resolves to a
   * valid element.
   */
  @Nullable
  public PsiElement getInitialElement() {
    if (myInitialElement == null) {
      return null;
    }

    final PsiElement element = myInitialElement.getElement();
    return element == null || !element.isValid() ? null : element;
  }

  @Override
  public boolean hasElement(PsiElement element){
    DiagramNode<PsiElement> node = findNode(element);
    return node != null;
  }

  /**
   * Only a class returns a node; files and directories return null. The maps change here, but
   * myNodes changes only on the next updateDataModel.
   */
  @Override
  @Nullable
  public DiagramNode<PsiElement> addElement(PsiElement psiElement) {
    if (findNode(psiElement) != null) {
      return null;
    }
    if (psiElement instanceof PhpClass) {
      return addElement((PhpClass)psiElement, true);
    }

    if (psiElement instanceof PhpFile) {
      for (PhpClass it : PhpPsiUtil.findAllClasses((PhpFile) psiElement)) {
        addElement(it, true);
        Set<PhpClass> parents = getAllParentsForClass(it);
        for (PhpClass parent : parents) {
          addElement(parent, true);
        }
      }
    }
    else if (psiElement instanceof PsiDirectory) {
      final String fqn = PhpUmlUtil.getFQN(psiElement);
      directoriesAddedByUser.put(fqn, spManager.createSmartPsiElementPointer((PsiDirectory)psiElement));
      directoriesRemovedByUser.remove(fqn);
    }
    return null;
  }

  /**
   * Records the class and undoes any earlier removal of it. The returned node is not put in
   * myNodes; the node the model keeps comes from updateDataModel.
   */
  @Nullable
  public DiagramNode<PsiElement> addElement(PhpClass phpClass, boolean createNodeInBuilder) {
    if (findNode(phpClass) != null) {
      return null;
    }

    final SmartPsiElementPointer<PhpClass> pointer = spManager.createSmartPsiElementPointer(phpClass);

    final String fqn = phpClass.getFQN();
    classesAddedByUser.put(fqn, pointer);
    classesRemovedByUser.remove(fqn);

    return new PhpUmlNode(phpClass, getProvider());
  }

  @Override
  public boolean isPsiListener() {
    return true;
  }

  /**
   * Both nodes must identify PhpClass elements, because the casts fail for directories. The
   * relationship follows the target: to an interface it is INTERFACE_GENERALIZATION from an
   * interface source and REALIZATION from a class; to a class it is GENERALIZATION. The command
   * name reads, for example, "Foo implements Bar". A class edge to an equivalent class returns
   * null without running a command.
   */
  public DiagramEdge<PsiElement> createEdge(@NotNull final DiagramNode<PsiElement> from, @NotNull final DiagramNode<PsiElement> to) {
    DiagramEdge<PsiElement> result = null;
    final String[] errorHolder = new String[1];

    final PhpClass fromClass = (PhpClass) from.getIdentifyingElement();
    final PhpClass toClass = (PhpClass) to.getIdentifyingElement();

    final PhpClass parent = (PhpClass) to.getIdentifyingElement();
    final PhpClass child = (PhpClass) from.getIdentifyingElement();

    final DiagramRelationshipInfo relationship;
    final String commandName;
    if (parent.isInterface()) {
      relationship = child.isInterface() ? PhpUmlRelationships.INTERFACE_GENERALIZATION : PhpUmlRelationships.REALIZATION;
      commandName = fromClass.getName() + (child.isInterface() ? " extends " : " implements ") + toClass.getName();
    } else {
      if (fromClass.isEquivalentTo(toClass)) return null;
      relationship = PhpUmlRelationships.GENERALIZATION;
      commandName = fromClass.getName() + " extends " + toClass.getName();
    }

    // Runs inside the diagram command. It edits the PHP code, then adds the edge to myEdges and
    // asks the builder to update, so the edge shows without waiting for a rebuild.
    Callable<PhpUmlEdge> callable = () -> {
      try {
        // A non-null result is an error message. An IncorrectOperationException is recorded as an
        // error too, so no edge is created.
        errorHolder[0] = PhpUmlUtil.createInheritanceBetween(fromClass, toClass);
      }
      catch (IncorrectOperationException e) {
        errorHolder[0] = e.getMessage() != null ? e.getMessage() : e.toString();
      }

      if (errorHolder[0] != null) {
        // In unit test mode the error is thrown instead of shown, so tests fail on it.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          throw new Exception(errorHolder[0]);
        }
        Messages.showErrorDialog(from.getIdentifyingElement().getProject(), errorHolder[0], PhpBundle.message("error.cant.create.edge"));
        return null;
      }

      PhpUmlEdge edge = new PhpUmlEdge(from, to, relationship);
      myEdges.add(edge);

      DiagramBuilder builder = getBuilder();
      if (builder != null) builder.update(true, false);

      return edge;
    };

    // The command is bound to the source class's file; the result is null when the callable
    // reported an error.
    result = DiagramAction.performCommand(getBuilder(), callable, commandName, null, from.getIdentifyingElement().getContainingFile());
    return result;
  }
}
