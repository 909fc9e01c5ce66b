/*
 * Gradle task that writes a delimited report of analyses (name, path, SQL) from a presentation
 * catalog folder into testLibrary. It does this by running the server's runcat command with a
 * temporary credentials file that it gets from product. createReport reruns the command while it
 * returns exit value 1, and fails once the timeout has passed. It then scans the captured error
 * text for a missing catalog path.
 */
package obi.gradle.tasks

import common.Audit

import groovy.util.logging.Slf4j

import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class TestLibraryTask extends DefaultTask {

    @Internal
    Audit audit = new Audit()
    /**
     * Milliseconds. Elapsed time is read before each run, so the task fails only after a failed
     * run that started past this limit (7000 ms by default).
     */
    @Input
    def presentationTimeout = 7000
    @OutputFile
    File testLibrary
    @Input @Optional
    String folder = '/shared'
    @Input @Optional
    String delimiter = '|'
    @Input
    Boolean ignore = true
    @Input
    Boolean failPath = false
    @Internal
    Server product

    def createReport(File credFile) {
        def startTime = System.currentTimeMillis()
        def exitValue = 1
        // retry the catalog report until it succeeds or the timeout has passed
        while (exitValue == 1) {
            def elapsed = System.currentTimeMillis() - startTime
            def result = project.exec {
                executable(product.getCommand('runcat'))
                args('-online', product.presentationUrl,
                      '-credentials', credFile.canonicalPath,
                      '-cmd', 'report',
                      '-folder', folder,
                      '-type', 'Analysis',
                      '-fields', 'Name:Path:SQL',
                      '-delimiter', delimiter,
                      '-forceOutputFile', testLibrary.canonicalPath,
                      '-distinct')
                standardOutput(audit.output)
                errorOutput(audit.error)
                // With the default true, a failing exit code reaches the retry check instead of
                // making exec throw.
                ignoreExitValue(ignore)
            }
            exitValue = result.exitValue
            log.info "result: ${result}"
            log.info "exit value: $exitValue"
            log.info "elaspsed: $elapsed"
            if (elapsed > presentationTimeout && exitValue == 1)
                throw new GradleException(audit.error.toString())
        }
        audit.logInfo()
        if (audit.error.toString().contains('Path not found')) {
            // Takes the text between 'Path not found (' and a closing parenthesis. For example,
            // 'Path not found (/shared/x)' yields /shared/x.
            def error = "Presentation Catalog does not contain path: '${(audit.error.toString() =~ /(?:Path not found \()(.+)(\))/)[0][1]}'"
            if (failPath) throw new GradleException(error)
            log.info(error)
        }
        credFile.delete()
    }

    @TaskAction
    def testTask() {

        def credFile = product.getCredFile(this.temporaryDir)
        try {
            createReport(credFile)
        } finally {
            credFile.delete()
        }

    }
}
