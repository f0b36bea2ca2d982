// Stand-in for the IDE platform's PublishUtils: deployment helpers.
package com.jetbrains.plugins.webDeployment;

public final class PublishUtils {
}
