/*
 * Chooses a group of class members to move into a separate class. Members are first filtered to
 * those the complex-class inspection considers, minus pure delegators. A Jaccard distance is built
 * over the members, and they are clustered using the minimal pairwise distance between clusters.
 * Only clusters of useful size that contain a method are kept. The kept clusters are sorted, and
 * the members of the first one are returned.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractClass;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.architecture.complexityMetrics.inspections.clazz.PhpClassHasTooManyDeclaredMembersInspection;
import com.jetbrains.php.architecture.complexityMetrics.inspections.clazz.PhpComplexClassInspection;
import com.jetbrains.php.architecture.complexityMetrics.inspections.method.PhpMemberCanBePulledUpInspection;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public final class ClassClusteringProvider {

  /**
   * Magic methods are left out before clustering. A cluster is kept only if it has a method, more
   * than two members, and fewer than half of the unfiltered list, using integer division. With 20
   * members, sizes 3 to 9 pass; with 7 members the limit is 3, so no cluster can pass.
   */
  public static Clustering<PhpClassMember> getClustering(List<PhpClassMember> classMembers,
                                                         JaccardDistance<PhpClassMember> jaccardDistance) {
    return new Clustering<>(
      ContainerUtil.filter(classMembers, e -> !(e instanceof Method) || !PhpLangUtil.isMagicMethod(e.getName())),
      new MinimalClusterDistance<>(jaccardDistance),
      cluster -> cluster.getEntities().stream().anyMatch(e -> e instanceof Method) &&
                 cluster.getEntities().size() > 2 &&
                 cluster.getEntities().size() < classMembers.size() / 2
    );
  }


  /**
   * Returns an empty set when no cluster passed the size and method rules.
   */
  public static Set<PhpClassMember> doClusteringAndGetTheBestCluster(List<PhpClassMember> members) {
    var jaccardDistance = PhpClassHasTooManyDeclaredMembersInspection.createJaccardDistance(members);
    var clustering = getClustering(members, jaccardDistance);
    clustering.sort(jaccardDistance);
    return clustering.getEntitySetFromTheFirstCluster();
  }

  @NotNull
  public static Condition<PhpClassMember> notDelegatingMethod() {
    // a method whose body is a single call to a compatible method only delegates
    return member -> {
      if (member instanceof Method) {
        PsiElement methodBody = PhpPsiUtil.getChildByCondition(member, GroupStatement.INSTANCEOF);
        if (methodBody != null && methodBody.getChildren().length == 1) {
          PsiElement singleStatement = PhpPsiUtil.getChildByCondition(methodBody, Statement.INSTANCEOF);
          PsiElement methodReference = PhpPsiUtil.getChildByCondition(singleStatement, MemberReference.INSTANCEOF);
          if (methodReference instanceof MethodReference) {
            // An unresolved reference, or one resolving to something other than a method, keeps
            // the member.
            var referencedMethod = ((MethodReference)methodReference).resolve();
            if (referencedMethod instanceof Method
                && PhpMemberCanBePulledUpInspection.areDeclarationsFullyCompatible((Method)member,
                                                                                   (Method)referencedMethod)) {
              return false;
            }
          }
        }
      }
      return true;
    };
  }

  @NotNull
  public static @Unmodifiable List<PhpClassMember> filterClassMembers(List<PhpClassMember> phpClassMembers) {
    // The inspection's member rule runs first, then the delegation check, which resolves
    // references. The result is unmodifiable.
    var finalList = ContainerUtil.filter(phpClassMembers, member -> PhpComplexClassInspection.isMemberToConsider(member));
    finalList = ContainerUtil.filter(finalList, notDelegatingMethod());
    return finalList;
  }


}
