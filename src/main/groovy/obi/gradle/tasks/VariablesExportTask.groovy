/*
 * Gradle task that writes the repository variables from product into the vars file. It uses a
 * Lifecycle built from product and the rest flag, so both must be set before the action runs.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class VariablesExportTask extends DefaultTask {

    @OutputFile
    File vars
    @Internal
    Server product
    @Input
    Boolean rest = false

    @TaskAction
    def exportVars() {
        new Lifecycle(product, rest).exportRpdVars(vars)
    }
}
