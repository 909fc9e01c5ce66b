/*
 * Gradle task that writes the server's connection pools to conn, taking a different route
 * depending on whether the server is 12c.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j

import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class ConnPoolsExportTask extends DefaultTask {
    @OutputFile
    File conn

    @Input
    Boolean variables = false

    @Input
    @Optional
    String password

    @Input
    Boolean rest = false

    Server product

    @TaskAction
    def connPoolsExport() {
        def lifecycle = new Lifecycle(product, rest)
        // 12c servers export the pools directly, optionally as variables; otherwise the whole
        // repository goes to a temporary .rpd and is converted to XML.
        if (product.is12c()) {
            lifecycle.exportConnPools(conn, variables)
        } else {
            def binary = new File(temporaryDir, 'conn-pools.rpd')
            lifecycle.exportRpd(binary, password)
            // A failing exit is ignored while Gradle debug logging is on; the two extra arguments
            // are passed through as given.
            lifecycle.metadataXml(binary, conn, password, 'xml', project.getLogger().isDebugEnabled(),
                ['-C', '-8'])
        }
    }
}
