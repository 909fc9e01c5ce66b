/*
 * Gradle task that exports the repository from `product` into the `repository` file using the
 * given password, with `rest` passed to `Lifecycle` to select how it connects.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class MetadataStageTask extends DefaultTask {
    @OutputFile File repository
    @Input String password
    @Input Boolean ignore = false
    @Input Boolean rest = false

    Server product    

    @TaskAction
    def download() { new Lifecycle(product, rest).exportRpd(repository, password) }
}
