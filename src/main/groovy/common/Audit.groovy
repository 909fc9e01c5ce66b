/*
 * Collects the standard output and error of the tools that a caller runs, and logs them. Callers
 * hand output and error to project.exec, then call logInfo to log and clear the output, or
 * logError to log and clear the errors of a failed run. logError does not rethrow, so the caller
 * goes on after it; the output stays until logInfo, so a caller can still search it.
 */
package common

import groovy.util.logging.Slf4j

@Slf4j
class Audit {

    def output = new ByteArrayOutputStream()
    def error = new ByteArrayOutputStream()

    def putOutput() {
        return output
    }

    def putError() {
        return error
    }

    def logInfo() {
        log.info(output.toString())
        output.reset()
    }

    def logInfo(String message) {
        log.info(message)
    }

    def logError(Exception e) {
        log.error(error.toString())
        error.reset()
        log.error(e.message)
    }
}
