package ca.velvovo.gradle.tasks;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.internal.os.OperatingSystem;
import org.gradle.process.ExecOperations;

/**
 * Tâche Gradle exécutant un script externe : via PowerShell sur Windows,
 * directement sur les autres systèmes.
 */
public abstract class RunScriptTask extends DefaultTask {

    /**
     * Nom du script à exécuter, utilisé tel quel.
     */
    @Input
    public abstract Property<String> getScriptName();

    /**
     * Répertoire contenant les scripts. Défaut : {@code <racine>/deployment/local/scripts}.
     */
    @Internal
    public abstract DirectoryProperty getScriptsDir();

    /**
     * Gradle injects this service, so the task never calls project.exec directly.
     */
    @Inject
    protected abstract ExecOperations getExecOperations();

    public RunScriptTask() {
        // Convention : scripts dans <racine>/deployment/local/scripts
        setGroup("udes");
        getScriptsDir().convention(
            getProject().getLayout().getProjectDirectory().dir("deployment/local/scripts")
        );
        // Without this, Gradle could treat the task as up to date and skip it, because the
        // script's effects on the system are not declared as outputs.
        doNotTrackState("Exécute un script externe avec des effets de bord non trackés par Gradle");
    }

    @TaskAction
    public void run() {
        String script = getScriptName().get();

        // The script runs from the scripts directory, so "./" + script resolves the name relative
        // to that directory rather than the project root.
        getExecOperations().exec(execSpec -> {
            execSpec.setWorkingDir(getScriptsDir().get().getAsFile());
            // On Windows the script is passed to PowerShell; elsewhere it must be executable
            // itself.
            if (OperatingSystem.current().isWindows()) {
                execSpec.commandLine("powershell", "./" + script);
            } else {
                execSpec.commandLine("./" + script);
            }
        });
    }
}
