/*
 * Gradle task that reloads server metadata in one of two ways, chosen by `product.is12c()`. A 12c
 * product uses a SOAP service call, and any other product goes through its admin server. The
 * `--ignore` command-line option turns a failed SOAP reload into an info entry in `audit`, so the
 * build can continue.
 */
package obi.gradle.tasks

import common.Audit

import groovy.util.logging.Slf4j

import obi.Server
import obi.soap.Service

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Perform custom commands against the building and deploying utilities that Oracle BI provides out of the box for metadata, reload.
 *
 * It is up to the task flow (.gradle file) to wire in the inputs, outputs, and dependencies in this task.
 */
@Slf4j
class MetadataReloadTask extends DefaultTask {

    /**
     * Continue when the metadata reload fails.
     */
    @Input @Option(option = "ignore", description = "Ignore metadata reload failures. This task uses a SOAP webservice that is fickle, so it can be flaky.") boolean ignore

    /**
     * Audit log for ignored failures.
     */
    @Internal Audit audit = new Audit()

    /**
     * Server under test.
     */
    @Internal Server product

    @TaskAction
    def metadataReloadTask() {
        if (product.is12c()) {
            try {
                // This branch is the only one wrapped by `ignore`.
                return new Service(product).reloadMetadata()
            }
            catch (Exception e) {
                if (ignore) {
                    // The exception message is recorded, and the audit call's result becomes the
                    // task's return value instead of a failure.
                    return this.audit.logInfo(e.getMessage())
                }
                // The same exception is rethrown, which fails the task.
                throw e
            }
        } else {
            // Failures here are not caught, so `ignore` has no effect on this branch.
            return product.getAdminServer().controlComponent(["obis", "obips"])
        }
    }
}
