/*
 * Gradle task that fetches the RPD binary from an OBI server and writes it to a local file. Its
 * one action builds a Lifecycle from the product and the rest flag, then calls exportRpd with the
 * output file and the password. The rest flag can also be set from the command line with --rest.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.options.Option
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * The task to download the RPD binary from the OBI server.
 * It is invoking obi.Lifecycle.exportRpd() method under the hood.
 */
@Slf4j
class MetadataDownloadTask extends DefaultTask {
    /**
     * The path to the RPD binary file.
     */
    @OutputFile File repository
    /**
     * The RPD binary password.
     */
    @Input String password
    @Input Boolean ignore = false
    /**
     * Optional boolean flag to use OBI REST API.
     */
    @Input @Option(description = 'Boolean parameter determining whether the OBI REST API is used.', option = 'rest')
    Boolean rest = false

    /**
     * OBI product type.
     */
    Server product

    @TaskAction
    def download() {
        // A new Lifecycle is built on each run, so product and rest are read when the task
        // executes, not when it is configured.
        new Lifecycle(this.product, this.rest).exportRpd(this.repository, this.password)
    }
}
