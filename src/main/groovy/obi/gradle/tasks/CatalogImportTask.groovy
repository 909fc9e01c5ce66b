/*
 * Loads a catalog into the server product in one of two ways: archive mode (or online access)
 * deletes the target folder if asked, then unarchives the archive file through the Server; sync
 * mode copies selected .atr files and mirrors four system subdirectories into the product's
 * catalog directory using Gradle copy and sync. The getters expose only the input the mode uses,
 * so Gradle checks just that file or directory.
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
import org.gradle.api.tasks.TaskAction

@Slf4j
class CatalogImportTask extends DefaultTask {

    @Input String permissions, overwrite, folder, parent, access, mode
    @Internal private File archive, catalog
    @Input Boolean deleteFirst = true, ignore = false
    @Input Long presentationTimeout = 5000l
    Server product

    @InputDirectory @Optional getCatalog() { return mode == 'archive' ? null : this.catalog }
    @InputFile @Optional getArchive() { return mode == 'archive' ? this.archive : null }
    void setArchive(File archive) { this.archive = archive }
    void setCatalog(File catalog) { this.catalog = catalog }

    @TaskAction
    def catalogImportTask() {
        // Online access takes this branch even when mode is 'sync'; any other mode with offline
        // access falls through both branches and returns null.
        if (mode == 'archive' || access == 'online') {
            log.info("Catalog archive mode")
            // With the defaults, deleteFirst is true, so the folder is removed before the archive
            // is unpacked.
            if (deleteFirst) product.deleteFolder(folder, access, temporaryDir, null, ignore, presentationTimeout)
            return product.catalogUnarchive(parent, archive, access, permissions, overwrite, temporaryDir, null, ignore, presentationTimeout)
        }
        else if (mode == 'sync') {
            log.info("Catalog synchronize mode")
            def rootAtr = "${product.getCatalogDir()}/root.atr"
            // copy root.atr into the catalog directory when it is not there yet
            if (!new File(rootAtr).exists()) project.copy { from(catalog); into(product.getCatalogDir()); include('root.atr') }
            def sourcePath = "${catalog}/root"
            def targetPath = "${product.getCatalogDir()}/root"
            project.copy { from(sourcePath); into(targetPath); include('system.atr'); include('system/metadata.atr'); include('system/privs.atr'); include('system/spatialmetadata.atr'); include('system/globalvariables.atr') }
            // Unlike copy, sync also deletes target files missing from the source, so each of
            // these directories ends up matching the catalog exactly.
            project.sync { from("${sourcePath}/system/metadata"); into("${targetPath}/system/metadata") }
            project.sync { from("${sourcePath}/system/privs"); into("${targetPath}/system/privs") }
            project.sync { from("${sourcePath}/system/spatialmetadata"); into("${targetPath}/system/spatialmetadata") }
            return project.sync { from("${sourcePath}/system/globalvariables"); into("${targetPath}/system/globalvariables") }
        }
    }
}
