/*
 * Gradle task that builds a Domain from the project and configured Server, then resets its service
 * instance using the task's temporary directory.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Domain
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

@Slf4j
class BarResetTask extends DefaultTask {

    Server product

    def getDomain() {
        new Domain(project, product)
    }

    @TaskAction def barResetTask() {
        def domain = getDomain()
        domain.resetServiceInstance(temporaryDir)
    }
}
