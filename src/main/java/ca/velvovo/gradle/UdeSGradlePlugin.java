/*
 * Gradle plugin that configures a project and, recursively, each of its child projects. It adds
 * Jacoco with CSV reports and Maven publishing, and sets dependency and publishing repositories
 * from project properties. Once the Java plugin is present, it pins Java 11, adds javadoc and
 * sources jars, uses JUnit Platform for tests and registers extra Javadoc tags. Most settings are
 * registered as plugin-container callbacks, so they take effect whether Java, Java Platform, Maven
 * Publish, Spring Boot or Lombok is applied before or after this plugin. On the root project only,
 * it creates the udesRunDependencies extension and, after evaluation, registers chained start and
 * stop script tasks that need a loadEnvironmentVariables task to exist.
 */
package ca.velvovo.gradle;

import ca.velvovo.gradle.tasks.RunDependenciesExtension;
import ca.velvovo.gradle.tasks.RunScriptTask;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.gradle.api.GradleException;
import org.gradle.api.JavaVersion;
import org.gradle.api.NamedDomainObjectSet;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.component.SoftwareComponent;
import org.gradle.api.plugins.JavaPlatformPlugin;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.api.tasks.testing.Test;
import org.gradle.external.javadoc.MinimalJavadocOptions;
import org.gradle.external.javadoc.StandardJavadocDocletOptions;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.gradle.testing.jacoco.tasks.JacocoReport;
import org.springframework.boot.gradle.plugin.SpringBootPlugin;
import org.springframework.boot.gradle.tasks.bundling.BootJar;

@Slf4j
public class UdeSGradlePlugin implements Plugin<Project> {

    private static final String SCRIPTS_DIR = "deployment/local/scripts";
    /**
     * Name of the task that must already be registered before run-dependency tasks are added; the
     * first start task is ordered after it, and startRunDependencies depends on it.
     */
    private static final String LOAD_ENV_TASK = "loadEnvironmentVariables";

    @Override
    public void apply(Project project) {

        // Every subproject gets the same configuration, once: each child configures its own
        // children in turn.
        project.getChildProjects().values().forEach(this::apply);

        // configure the Maven Publish plugin, whether it is applied before or after this plugin
        project.getPlugins().all(plugin -> this.configureMavenPublishPlugin(project, plugin));

        // Applying Maven Publish here fires the getPlugins().all callback registered just above,
        // because that callback covers plugins already present as well as ones added later.
        project.getPlugins().apply(JacocoPlugin.class);
        project.getPlugins().apply(MavenPublishPlugin.class);

        PublishingExtension publishing = project.getExtensions().getByType(PublishingExtension.class);
        // One publication named maven; the two callbacks below attach the java or javaPlatform
        // component to it whenever that component appears.
        MavenPublication maven = publishing.getPublications().create("maven", MavenPublication.class);

        // Both the plugin callback and the component callback stay live, so the component is
        // attached whichever of the two is registered first.
        project.getPlugins().withType(JavaPlugin.class).all(plugin ->
            project.getComponents()
                .matching(component -> component.getName().equals("java"))
                .all(maven::from)
        );

        project.getPlugins().withType(JavaPlatformPlugin.class).all(plugin ->
            project.getComponents()
                .matching(component -> component.getName().equals("javaPlatform"))
                .all(maven::from)
        );

        project.getRepositories().mavenLocal();
        // Reads the project.repositories.maven.* properties. Without a url no repository is added;
        // Maven Local comes first and Maven Central comes last.
        if (this.hasMavenRepositoryUrl("project", project)) {
            // With only the url property set, the repository keeps Gradle's default name and gets
            // null credentials.
            project.getRepositories().maven(mavenArtifactRepository -> this.configureMavenRepository(project, mavenArtifactRepository));
        }
        project.getRepositories().mavenCentral();

        // JacocoReport
        project.getTasks().withType(JacocoReport.class, jacocoReport -> jacocoReport.getReports().getCsv().getRequired().set(true));

        project.getPlugins().all(plugin -> {
            // The instanceof guard lets the block run whenever the Java plugin is added, including
            // after this plugin.
            if (!(plugin instanceof JavaPlugin)) return;

            JavaPluginExtension javaPluginExtension = project.getExtensions().getByType(JavaPluginExtension.class);
            // Source and target stay at 11 whatever JDK runs the build.
            javaPluginExtension.setSourceCompatibility(JavaVersion.VERSION_11);
            javaPluginExtension.setTargetCompatibility(JavaVersion.VERSION_11);
            // These add javadoc and sources jar tasks, whose jars are published through the java
            // component.
            javaPluginExtension.withJavadocJar();
            javaPluginExtension.withSourcesJar();
            project.getTasks().withType(Test.class).all(Test::useJUnitPlatform);
            project.getTasks().withType(Javadoc.class).all(UdeSGradlePlugin::applyJavadoc);
        });
        // If the Lombok plugin is present, each subproject also gets it, but only when that
        // subproject's project.lombok.enabled property reads true.
        project.getPlugins().withId("io.freefair.lombok", plugin -> {
            this.applyLombok(project);
            project.getSubprojects().forEach(this::applyLombok);
        });

        // `udesRunDependencies` is opt-in: a project declares which local-dev services it
        // needs. The tasks aren't registered until `afterEvaluate` so the extension value has
        // been set by the build script before we wire up `startRunDependencies`.
        if (project == project.getRootProject()) {
            // The extension is created only on the root, so only the root build script can
            // configure udesRunDependencies.
            RunDependenciesExtension runDependenciesExtension = project.getExtensions().create(
                    "udesRunDependencies",
                    RunDependenciesExtension.class
            );
            project.afterEvaluate(p -> this.registerRunDependenciesTasks(p, runDependenciesExtension));
        }
    }

    /**
     * <p>
     *     Configures the publishing repository from the project properties.
     * </p>
     * <p>
     *     If the project doesn't use the Spring Boot plugin, we can publish directly using the producing <code>jar</code> task.
     * </p>
     */
    public void configureMavenPublishPlugin(Project project, Plugin<?> plugin) {
        // This method is called for every plugin of the project, and only the Maven Publish plugin
        // gets past this guard.
        if (!(plugin instanceof MavenPublishPlugin)) return;

        if (project.getPlugins().hasPlugin(SpringBootPlugin.class)) {
            this.configureSpringBootMavenPublishPlugin(project);
        } else {
            // Spring Boot is not applied yet, so this waits for it; together with the hasPlugin
            // branch, the boot publication is added whichever plugin comes first.
            project.getPlugins().whenPluginAdded(springBootPlugin -> { //NOSONAR
                if (!(springBootPlugin instanceof SpringBootPlugin)) return;
                this.configureSpringBootMavenPublishPlugin(project);
            });
        }

        // Without a url no publishing repository is added.
        if (this.hasMavenRepositoryUrl("project.publishing", project)) {
            // Reads the project.publishing.* keys, so the publishing target can differ from the
            // dependency repository set through project.*.
            project.getExtensions().getByType(PublishingExtension.class).repositories(repo ->
                    repo.maven(mavenArtifactRepository -> this.configureMavenRepository("project.publishing", project, mavenArtifactRepository))
            );
        }
    }

    /**
     * Returns true only for a non-blank url; for example, a value made only of spaces counts as
     * absent. The cast means a property holding a non-String value throws ClassCastException.
     */
    private boolean hasMavenRepositoryUrl(String rootConfigurationProperty, Project project) {
        String mavenRepositoryUrl = (String)project.findProperty(rootConfigurationProperty + ".repositories.maven.url");
        return mavenRepositoryUrl != null && !mavenRepositoryUrl.isBlank();
    }

    public void configureSpringBootMavenPublishPlugin(Project project) {
        // The action runs for every BootJar task, now and later; a disabled one is skipped and
        // gets no publication.
        project.getTasks().withType(BootJar.class, bootJar -> {
            if (bootJar.getEnabled()) {
                // Give the Boot jar the `application` classifier.
                bootJar.getArchiveClassifier().set("application");

                PublishingExtension publishingExtension = project.getExtensions().getByType(PublishingExtension.class);
                // A second publication, maven-application, carries only the boot jar, while the
                // maven publication keeps the java component.
                MavenPublication mavenPublication = publishingExtension.getPublications().create("maven-application", MavenPublication.class);
                mavenPublication.artifact(bootJar);

                // keep the plain jar enabled alongside the Boot jar
                project.getTasks().withType(Jar.class, jar -> jar.setEnabled(true));
            }
        });
    }

    /**
     * Overload for dependency repositories that reads the project.* keys.
     */
    public void configureMavenRepository(Project project, MavenArtifactRepository mavenArtifactRepository) {
        this.configureMavenRepository("project", project, mavenArtifactRepository);
    }

    public void configureMavenRepository(String rootConfigurationProperty, Project project, MavenArtifactRepository mavenArtifactRepository) {

        String mavenRepositoryUrl = (String)project.findProperty(rootConfigurationProperty + ".repositories.maven.url");
        // The guard is repeated so that a direct call without a url leaves the repository
        // untouched.
        if (mavenRepositoryUrl == null || mavenRepositoryUrl.isBlank()) return;

        String mavenRepositoryName = (String)project.findProperty(rootConfigurationProperty + ".repositories.maven.name");
        // A missing or blank name leaves Gradle's default repository name in place.
        if (mavenRepositoryName != null && !mavenRepositoryName.isBlank()) {
            mavenArtifactRepository.setName(mavenRepositoryName);
        }

        mavenArtifactRepository.setUrl(mavenRepositoryUrl);

        // Username and password are set even when their properties are missing, in which case null
        // is passed.
        mavenArtifactRepository.getCredentials().setUsername((String)project.findProperty(rootConfigurationProperty + ".repositories.maven.credentials.username"));
        mavenArtifactRepository.getCredentials().setPassword((String)project.findProperty(rootConfigurationProperty + ".repositories.maven.credentials.password"));

        // Make sure the Maven POM metadata is used
        MavenArtifactRepository.MetadataSources metadataSources = mavenArtifactRepository.getMetadataSources();
        // mavenPom() is called only when POM metadata is off, and any metadata sources already
        // configured are kept.
        if (!metadataSources.isMavenPomEnabled()) {
            metadataSources.mavenPom();
        }
    }

    /**
     * Builds two bash pipelines for a host:port server. openssl fetches the certificate chain and
     * converts a certificate to DER, and keytool from the running JDK deletes and then imports it
     * under alias in that JDK's cacerts. An exception while running the delete step is only
     * logged, but one during the import step is rethrown.
     */
    public static void importCertificateAuthorityFromServer(String server, String alias) {
        final String javaHome = System.getProperty("java.home");
        final String deleteCommand = MessageFormat.format(
                "/usr/bin/openssl s_client -showcerts -connect {0} < /dev/null | openssl x509 -outform der | {1}/bin/keytool -delete -noprompt -alias {2} -keystore {1}/lib/security/cacerts -storepass changeit",
                server, javaHome, alias
        );
        final String importCommand = MessageFormat.format(
                "/usr/bin/openssl s_client -showcerts -connect {0} < /dev/null | openssl x509 -outform der | {1}/bin/keytool -importcert -noprompt -alias {2} -keystore {1}/lib/security/cacerts -storepass changeit",
                server, javaHome, alias
        );

        // bash -x echoes each command as it runs, and -c passes the whole pipeline, which needs a
        // shell for its pipes and redirection.
        ProcessBuilder deleteCommandProcessBuilder = new ProcessBuilder("bash", "-xc", deleteCommand);
        ProcessBuilder importCommandProcessBuilder = new ProcessBuilder("bash", "-xc", importCommand);

        try {
            Process process = deleteCommandProcessBuilder.start();

            // waitFor returns after at most three seconds whether or not the process has finished,
            // and its result is not read.
            process.waitFor(3L, TimeUnit.SECONDS);
        } catch(Exception e) {
            log.info("Unable to delete {} certificate because: {}", alias, e.getLocalizedMessage());
        }

        try {
            Process process = importCommandProcessBuilder.start();

            process.waitFor(3L, TimeUnit.SECONDS);
        } catch(Exception e) {
            log.error("Unable to import {} certificate because: {}", alias, e.getLocalizedMessage());

            // The cause is wrapped unchecked so that the calling build fails.
            throw new RuntimeException(e);
        }
    }

    private static void applyJavadoc(Javadoc javadoc) {
        // Register the apiNote, implNote and implSpec tags
        javadoc.options(javadocOptions -> {
            // Only the standard doclet options have a tag list; other option types are left
            // unchanged.
            if (javadocOptions instanceof StandardJavadocDocletOptions standardJavadocDocletOptions) {
                // The tag list can be null when no tag has been set yet, so an empty list is put
                // in first to allow the add calls.
                if (Objects.isNull(standardJavadocDocletOptions.getTags())) {
                    standardJavadocDocletOptions.setTags(new ArrayList<>());
                }

                // Declares the three tags so that javadoc accepts them in comments.
                standardJavadocDocletOptions.getTags().add("apiNote");
                standardJavadocDocletOptions.getTags().add("implNote");
                standardJavadocDocletOptions.getTags().add("implSpec");
            }
        });
    }

    private void applyLombok(Project project) {
        // String.valueOf turns a missing property into the text null, so any value other than
        // true, ignoring case, leaves Lombok off.
        boolean lombokEnabled = Boolean.parseBoolean(String.valueOf(project.findProperty("project.lombok.enabled")));

        if (lombokEnabled) {
            project.getPlugins().apply("io.freefair.lombok");
        }
    }

    /**
     * Registers `start<Service>` / `stop<Service>` and aggregate `startRunDependencies` /
     * `stopRunDependencies` tasks for whichever services the project lists in
     * {@code udesRunDependencies.services}. Order in the list determines both start and stop
     * order (stop reverses it). Each service maps to two scripts with the same basename:
     * {@code start<Service>.sh} and {@code stop<Service>.sh}.
     *
     * Requires a {@code loadEnvironmentVariables} task to be registered beforehand.
     */
    private void registerRunDependenciesTasks(Project project, RunDependenciesExtension extension) {
        // With a missing or empty services list nothing is registered, and no
        // loadEnvironmentVariables task is needed.
        List<String> services = extension.getServices().getOrElse(List.of());
        if (services.isEmpty()) return;

        // The check runs after evaluation, so the task must have been registered during
        // evaluation, either by the build script or by another plugin.
        if (!project.getTasks().getNames().contains(LOAD_ENV_TASK)) {
            throw new GradleException("udesRunDependencies requires a '" + LOAD_ENV_TASK + "' task to be registered first");
        }
        TaskProvider<Task> loadEnv = project.getTasks().named(LOAD_ENV_TASK);

        // Register start tasks chained: loadEnv -> start<First> -> start<Second> -> ...
        List<TaskProvider<RunScriptTask>> startTasks = new ArrayList<>();
        TaskProvider<? extends Task> previous = loadEnv;
        for (String service : services) {
            // The lambda runs later, when the task is configured, and needs an effectively final
            // copy of previous.
            TaskProvider<? extends Task> mustRunAfterPrevious = previous;
            TaskProvider<RunScriptTask> start = project.getTasks().register(
                    "start" + service,
                    RunScriptTask.class,
                    task -> {
                        task.getScriptName().set("start" + service + ".sh");
                        // mustRunAfter orders two tasks only when both run and does not pull the
                        // earlier one in. With services [Db, Mq], startDb runs after
                        // loadEnvironmentVariables and startMq runs after startDb.
                        task.mustRunAfter(mustRunAfterPrevious);
                    }
            );
            startTasks.add(start);
            previous = start;
        }

        project.getTasks().register("startRunDependencies", t -> {
            t.setGroup("udes");
            t.setDescription("Starts all local dev dependencies (MariaDB, MQ, Nitro) in order");
            t.dependsOn(loadEnv);
            // The aggregate uses dependsOn so that running it pulls in every start task, which
            // then runs in the order set above.
            t.dependsOn(startTasks);
        });

        // Register stop tasks chained in reverse: stop<Last> -> stop<SecondLast> -> ...
        List<String> stopOrder = new ArrayList<>(services);
        // With [Db, Mq], stopMq is registered first and stopDb is ordered after it.
        Collections.reverse(stopOrder);
        TaskProvider<RunScriptTask> previousStop = null;
        List<TaskProvider<RunScriptTask>> stopTasks = new ArrayList<>();
        for (String service : stopOrder) {
            TaskProvider<RunScriptTask> mustRunAfterPrevious = previousStop;
            TaskProvider<RunScriptTask> stop = project.getTasks().register(
                    "stop" + service,
                    RunScriptTask.class,
                    task -> {
                        task.getScriptName().set("stop" + service + ".sh");
                        // The first stop task has no earlier task to follow.
                        if (mustRunAfterPrevious != null) {
                            task.mustRunAfter(mustRunAfterPrevious);
                        }
                    }
            );
            stopTasks.add(stop);
            previousStop = stop;
        }

        project.getTasks().register("stopRunDependencies", t -> {
            t.setGroup("udes");
            t.setDescription("Stops all local dev dependencies (MariaDB, MQ, Nitro) in order");
            // Unlike startRunDependencies, this aggregate does not depend on
            // loadEnvironmentVariables.
            t.dependsOn(stopTasks);
        });
    }
}
