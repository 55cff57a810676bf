/*
 * Tests for the plugin with id ID, driving it through ProjectBuilder projects rather than a real
 * build. The apply helper sets extra properties first and then applies plugins in the order given,
 * so each test controls both the configuration and the plugin order. The tests then inspect
 * repositories, publications, tasks and extensions. Run-dependency tests go through
 * runDependencies, which evaluates the project with ExampleBuild.evaluate so afterEvaluate actions
 * fire. Two tests start external processes: a shell script run through ExampleBuild.run, and
 * openssl and keytool for the certificate import, which writes into the running JDK's cacerts and
 * removes its entry in a finally block.
 */
package ca.velvovo.gradle;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.velvovo.gradle.tasks.RunDependenciesExtension;
import ca.velvovo.gradle.tasks.RunScriptTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.GradleException;
import org.gradle.api.JavaVersion;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.internal.PublicationInternal;
import org.gradle.api.publish.maven.MavenArtifact;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.javadoc.Javadoc;
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions;
import org.gradle.external.javadoc.StandardJavadocDocletOptions;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.gradle.testing.jacoco.tasks.JacocoReport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.gradle.tasks.bundling.BootJar;

class UdeSGradlePluginTest {

    /**
     * Plugin id applied by every test, always through the apply helper.
     */
    private static final String ID = "ca.velvovo.gradle";

    @Test
    void everyProjectIsConfiguredOnceWithJacocoAndAPublication() {
        // Three levels: the plugin is applied to the root only, yet the assertions show it
        // configures the child and the grandchild too.
        Project root = ProjectBuilder.builder().build();
        Project platform = ProjectBuilder.builder().withName("a").withParent(root).build();
        Project nested = ProjectBuilder.builder().withName("b").withParent(platform).build();
        platform.getPluginManager().apply("java-platform");
        nested.getPluginManager().apply("java");
        apply(root, Map.of(), "java", ID);

        // The "maven" publication takes whichever component each project's own plugin provides:
        // "java" for the java plugin and "javaPlatform" for java-platform.
        assertEquals(List.of("java", "javaPlatform", "java"), List.of(component(root), component(platform), component(nested)));
        for (Project project : List.of(root, platform, nested)) {
            assertTrue(project.getPlugins().hasPlugin(JacocoPlugin.class));
            assertEquals(Set.of("maven"), publishing(project).getPublications().getNames());
        }
        JacocoReport report = (JacocoReport) root.getTasks().getByName("jacocoTestReport");
        // The root's jacocoTestReport must have its CSV report switched on.
        assertTrue(report.getReports().getCsv().getRequired().get());
    }

    @Test
    void repositoriesComeFromProjectProperties() {
        // Extra properties are set before the plugin is applied, so the plugin reads them while it
        // is being applied.
        Project project = apply(ProjectBuilder.builder().build(), Map.of(
                "project.repositories.maven.url", "file:/repositories/company",
                "project.repositories.maven.name", "company",
                "project.repositories.maven.credentials.username", "user",
                "project.repositories.maven.credentials.password", "secret"), ID);

        // The configured repository sits between the local Maven repository and the default
        // central one, in that order.
        assertEquals(List.of("MavenLocal", "company", "MavenRepo"), project.getRepositories().stream().map(ArtifactRepository::getName).toList());
        MavenArtifactRepository company = (MavenArtifactRepository) project.getRepositories().getByName("company");
        assertEquals(URI.create("file:/repositories/company"), company.getUrl());
        assertEquals("user", company.getCredentials().getUsername());
        assertEquals("secret", company.getCredentials().getPassword());

        // Without a url, unset or blank, no repository is added between the two.
        for (Map<String, String> properties : List.of(Map.<String, String>of(), Map.of(
                "project.repositories.maven.url", " ",
                "project.repositories.maven.name", "company"))) {
            Project without = apply(ProjectBuilder.builder().build(), properties, ID);
            assertEquals(List.of("MavenLocal", "MavenRepo"), without.getRepositories().stream().map(ArtifactRepository::getName).toList());
        }
    }

    @Test
    void publishingRepositoryIsSetWhenMavenPublishComesFirst() {
        // Here maven-publish is applied before ID, and the test checks that the publishing
        // repository still comes from the properties.
        Project project = apply(ProjectBuilder.builder().build(), Map.of(
                "project.publishing.repositories.maven.url", "file:/repositories/releases",
                "project.publishing.repositories.maven.name", "releases"), "maven-publish", ID);

        MavenArtifactRepository releases = (MavenArtifactRepository) publishing(project).getRepositories().getByName("releases");
        assertEquals(URI.create("file:/repositories/releases"), releases.getUrl());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void javaConventionsHoldWhicheverPluginComesFirst(boolean javaFirst) {
        // When javaFirst is true the order is "java" then ID; when false it is ID then "java".
        // Both orders must give the same result.
        Project project = apply(ProjectBuilder.builder().build(), Map.of(), javaFirst ? "java" : ID, javaFirst ? ID : "java");

        JavaPluginExtension java = project.getExtensions().getByType(JavaPluginExtension.class);
        // Source and target compatibility must both be 11.
        assertEquals(List.of(JavaVersion.VERSION_11, JavaVersion.VERSION_11), List.of(java.getSourceCompatibility(), java.getTargetCompatibility()));
        assertNotNull(project.getTasks().findByName("javadocJar"));
        assertNotNull(project.getTasks().findByName("sourcesJar"));
        org.gradle.api.tasks.testing.Test test = (org.gradle.api.tasks.testing.Test) project.getTasks().getByName("test");
        assertInstanceOf(JUnitPlatformOptions.class, test.getOptions());
        Javadoc javadoc = (Javadoc) project.getTasks().getByName("javadoc");
        // Exactly these three custom javadoc tags are registered, in this order.
        assertEquals(List.of("apiNote", "implNote", "implSpec"), ((StandardJavadocDocletOptions) javadoc.getOptions()).getTags());
    }

    @ParameterizedTest
    @ValueSource(strings = {"org.springframework.boot," + ID, ID + ",org.springframework.boot"})
    void springBootJarIsPublishedBesideThePlainJar(String pluginOrder) {
        // For example "java," + "org.springframework.boot," + ID splits into three plugin ids, so
        // java is always applied first and only the other two swap places.
        Project project = apply(ProjectBuilder.builder().build(), Map.of(), ("java," + pluginOrder).split(","));

        BootJar bootJar = (BootJar) project.getTasks().getByName("bootJar");
        assertEquals("application", bootJar.getArchiveClassifier().get());
        // A separate "maven-application" publication carries only the boot jar's artifact,
        // identified by its "application" classifier. The plain jar task stays enabled beside it.
        MavenPublication application = (MavenPublication) publishing(project).getPublications().getByName("maven-application");
        assertEquals(Set.of("application"), application.getArtifacts().stream().map(MavenArtifact::getClassifier).collect(toSet()));
        assertTrue(project.getTasks().getByName("jar").getEnabled());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void lombokReachesEveryChildOnlyWhenEnabled(boolean enabled) {
        Project root = ProjectBuilder.builder().build();
        Project child = ProjectBuilder.builder().withName("child").withParent(root).build();
        // Lombok is applied to the root after ID; the child receives it only when the property is
        // "true".
        apply(root, enabled ? Map.of("project.lombok.enabled", "true") : Map.of(), ID, "io.freefair.lombok");

        assertEquals(enabled, child.getPluginManager().hasPlugin("io.freefair.lombok"));
    }

    @Test
    void runDependenciesStartInOrderAndStopInReverse() {
        // Services A and B are given in order, with loadEnvironmentVariables registered.
        TaskContainer tasks = runDependencies(ProjectBuilder.builder().build(), List.of("A", "B"), true).getTasks();

        // Each generated start and stop task runs the script named after itself, e.g. startA runs
        // startA.sh.
        for (String name : List.of("startA", "startB", "stopB", "stopA")) {
            assertEquals(name + ".sh", ((RunScriptTask) tasks.getByName(name)).getScriptName().get());
        }
        // The start aggregate depends on loadEnvironmentVariables and on every start task. The
        // stop aggregate depends only on the stop tasks.
        assertEquals(Set.of(tasks.getByName("loadEnvironmentVariables"), tasks.getByName("startA"), tasks.getByName("startB")), dependencies(tasks.getByName("startRunDependencies")));
        assertEquals(Set.of(tasks.getByName("stopA"), tasks.getByName("stopB")), dependencies(tasks.getByName("stopRunDependencies")));
        Task startB = tasks.getByName("startB");
        // Ordering comes from mustRunAfter rather than dependsOn: startB follows startA, while
        // stopA follows stopB, reversing the service list.
        assertEquals(Set.of(tasks.getByName("startA")), startB.getMustRunAfter().getDependencies(startB));
        Task stopA = tasks.getByName("stopA");
        assertEquals(Set.of(tasks.getByName("stopB")), stopA.getMustRunAfter().getDependencies(stopA));
    }

    @Test
    void runDependenciesNeedLoadEnvironmentVariablesUnlessThereAreNone() {
        // The GradleException surfaces wrapped in other exceptions, so the loop walks the cause
        // chain until it reaches it.
        Throwable failure = assertThrows(Exception.class, () -> runDependencies(ProjectBuilder.builder().build(), List.of("A"), false));
        while (!(failure instanceof GradleException)) {
            failure = failure.getCause();
        }
        assertEquals("udesRunDependencies requires a 'loadEnvironmentVariables' task to be registered first", failure.getMessage());

        // With no services, a missing loadEnvironmentVariables is not an error, and no start
        // aggregate is created at all.
        Project none = runDependencies(ProjectBuilder.builder().build(), List.of(), false);
        assertNull(none.getTasks().findByName("startRunDependencies"));
    }

    @Test
    void startTaskRunsItsScriptFromTheScriptsFolder(@TempDir File dir) throws IOException {
        // The script writes its working directory into a file named "started" beside itself.
        File scripts = new File(dir, "deployment/local/scripts");
        File script = new File(scripts, "startA.sh");
        assertTrue(scripts.mkdirs());
        Files.writeString(script.toPath(), "#!/bin/sh\npwd > started\n");
        assertTrue(script.setExecutable(true));
        Project project = runDependencies(ProjectBuilder.builder().withProjectDir(dir).build(), List.of("A"), true);

        // Running the aggregate also runs its dependencies: loadEnvironmentVariables, which has no
        // actions, and startA.
        ExampleBuild.run(List.of(project.getTasks().getByName("startRunDependencies")));

        // Matching the canonical path proves the script ran with the scripts folder as its working
        // directory.
        assertEquals(scripts.getCanonicalPath(), Files.readString(new File(scripts, "started").toPath()).trim());
        // No stopA.sh exists, so running stopA must fail.
        assertThrows(Exception.class, () -> ExampleBuild.run(List.of(project.getTasks().getByName("stopA"))));
    }

    @Test
    void certificateOfAServerIsImportedIntoTheJdk(@TempDir File dir) throws Exception {
        File cert = new File(dir, "cert.pem");
        File key = new File(dir, "key.pem");
        // Creates a self-signed certificate for localhost, valid one day, with an unencrypted key.
        // A zero exit code is required.
        assertEquals(0, start(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-days", "1",
                "-keyout", key.getPath(), "-out", cert.getPath()).waitFor());
        int port;
        // Opening a socket on port 0 and closing it again yields a free port for the server to
        // bind to next.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The TLS server keeps running in the background until it is destroyed in the finally
        // block.
        Process server = start(dir, "openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", cert.getPath(), "-key", key.getPath());
        // Putting the port in the alias keeps concurrent or leftover entries apart.
        String alias = "udes-test-" + port;
        // The running JDK's own trust store, so the test needs write access to the JDK folder.
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        try (FileInputStream in = new FileInputStream(cert)) {
            Certificate expected = CertificateFactory.getInstance("X.509").generateCertificate(in);
            // Polls up to 100 times, 100 ms apart (about 10 s), until the server accepts
            // connections.
            for (int attempt = 0; attempt < 100 && !connects(port); attempt++) {
                Thread.sleep(100);
            }
            UdeSGradlePlugin.importCertificateAuthorityFromServer("127.0.0.1:" + port, alias);

            // The import may still be running when the method returns.
            Certificate imported = null;
            // Polls for up to about 10 s more until the alias appears in cacerts.
            for (int attempt = 0; attempt < 100 && imported == null; attempt++) {
                Thread.sleep(100);
                try {
                    // A read that overlaps a write throws IOException; the loop treats this as not
                    // yet imported.
                    imported = KeyStore.getInstance(cacerts, "changeit".toCharArray()).getCertificate(alias);
                } catch (IOException e) {
                    // the keystore is being written
                }
            }
            assertEquals(expected, imported);
        } finally {
            // Cleanup runs even when an assertion fails, so the alias never stays in the JDK's
            // cacerts.
            server.destroy();
            start(dir, "keytool", "-delete", "-noprompt", "-alias", alias, "-keystore", cacerts.getPath(), "-storepass", "changeit").waitFor();
        }
    }

    /**
     * Merges stdout and stderr into "<command>.log" in dir, e.g. openssl.log. It does not wait for
     * the process; callers call waitFor where they need the result.
     */
    private static Process start(File dir, String... command) throws IOException {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, command[0] + ".log")).start();
    }

    private static boolean connects(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Properties first, then plugins in the listed order; the tests rely on this sequence to vary
     * plugin order.
     */
    private static Project apply(Project project, Map<String, String> properties, String... plugins) {
        properties.forEach(project.getExtensions().getExtraProperties()::set);
        List.of(plugins).forEach(project.getPluginManager()::apply);
        return project;
    }

    /**
     * Applies ID, optionally registers loadEnvironmentVariables, sets the service list, and then
     * evaluates. Evaluation fires the afterEvaluate actions just as a build would after reading
     * its build script.
     */
    private static Project runDependencies(Project project, List<String> services, boolean loadEnvironmentVariables) {
        apply(project, Map.of(), ID);
        if (loadEnvironmentVariables) {
            project.getTasks().register("loadEnvironmentVariables");
        }
        project.getExtensions().getByType(RunDependenciesExtension.class).getServices().set(services);
        ExampleBuild.evaluate(project);
        return project;
    }

    /**
     * Only direct dependencies, not the transitive ones.
     */
    private static Set<? extends Task> dependencies(Task task) {
        return task.getTaskDependencies().getDependencies(task);
    }

    private static PublishingExtension publishing(Project project) {
        return project.getExtensions().getByType(PublishingExtension.class);
    }

    /**
     * Reads the component behind the "maven" publication through Gradle's internal publication
     * type, since the public API does not expose it.
     */
    private static String component(Project project) {
        return ((PublicationInternal<?>) publishing(project).getPublications().getByName("maven")).getComponent().getName();
    }
}
