/*
 * Gradle task that fills either the archive file or the stage directory from a Server's catalog,
 * depending on mode and access. In archive mode the Server builds the archive, while in sync mode
 * Gradle copies a filtered subset of the product's catalog directory. getCatalogDir reads product,
 * so product must be set before Gradle inspects task inputs.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j

import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Stages the catalog, either by archiving it from the server or by syncing it from the catalog directory.
 */
@Slf4j
class CatalogStageTask extends DefaultTask {
    @Input
    String folder

    @Input
    String parent

    @Input
    String access

    @Input
    String mode

    @OutputFile
    File archive

    @Input
    @Optional
    String skipFolder

    @OutputDirectory
    File stage

    @Input
    def ignore = false

    @Input
    Long presentationTimeout = 5000

    Server product

    @InputDirectory
    @Optional
    def getCatalogDir() {
        product.getCatalogDir()
    }

    @TaskAction
    def catalogStage() {
        log.debug("stage: ${stage}")
        log.debug("folder: ${folder}")
        // Online access forces archive mode even when mode is 'sync'; any other mode with
        // non-online access does nothing.
        if (mode == 'archive' || access == 'online') {
            log.info('Catalog archive mode')
            product.catalogArchive(parent, archive, access, temporaryDir, null, ignore, presentationTimeout,
                    skipFolder)
        } else if (mode == 'sync') {
            // Sync deletes stage files outside the include list, keeping only root, the chosen
            // folder and four system subtrees, each with its .atr file.
            project.sync {
                from(product.getCatalogDir())
                into(stage)
                include('root.atr')
                include("root/${folder}/**")
                include("root/${folder}.atr")
                include('root/system.atr')
                include('root/system/metadata/**')
                include('root/system/metadata.atr')
                include('root/system/privs/**')
                include('root/system/privs.atr')
                include('root/system/spatialmetadata/**')
                include('root/system/spatialmetadata.atr')
                include('root/system/globalvariables/**')
                include('root/system/globalvariables.atr')
            }
        }
    }
}
