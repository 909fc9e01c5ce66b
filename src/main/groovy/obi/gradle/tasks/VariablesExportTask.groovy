/*
 * Gradle task that writes the repository variables from product into the vars file. It uses a
 * Lifecycle built from product and the rest flag, so both must be set before the action runs.
 */
package obi.gradle.tasks

import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class VariablesExportTask extends DefaultTask {

    @OutputFile
    File vars
    @Internal
    Server product
    @Input
    Boolean rest = false

    private static final Logger log = LoggerFactory.getLogger('obi.gradle.tasks.VariablesExportTask')

    @TaskAction
    def exportVars() {
        new Lifecycle(product, rest).exportRpdVars(vars)
    }
}
