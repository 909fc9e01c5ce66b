/*
 * Gradle task that loads a repository file onto a server. Its action builds a Lifecycle from
 * product and the rest flag, then passes the repository file and its password to importRpd. The
 * declared output files are paths inside the task's temporary directory.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class MetadataUploadTask extends  DefaultTask {

    @Input
    Boolean rest = false
    @InputFile
    File repository
    @Input
    String password
    @Input
    Boolean ignore = false
    Server product
    @OutputFile
    File download = new File(temporaryDir, 'download.rpd')
    @OutputFile
    File patch = new File(temporaryDir, 'patch.xml')
    @OutputFile
    File decision = new File(temporaryDir, 'decision.txt')

    /**
     * A new Lifecycle is built on each call, so product and rest must be set before the action
     * runs.
     */
    def getLifecycle() {
        new Lifecycle(product, rest)
    }

    @TaskAction
    def upload() {
        getLifecycle().importRpd(repository, password)
    }
}
