/*
 * Gradle task that imports a BAR file into the configured Server's service instance by running an
 * external command through project.exec. The task action picks the 'importarchive' command by
 * default, or 'import_bar' when the legacy option is set. Both paths build their arguments with
 * getArgs and send the command's standard and error output to the shared Audit streams. Exceptions
 * from exec are handed to audit.logError and rethrown, and audit.logInfo runs afterwards in every
 * case.
 */
package obi.gradle.tasks

import common.Audit
import groovy.util.logging.Slf4j
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class BarImportTask extends DefaultTask {

    @Internal
    Server product

    @Internal
    Audit audit = new Audit()

    @Input
    @Optional
    @Option(description='The path of the BAR file to import.', option = 'barpath')
    String barpath
    @Internal
    File bar

    @InputFile
    File getBarFile() {
        // A non-empty barpath wins and is resolved against the project directory by project.file;
        // otherwise the bar field is used as it is.
        barpath ? project.file(barpath) : bar
    }

    @Input
    @Option(description='Option to exclude the datamodel (or metadata) from the import.', option = 'nodatamodel')
    boolean noDataModel

    @Input
    @Option(description='Option to exclude the content (or catalog) from the import.', option = 'nocontent')
    boolean noContent

    @Input
    @Option(description='Option to exclude the authorization (or application roles) from the import.', option = 'noauthorization')
    boolean noAuthorization

    @Input
    @Option(description='Option to exclude any datasets from the import.', option = 'nodatasets')
    boolean noDataSets

    @Input
    @Option(description='Option to exclude the search component from the import.', option = 'nosearch')
    boolean noSearch

    @Input
    @Option(description='Option to exclude the action component from the import.', option = 'noaction')
    boolean noAction

    @Optional
    @Input
    @Option(description='Password to use to encrypt the BAR file.', option = 'encryptionpassword')
    String password

    @Input
    @Option(description="Option to use the older 'import_service_instance' utility.", option = 'legacy')
    boolean useLegacy

    @Input
    @Option(description="Option to ignore return codes from any CLIs used.", option = 'ignore')
    boolean ignore

    /**
     * Arguments for importing a BAR file into domain.
     * @param bar the BAR file
     * @param serviceInstance the service instance to import into
     * @param noDataModel exclude the datamodel
     * @param noContent exclude the content
     * @param noAuthorization exclude the authorization
     * @param noDataSets exclude datasets, ignored with the legacy utility
     * @param noSearch exclude the search component, ignored with the legacy utility
     * @param noAction exclude the action component, ignored with the legacy utility
     * @return the argument list
     */
    def getArgs(File bar,
                String serviceInstance = product.serviceInstance,
                Boolean noDataModel = false,
                Boolean noContent = false,
                Boolean noAuthorization = false,
                Boolean noDataSets = false,
                Boolean noSearch = false,
                Boolean noAction = false) {
        // Example: noDataModel and noSearch true, useLegacy false, password 'x' gives
        // [serviceInstance, bar, 'nodatamodel,nosearch', 'encryptionpassword=x']; with useLegacy
        // true the same call gives [serviceInstance, bar, 'nodatamodel'].
        def excludes = []
        if (noDataModel) excludes << 'nodatamodel'
        if (noContent) excludes << 'nocontent'
        if (noAuthorization) excludes << 'noauthorization'
        // These three excludes, and the password below, read the useLegacy and password fields
        // rather than parameters, so the legacy utility never receives them.
        if (noDataSets && !useLegacy) excludes << 'nodatasets'
        if (noSearch && !useLegacy) excludes << 'nosearch'
        if (noAction && !useLegacy) excludes << 'noaction'

        def arguments = [serviceInstance, bar]
        // All excludes go into one comma-separated argument, which is left out entirely when
        // nothing is excluded.
        if (excludes.size() > 0) arguments << excludes.join(',')

        if (password && !useLegacy) arguments << "encryptionpassword=${password}"
        arguments
    }

    def archiveUtility() {
        try {
            project.exec {
                executable product.getCommand('importarchive')
                args getArgs(barFile, product.serviceInstance, noDataModel, noContent, noAuthorization, noDataSets, noSearch, noAction)
                standardOutput audit.output
                errorOutput audit.error
                // When ignore is false, a non-zero exit code makes exec throw, and the catch below
                // handles it.
                ignoreExitValue ignore
            }
        }
        catch (Exception e) {
            // The failure is rethrown, so the build stops before barImport logs the import as done.
            audit.logError(e)
            throw e
        }
        finally {
            audit.logInfo()
        }
    }

    def barUtility() {
        try {
            project.exec {
                executable product.getCommand('import_bar')
                // The datasets, search and action excludes are forced to false for the legacy
                // command.
                args getArgs(barFile, product.serviceInstance, noDataModel, noContent, noAuthorization, false, false, false)
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue ignore
            }
        }
        catch (Exception e) {
            audit.logError(e)
            throw e
        }
        finally {
            audit.logInfo()
        }
    }

    @TaskAction
    def barImport() {
        // useLegacy chooses the command, and it also changes what getArgs emits.
        if (!useLegacy) {
            log.info("Using '${product.getCommand('importarchive')}' to import BI content...")
            archiveUtility()
        }
        else {
            log.info("Using '${product.getCommand('import_bar')}' to import BI content...")
            barUtility()
        }
        // Reached only after a successful command, or a failed one when ignore is true.
        log.info("BAR ${barFile.canonicalPath} imported.")
    }
}
