/*
 * Stand-in for the Gradle command line, which is not served: builds a project on the directory in
 * the first argument with ProjectBuilder, applies its build.gradle, and runs the tasks named in the
 * other arguments, with the options that follow each, each after the tasks it depends on and before
 * those that finalize it. When the project's hosts are localhost, it first starts the web services
 * stand-in (BiServer) on the BI port and the 11g admin server stand-in (AdminServer).
 */
package stubs

import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.tasks.options.Option
import org.gradle.api.tasks.testing.Test
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.gradle.testfixtures.ProjectBuilder

class GradleRunner {

    // Gradle's logging takes over System.out once a project is built
    static PrintStream out = System.out

    static void main(String[] args) {
        def status = 0
        try {
            def dir = new File(args[0]).canonicalFile
            def project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
            project.apply from: new File(dir, 'build.gradle')
            // evaluate() needs Gradle's own distribution; the hooks that it ends with are run directly
            project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
            // the BI server's web services stand in on the port that the example's settings name
            def obi = project.extensions.findByName('obi')
            if (obi?.biHost == 'localhost') BiServer.start(new File(obi.domainHome as String), obi.biPort as int, obi.adminUser, obi.adminPassword)
            // and the 11g admin server's, in this JVM, on the admin port
            if (obi?.adminHost == 'localhost') AdminServer.start(new File(obi.domainHome as String), (obi.adminPort ?: 7001) as int, obi.adminUser, obi.adminPassword)
            // task names, each followed by its command-line options (--name=value, or --name for a flag)
            def tasks = []
            args.drop(1).each { arg ->
                if (!arg.startsWith('--')) return tasks << project.tasks.getByName(arg)
                def (name, value) = arg.substring(2).tokenize('=') + [true]
                // as Gradle does, the option sets the property that its @Option annotation marks
                def property = name
                for (def c = tasks.last().class; c; c = c.superclass) {
                    c.declaredFields.find { it.getAnnotation(Option)?.option() == name }?.with { property = it.name }
                }
                tasks.last()."$property" = value
            }
            def done = [] as Set
            tasks.each { run(it, done) }
            out.println 'BUILD SUCCESSFUL'
        } catch (Throwable e) {
            e.printStackTrace(out)
            out.println 'BUILD FAILED'
            status = 1
        }
        // Gradle's services keep threads alive after the tasks have run
        System.exit(status)
    }

    static void run(Task task, Set done) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).each { run(it, done) }
        out.println "> Task :${task.name}"
        // as Gradle does, make the output directories and the parents of the output files
        task.outputs.fileProperties.each { it.outputType.name() == 'DIRECTORY' ? it.outputFile?.mkdirs() : it.outputFile?.parentFile?.mkdirs() }
        // a test task's own action needs Gradle's test workers: its suites run on the JUnit Platform here
        task.actions.each { task instanceof Test && it.displayName.startsWith('Execute executeTests') ? runTests(task) : it.execute(task) }
        task.finalizedBy.getDependencies(task).each { run(it, done) }
    }

    static void runTests(Test task) {
        def saved = System.properties.clone() as Properties
        task.systemProperties.each { k, v -> System.setProperty(k, v as String) }
        def request = LauncherDiscoveryRequestBuilder.request()
                .selectors(task.filter.includePatterns.collect { DiscoverySelectors.selectClass(it) }).build()
        def listener = new SummaryGeneratingListener()
        try {
            LauncherFactory.create().execute(request, listener)
        } finally {
            System.properties = saved
        }
        def writer = new PrintWriter(out, true)
        listener.summary.printTo(writer)
        listener.summary.printFailuresTo(writer, 5)
        if (listener.summary.totalFailureCount) throw new GradleException("There were failing tests in ${task.name}")
    }
}
