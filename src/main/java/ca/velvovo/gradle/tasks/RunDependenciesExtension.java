package ca.velvovo.gradle.tasks;

import org.gradle.api.provider.ListProperty;

/**
 * Extension Gradle déclarant la liste des services à démarrer.
 */
public abstract class RunDependenciesExtension {

    /**
     * Liste des services à démarrer.
     */
    public abstract ListProperty<String> getServices();
}
