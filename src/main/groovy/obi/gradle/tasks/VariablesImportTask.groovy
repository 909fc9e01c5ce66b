/*
 * Gradle task that loads variables from the vars file into the repository on product, using a
 * Lifecycle built from product and the rest flag. vars is a declared input file, so it must exist.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@Slf4j
class VariablesImportTask extends DefaultTask {

    @InputFile
    File vars
    @Internal
    Server product
    @Input
    Boolean rest = false

    @TaskAction
    def importVars() {
        new Lifecycle(product, rest).importRpdVars(vars)
    }
}
