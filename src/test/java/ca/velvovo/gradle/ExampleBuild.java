package ca.velvovo.gradle;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stands in for Gradle, the host that loads this plugin: builds the project in a folder with
 * {@link ProjectBuilder}, evaluates it and runs the named tasks after the tasks they depend on.
 * <p>
 *     Usage: {@code ExampleBuild <project folder> <task>...}
 * </p>
 */
public final class ExampleBuild {

    private ExampleBuild() {
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the project folder and every later argument is a task name, so a
        // folder alone runs nothing.
        Project root = build(new File(args[0]).getAbsoluteFile());
        List<Task> requested = new ArrayList<>();
        for (String name : Arrays.copyOfRange(args, 1, args.length)) {
            // Like Gradle, a task name selects that task in every project that has it.
            List<Task> tasks = root.getAllprojects().stream().map(project -> project.getTasks().findByName(name)).filter(Objects::nonNull).toList();
            if (tasks.isEmpty()) {
                System.err.println("Task '" + name + "' not found in root project '" + root.getName() + "'.");
                // One unknown name ends the run with status 1 before any task has run, even ones
                // named earlier.
                System.exit(1);
            }
            requested.addAll(tasks);
        }
        run(requested);
        // Gradle's worker threads would keep the JVM alive.
        System.exit(0);
    }

    /**
     * Builds the root project in the folder and a child for each direct subfolder holding a
     * {@code build.gradle}, then evaluates the root and each child, in that order.
     */
    static Project build(File rootDir) throws IOException {
        // Every call gets a fresh Gradle user home, so nothing cached by an earlier run is reused.
        File userHome = Files.createTempDirectory("gradle-user-home").toFile();
        Project root = ProjectBuilder.builder().withName(rootDir.getName()).withProjectDir(rootDir).withGradleUserHomeDir(userHome).build();

        File propertiesFile = new File(rootDir, "gradle.properties");
        if (propertiesFile.isFile()) {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(propertiesFile)) {
                properties.load(reader);
            }
            // The properties go only into the root's extra properties, and before any build script
            // is applied, so scripts and plugins can read them while they are evaluated.
            properties.forEach((key, value) -> root.getExtensions().getExtraProperties().set((String) key, value));
        }

        List<Project> projects = new ArrayList<>(List.of(root));
        // Only direct subfolders whose own build.gradle is a file become children; deeper folders
        // are not searched.
        File[] childDirs = rootDir.listFiles(dir -> new File(dir, "build.gradle").isFile());
        // Sorting fixes the child order, and so the evaluation order, regardless of how the file
        // system lists entries.
        Arrays.sort(childDirs);
        for (File childDir : childDirs) {
            projects.add(ProjectBuilder.builder().withName(childDir.getName()).withProjectDir(childDir).withParent(root).build());
        }
        // The root is evaluated before any child, so whatever the root configures on its children
        // is already in place when their scripts run.
        projects.forEach(ExampleBuild::evaluate);
        return root;
    }

    /**
     * Applies the project's {@code build.gradle}, if any, then runs its {@code afterEvaluate} actions.
     */
    static void evaluate(Project project) {
        File buildFile = project.file("build.gradle");
        if (buildFile.isFile()) {
            project.apply(Map.of("from", buildFile));
        }
        ProjectInternal projectInternal = (ProjectInternal) project;
        // ProjectBuilder does not evaluate projects itself; firing afterEvaluate here runs the
        // work that plugins defer until the script is done.
        projectInternal.getProjectEvaluationBroadcaster().afterEvaluate(projectInternal, projectInternal.getState());
    }

    /**
     * Runs each task once, after the tasks it depends on and after the scheduled tasks it must run after.
     */
    static void run(List<Task> requested) {
        Set<Task> scheduled = new LinkedHashSet<>();
        // First collect every task reachable through dependsOn; mustRunAfter below only orders
        // tasks within this set and never adds one.
        requested.forEach(task -> schedule(task, scheduled));
        Set<Task> done = new LinkedHashSet<>();
        requested.forEach(task -> run(task, scheduled, done));
    }

    private static void schedule(Task task, Set<Task> scheduled) {
        if (scheduled.add(task)) {
            task.getTaskDependencies().getDependencies(task).forEach(dependency -> schedule(dependency, scheduled));
        }
    }

    private static void run(Task task, Set<Task> scheduled, Set<Task> done) {
        // A task is marked done before its predecessors run, so a cycle stops the recursion
        // instead of looping forever.
        if (!done.add(task)) return;

        Set<Task> before = new LinkedHashSet<>(task.getTaskDependencies().getDependencies(task));
        task.getMustRunAfter().getDependencies(task).stream().filter(scheduled::contains).forEach(before::add);
        before.forEach(previous -> run(previous, scheduled, done));

        System.out.println("> Task " + task.getPath());
        // Actions run directly with no up-to-date check, and the first exception ends the whole
        // run.
        task.getActions().forEach(action -> action.execute(task));
    }
}
