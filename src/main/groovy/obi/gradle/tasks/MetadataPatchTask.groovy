/*
 * Gradle task that patches a server's repository and picks one of two paths by whether `original`
 * is set. With `original`, it exports the live rpd into `download` under the task's temporary
 * directory. It then runs a merge that writes `target`, and imports `target` back to the server.
 * Without `original`, it only calls the three-argument `metadataPatch`, with no export or import.
 * Every use of `lifecycle` goes through `getLifecycle()`, which builds a fresh `Lifecycle` from
 * `product` and `rest` each time.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j

import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Perform custom commands against the building and deploying utilities that Oracle BI provides out of the box for metadata.
 * It is up to the task flow (.gradle file) to wire in the inputs, outputs, and dependencies in this task.
 */
@Slf4j
class MetadataPatchTask extends DefaultTask {

    /** Server under test. */
    Server product

    /** Passed on to the lifecycle. */
    @Input Boolean rest = false

    /**
     * This is the file to apply.
     */
    @InputFile File patch

    /**
     * Remote repository password.
     */
    @Input String password

    /**
     * For patchrpd: check the patch can be applied to the destination rpd.
     * True: just outputs information, no changes to rpd (no decision file created).
     * False: create decision file and apply to destination rpd.
     */
    @Input Boolean ignore = false

    /**
     * For patchrpd: reference file for upgrade path; original vs current file.
     * Optional; without it the patch is applied directly.
     */
    @InputFile @Optional File original

    /**
     * For patchrpd: execution mode.
     */
    @Input @Optional String mode = 'upgrade'

    /**
     * For patchrpd: output file to update.
     */
    @OutputFile @Optional File target

    /**
     * For patchrpd: save a decision file.
     */
    @OutputFile @Optional File decision

    /**
     * Writable temporary file to download an rpd to for use in the merge command.
     */
    @OutputFile File download = new File(temporaryDir, 'download.rpd')

    /**
     * Lifecycle for the product.
     */
    @Internal def getLifecycle() {
        // `@Internal` keeps this derived object out of Gradle's input fingerprint. Because of
        // that, changes to `product` alone do not mark the task out of date.
        return new Lifecycle(product, rest)
    }

    /**
     * The three `original` checks must stay in step so that export, merge and import run together
     * or not at all.
     */
    @TaskAction
    def applyPatch() {
        // Download the current rpd before operating on it.
        if (original) {
            // The merge below reads `download` as its current file, so this export has to finish
            // first.
            getLifecycle().exportRpd(download, password)
        }

        // Use download(s).
        if (original) {
            // `target` takes the merged result, and `decision` and `mode` are used only on this
            // path.
            lifecycle.metadataPatch(patch, password, original, target, decision, download, mode, ignore)
        }
        // No prior version? Different kind of upgrade.
        else {
            // `target`, `decision`, `mode` and `download` are not passed here, so setting them has
            // no effect on this path.
            lifecycle.metadataPatch(patch, password, ignore)
        }

        // Upload the patched target.
        if (original) {
            // This runs only after the merge path, since only that path writes the local `target`
            // file.
            return getLifecycle().importRpd(target, password)
        }
    }
}
