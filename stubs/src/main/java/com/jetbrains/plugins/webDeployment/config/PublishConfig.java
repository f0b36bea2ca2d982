// Stand-in for the IDE platform's PublishConfig: deployment options.
package com.jetbrains.plugins.webDeployment.config;

public class PublishConfig {
}
