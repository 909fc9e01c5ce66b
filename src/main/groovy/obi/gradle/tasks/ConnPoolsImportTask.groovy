/*
 * Gradle task that loads connection pools from conn into the server, mirroring the export task's
 * 12c split.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j

import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

@Slf4j
class ConnPoolsImportTask extends DefaultTask {
    @InputFile
    File conn

    @Input
    @Optional
    String password

    Server product

    @Input
    Boolean rest = false

    @TaskAction
    def connPoolImportTask() {
        def lifecycle = new Lifecycle(product, rest)
        // 12c servers import the pools directly; other servers apply conn as a metadata patch
        // using password, ignoring a failing exit while Gradle debug logging is on.
        if (product.is12c()) {
            lifecycle.importConnPools(conn)
        } else {
            lifecycle.metadataPatch(conn, password, project.getLogger().isDebugEnabled())
        }
    }
}
