/*
 * Base of the named groups that a build script fills through project.container: the group's name,
 * and the task names made from it, e.g. group "dev" and base "baselineBvt" give "devBaselineBvt".
 */
package obi.gradle.containers

import groovy.util.logging.Slf4j

@Slf4j
class TaskContainer {

    String name

    def getTaskName(String baseTaskName) {
        String taskName = name + baseTaskName.capitalize()
        logTaskName(taskName)
        return taskName
    }

    def logTaskName(String taskName) {
        log.debug("task name: ${taskName}")
    }
}
