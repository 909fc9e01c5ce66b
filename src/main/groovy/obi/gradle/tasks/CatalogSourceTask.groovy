/*
 * Fills the source directory from a catalog in one of two ways chosen by mode. In 'archive' mode
 * product unarchives the archive file, and in 'sync' mode Gradle's sync copies the stage
 * directory. The mode-dependent getters expose only the input the chosen mode uses, so Gradle
 * checks just that file or directory.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

@Slf4j
class CatalogSourceTask extends DefaultTask {

    @Input
    String permissions
    @Input
    String overwrite
    @Input
    String folder
    @Input
    String parent
    @Input
    String mode
    @OutputDirectory
    File source
    @Internal
    File stage
    @Internal
    File archive
    @Input
    Boolean deleteFirst = true

    @Input
    Boolean ignore = false

    @Input
    Long presentationTimeout = 5000

    Server product

    @InputFile
    @Optional
    def getArchiveFile() {
        if (mode == 'archive') {
            return archive
        }
        return null
    }

    @InputDirectory
    @Optional
    def getStageDir() {
        if (mode == 'sync') {
            return stage
        }
        return null
    }

    @TaskAction
    def catalogToSource() {
        log.debug("source folder: $folder")
        if (mode == 'archive') {
            log.info "Catalog archive mode"
            // Only archive mode deletes the folder first, and deleteFirst defaults to true; both
            // product calls share temporaryDir, source, ignore and timeout.
            if (deleteFirst) {
                product.deleteFolder(folder, 'offline', temporaryDir, source, ignore, presentationTimeout)
            }
            return product.catalogUnarchive(parent, archive, 'offline', permissions, overwrite, temporaryDir, source, ignore, presentationTimeout)
        } else if (mode == 'sync') {
            log.info 'Catalog synchronize mode'
            log.debug("Sync from: $stage")
            log.debug("Sync into: $source")
            // Gradle's sync makes source mirror stage, so files in source that stage lacks are
            // deleted.
            return project.sync {
                from(stage)
                into(source)
            }
        }
        // Any other mode value, including null, does nothing and returns null.
        return null
    }

}
