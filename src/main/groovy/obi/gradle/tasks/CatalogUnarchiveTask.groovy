/*
 * Gradle task that restores a catalog archive into deployFolder on the Server, optionally clearing
 * deleteFolder first; both Server calls share access, the task's temporary directory, catalog,
 * ignore and timeout.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j

import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

@Slf4j
class CatalogUnarchiveTask extends DefaultTask {
    @OutputDirectory
    @Optional
    File catalog

    @Input
    String permissions

    @Input
    String overwrite

    @Input
    String deleteFolder

    @Input
    String deployFolder

    @Input
    String access

    @InputFile
    File archive

    @Input
    Boolean deleteFirst = true

    @Input
    Boolean ignore = false

    @Input
    Long presentationTimeout = 5000

    Server product

    @TaskAction
    def catalogUnarchive() {
        // Deletion must come before the unarchive call; with deleteFirst false the archive is
        // unpacked on top of whatever the server already holds.
        if (deleteFirst) {
            product.deleteFolder(deleteFolder, access, temporaryDir, catalog, ignore, presentationTimeout)
        }
        product.catalogUnarchive(deployFolder, archive, access, permissions, overwrite, temporaryDir, catalog,
            ignore, presentationTimeout)
    }
}
