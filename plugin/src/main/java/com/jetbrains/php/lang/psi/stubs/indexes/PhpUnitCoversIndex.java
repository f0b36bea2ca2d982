/*
 * Builds a file-based index from code named in PHPUnit @covers tags to the tests that cover it.
 * For each class in a PHP file that the test finder treats as a test, the class's own @covers tags
 * map each covered path to the test class. Each method reached through processMethods, other than
 * PhpDocMethod ones, maps its covered paths to that test method and also adds the covered class as
 * a key pointing at the test class. getCoveredPaths reads one element's doc tags and hands each to
 * parseCoveredPath, which handles the "Class", "Class::method", "Class::<access>" and "::method"
 * forms.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Covered code indexer.
 *
 * @see PhpPathInfo
 */
public class PhpUnitCoversIndex extends FileBasedIndexExtension<PhpPathInfo, Set<PhpPathInfo>> {

    @NonNls
    public static final ID<PhpPathInfo, Set<PhpPathInfo>> KEY = ID.create("php.unit.covers");

    @NotNull
    @Override
    public ID<PhpPathInfo, Set<PhpPathInfo>> getName() {
        return KEY;
    }

    @NotNull
    @Override
    public DataIndexer<PhpPathInfo, Set<PhpPathInfo>, FileContent> getIndexer() {
        return new DataIndexer<PhpPathInfo, Set<PhpPathInfo>, FileContent>() {
            @NotNull
            @Override
            public Map<PhpPathInfo, Set<PhpPathInfo>> map(@NotNull FileContent inputData) {
                Map<PhpPathInfo, Set<PhpPathInfo>> map = ContainerUtil.newHashMap();
                PhpFile file = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
                if (file != null) {
                    for (PhpClass testClass : PhpPsiUtil.findAllClasses(file)) {
                        // A class that is not a test adds no entries, even if it carries @covers
                        // tags.
                        if (!TestFinderHelper.isTest(testClass)) {
                            continue;
                        }
                        String testClassFQN = testClass.getFQN();
                        // Class-level tags get no default class, so a bare "::method" tag on the
                        // class itself yields nothing.
                        for (PhpPathInfo coveredPath : getCoveredPaths(testClass, null)) {
                            // Every value set starts empty; the test class is then added to it.
                            map.computeIfAbsent(coveredPath, key -> ContainerUtil.newHashSet())
                                    .add(PhpPathInfo.byClass(testClassFQN));
                        }
                        // This name is passed as the fallback class for method-level tags that
                        // begin with "::" and name no class.
                        String defaultCoveredClassName = PhpUnitUtil.getDefaultCoveredClassName(testClass);
                        PhpClassHierarchyUtils.processMethods(testClass, testClass, (method, subClass, baseClass) -> {
                            // Methods of type PhpDocMethod are skipped, and returning true keeps
                            // the traversal going.
                            if (method instanceof PhpDocMethod) {
                                return true;
                            }
                            for (PhpPathInfo coveredMethodPath : getCoveredPaths(method, defaultCoveredClassName)) {
                                map.computeIfAbsent(coveredMethodPath, key -> ContainerUtil.newHashSet())
                                        .add(PhpPathInfo.byMethod(testClassFQN, method.getName()));
                                // The covered path's class is indexed as well, so a class lookup
                                // also finds tests that cover only one of its members; for
                                // example, testFoo with "@covers A::bar" adds A::bar mapped to the
                                // test method and A mapped to the test class.
                                map.computeIfAbsent(PhpPathInfo.byClass(coveredMethodPath.getClassFQN()), key -> ContainerUtil.newHashSet())
                                        .add(PhpPathInfo.byClass(testClassFQN));
                            }
                            return true;
                        }, true);
                    }
                }
                return map;
            }
        };
    }

    @NotNull
    public static Set<PhpPathInfo> getCoveredPaths(@NotNull PhpNamedElement element, @Nullable String defaultCoveredClassFQN) {
        Set<PhpPathInfo> result = ContainerUtil.newHashSet();
        // The cast assumes the doc comment is a PhpDocCommentImpl, which offers getDocTagByClass;
        // a missing comment gives an empty set.
        PhpDocCommentImpl comment = (PhpDocCommentImpl) element.getDocComment();
        if (comment != null) {
            // The annotated element's namespace resolves class names written without a namespace
            // prefix.
            String namespaceName = element.getNamespaceName();
            for (PhpDocCoversTag tag : comment.getDocTagByClass(PhpDocCoversTag.class)) {
                // Tags that cannot be parsed give null and are dropped, and repeated paths
                // collapse in the set.
                ContainerUtil.addIfNotNull(result, parseCoveredPath(tag, defaultCoveredClassFQN, namespaceName));
            }
        }
        return result;
    }

    @Nullable
    private static PhpPathInfo parseCoveredPath(@NotNull PhpDocCoversTag tag, @Nullable String defaultCoveredClassFQN,
                                                @NotNull String namespaceName) {
        PhpPsiElement tagValue = tag.getFirstPsiChild();
        if (tagValue instanceof PhpDocRef) {
            PsiElement firstChild = tagValue.getFirstChild();
            // When the reference starts with a namespace part, the class name is the identifier
            // right after it; otherwise the first child itself is taken as the class name.
            PsiElement classIdentifier = PhpPsiUtil.isOfType(firstChild, PhpElementTypes.NS_REFERENCE)
                    ? getNextSibling(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER) : firstChild;
            String coveredClassFQN = getCoveredClassFqn(classIdentifier, namespaceName);
            if (coveredClassFQN != null) {
                // A "::" token directly after the class name marks a member reference rather than
                // a whole class.
                PsiElement docStatic = getNextSibling(classIdentifier, PhpDocTokenTypes.DOC_STATIC);
                if (docStatic != null) {
                    PsiElement methodIdentifier = getNextSibling(docStatic, PhpDocTokenTypes.DOC_IDENTIFIER);
                    if (methodIdentifier != null) {
                        return PhpPathInfo.byMethod(coveredClassFQN, methodIdentifier.getText());
                    }
                    // With "::" but no method name, the next tag-value sibling of the reference is
                    // checked for an access form such as "<public>".
                    PsiElement accessIdentifier = getNextSibling(tagValue, PhpDocElementTypes.phpDocTagValue);
                    if (accessIdentifier != null) {
                        String accessValue = getTextBeforeFirstWhitespace(accessIdentifier);
                        if (StringUtil.startsWith(accessValue, "<")) {
                            // An invalid form such as "<foo>" returns null here rather than
                            // falling back to the class.
                            return parseCoveredAccess(accessValue, coveredClassFQN);
                        }
                    }
                }
                // Reached when there is no "::", or when nothing after it is a method name or text
                // starting with "<".
                return PhpPathInfo.byClass(coveredClassFQN);
            }
        } else if (defaultCoveredClassFQN != null && PhpPsiUtil.isOfType(tagValue, PhpDocElementTypes.phpDocTagValue)) {
            // A tag without a class reference, such as "::run", resolves only when a default class
            // was given.
            PsiElement firstChild = tagValue.getFirstChild();
            if (PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_STATIC)) {
                PsiElement methodIdentifier = getNextSibling(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER);
                if (methodIdentifier != null) {
                    return PhpPathInfo.byMethod(defaultCoveredClassFQN, methodIdentifier.getText());
                }
            }
        }
        return null;
    }

    @Nullable
    private static PsiElement getNextSibling(@Nullable PsiElement element, @NotNull IElementType type) {
        if (element == null) {
            return null;
        }
        PsiElement sibling = element.getNextSibling();
        // Only the immediate next sibling is checked, so any token in between, whitespace
        // included, makes this return null.
        return PhpPsiUtil.isOfType(sibling, type) ? sibling : null;
    }

    @Nullable
    private static String getCoveredClassFqn(@Nullable PsiElement classIdentifier, @NotNull String baseNamespaceName) {
        if (PhpPsiUtil.isOfType(classIdentifier, PhpDocTokenTypes.DOC_IDENTIFIER)) {
            PsiElement namespace = classIdentifier.getPrevSibling();
            if (PhpPsiUtil.isOfType(namespace, PhpElementTypes.NS_REFERENCE)) {
                // An explicit namespace prefix in the tag takes the place of the element's own
                // namespace.
                return PhpLangUtil.concat(PhpLangUtil.toFQN(namespace.getText()), classIdentifier.getText());
            }
            // Without a prefix, the class name is joined to the annotated element's namespace.
            return PhpLangUtil.concat(baseNamespaceName, classIdentifier.getText());
        }
        return null;
    }

    @NotNull
    private static String getTextBeforeFirstWhitespace(@NotNull PsiElement docTagValue) {
        StringBuilder result = new StringBuilder();
        // Joins the text of the leading children up to the first whitespace token, so "<public>
        // extra" gives "<public>".
        for (PsiElement child = docTagValue.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (PhpPsiUtil.isOfType(child, TokenType.WHITE_SPACE)) {
                break;
            }
            result.append(child.getText());
        }
        return result.toString();
    }

    /**
     * Tries to parse phpdoc "@covers Class::&lt;access&gt;" tag (optionally "&lt;!access&gt;") where access is one of:
     * <ul>
     * <li>public</li>
     * <li>protected</li>
     * <li>private</li>
     * </ul>
     */
    @Nullable
    private static PhpPathInfo parseCoveredAccess(@NotNull String coveredAccess, @NotNull String coveredClassFQN) {
        // Three characters is the shortest form that can hold a bracket, one name character and a
        // last character.
        if (coveredAccess.length() < 3) {
            return null;
        }
        boolean inverseAccess = coveredAccess.charAt(1) == '!';
        // Drops the leading "<" or "<!" and the last character; for example "<!private>" gives
        // inverseAccess true and access "private".
        String access = coveredAccess.substring(inverseAccess ? 2 : 1, coveredAccess.length() - 1);
        boolean isAccessValid = StringUtil.equals("public", access)
                || StringUtil.equals("protected", access)
                || StringUtil.equals("private", access);
        return isAccessValid ? PhpPathInfo.byAccess(coveredClassFQN, access, inverseAccess) : null;
    }

    @NotNull
    @Override
    public KeyDescriptor<PhpPathInfo> getKeyDescriptor() {
        return PhpPathInfoDescriptor.INSTANCE;
    }

    @NotNull
    @Override
    public DataExternalizer<Set<PhpPathInfo>> getValueExternalizer() {
        return PhpPathInfoSetExternalizer.INSTANCE;
    }

    @Override
    public int getVersion() {
        // The platform rebuilds stored data when this number changes, so it must be raised
        // whenever the key or value format changes.
        return 3;
    }

    @NotNull
    @Override
    public FileBasedIndex.InputFilter getInputFilter() {
        // Shares the constant index's filter, so the same set of files is indexed.
        return PhpConstantNameIndex.PHP_INPUT_FILTER;
    }

    @Override
    public boolean dependsOnFileContent() {
        return true;
    }

}
