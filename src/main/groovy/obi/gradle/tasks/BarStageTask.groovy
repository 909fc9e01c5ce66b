/*
 * Exports BI content to a BAR file by running a product CLI, then optionally copies the BAR to an
 * artifact path and unzips it into a directory. The task action deletes any old BAR and then picks
 * a path: 'exportarchive' writes into tempBarDir and the newest matching BAR there is copied to
 * bar, while the legacy 'export_service_instance' writes straight to bar; bar is then processed.
 * Both export methods stream CLI output into the one shared Audit and log it afterwards. Argument
 * lists come from getters that drop empty-string placeholders.
 */
package obi.gradle.tasks

import common.Audit
import common.Utils

import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

import groovy.util.logging.Slf4j

/**
 * Task to export BI content to a BAR file
 */
@Slf4j
class BarStageTask extends DefaultTask {

    /**
     * Shared by both export methods, which collect the CLI's stdout and stderr here before logging
     * it.
     */
    @Internal Audit audit = new Audit()
    @Internal Server product
    /**
     * Only read when building the legacy arguments; the 'exportarchive' path ignores it.
     */
    @Input @Option(option = 'nocredentials', description = "Boolean parameter dictating that the credentials component will not be included in the BAR artifact.") boolean noCredentials
    @Input @Option(option = 'userfolders', description = "Boolean parameter dictating that the content (or catalog) user folders will be included in the BAR artifact. Unlike the other 'no' parameters, the default is to exclude user folders.") boolean userFolders
    /**
     * Only used on the 'exportarchive' path, where it is passed as a single
     * 'encryptionpassword=...' argument.
     */
    @Optional @Input @Option(option = 'encryptionpassword', description = "Password to use to encrypt the BAR file.") String password
    @Input @Option(option = 'legacy', description = "Option to use the older 'import_bar' utility.") boolean useLegacy
    @Input @Option(option = 'ignore', description = "Option to ignore return codes from any CLIs used.") boolean ignore
    @OutputFile File bar
    @Optional @OutputFile File artifact
    @Optional @OutputDirectory File barDir
    /**
     * Resolved under the task's temporary directory; 'exportarchive' is given this directory and
     * getTempBar searches it afterwards.
     */
    @OutputDirectory File tempBarDir = project.file("${this.temporaryDir}/archive")

    @TaskAction
    def barExportTask() {
        // Removes the BAR left by an earlier run before any export starts.
        if (bar.exists()) {
            project.delete bar
            log.info "BAR ${bar.canonicalPath} deleted."
        }
        if (!useLegacy) {
            log.info "Using '${product.getCommand 'exportarchive'}' to export BI content..."
            exportArchive()
            // The newest BAR found in tempBarDir becomes bar, which both paths then process.
            Utils.copy(tempBar, bar)
            processBar(bar)
        } else {
            log.info "Using '${product.getCommand 'export_service_instance'}' to export BI content..."
            exportServiceInstance()
            processBar(bar)
        }
        log.info "BAR ${bar.canonicalPath} created."
    }

    /**
     * Export the BI content with the 'exportarchive' command.
     * Errors are recorded in the audit and rethrown, and the audit output is logged afterwards.
     */
    def exportArchive() {
        // Any exception from exec, such as a non-zero exit when ignore is false, is recorded in
        // the audit and rethrown, so the task stops before processBar.
        try {
            project.exec {
                executable product.getCommand('exportarchive')
                args = arguments
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue ignore
            }
        } catch (Exception e) {
            audit.logError(e)
            throw e
        } finally {
            audit.logInfo()
        }
    }

    /**
     * Export the BI content with the legacy 'export_service_instance' command.
     * Errors are recorded in the audit and rethrown, and the audit output is logged afterwards.
     */
    def exportServiceInstance() {
        try {
            project.exec {
                executable product.getCommand('export_service_instance')
                args = legacytArguments
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue ignore
            }
        } catch (Exception e) {
            audit.logError(e)
            throw e
        } finally {
            audit.logInfo()
        }
    }

    /**
     * Copy the exported BAR to an artifact if required and/or unzip the BAR to the BAR directory
     * @param bar
     * @return
     */
    def processBar(File bar) {
        // A null artifact or barDir is false in Groovy, so each step only runs when its target is
        // set.
        if (artifact) {
            project.copy {
                from bar
                into artifact.parentFile
                // The rename makes the copy land at exactly the artifact's path, whatever the
                // source BAR is called.
                rename { artifact.name }
            }
            log.info "BAR ${bar.canonicalPath} copied to distributions."
        }
        if (barDir) {
            project.copy {
                // The BAR is read as a zip archive, and its entries are extracted into barDir.
                from project.zipTree(bar)
                into barDir
            }
            log.info "BAR ${bar.canonicalPath} unzipped to build directory."
        }
    }

    /**
     * Get the most recently exported BAR from the temporary directory
     * @return
     */
    def getTempBar() {
        // Negating lastModified sorts newest first, so [0] is the latest '<serviceInstance>.bar'
        // found at any depth; if no file matches, [0] on the empty list gives null.
        def bar = project.fileTree(dir: tempBarDir, include: "**/${product.serviceInstance}.bar")
                .sort { -it.lastModified() }[0]
        log.debug "exported bar: $bar"
        bar
    }

    /**
     * Build up the command line arguments as a list
     * 'encryptionpassword' is only added when a password is set.
     * This list also contains empty arguments '' that are removed in one operation with '- ''.
     * @return
     */
    def getArguments() {
        // For example, with serviceInstance 'ssi', userFolders false and no password, this gives
        // ['ssi', tempBarDir, 'nouserfolders'].
        [
            product.serviceInstance,
            tempBarDir,
            !userFolders ? 'nouserfolders' : '',
            password ? "encryptionpassword=${password}" : ''
        ] - ''
    }

    /**
     * Build up the command line arguments as a list
     * The 'nouserfolders' and 'nocredentials' switches are joined into a single comma-separated argument.
     * This list also contains empty arguments '' that are removed in one operation with '- ''.
     * @return
     */
    def getLegacytArguments() {
        // With both switches on, the third argument is 'nouserfolders,nocredentials'; with
        // neither, the join gives '', which the outer '- ''' removes, leaving [serviceInstance,
        // bar].
        [
            product.serviceInstance,
            bar,
            ([!userFolders ? 'nouserfolders' : '', noCredentials ? 'nocredentials' : ''] - '').join(',')
        ] - ''
    }
}
