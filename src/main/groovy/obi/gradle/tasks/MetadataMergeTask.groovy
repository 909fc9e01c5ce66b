/*
 * Gradle task that merges a patch into the repository file `bin` in place through
 * `Lifecycle.metadataPatch`, using `original` as the reference for the upgrade path. The build
 * script sets every file and flag before the action runs. `decision` is the only declared output,
 * so Gradle's up-to-date check tracks that file and not the rewritten `bin`.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j

import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Perform custom commands against the building and deploying utilities that Oracle BI provides out of the box for metadata.
 * It is up to the task flow (.gradle file) to wire in the inputs, outputs, and dependencies in this task.
 */
@Slf4j
class MetadataMergeTask extends DefaultTask {

    /** Server under test. */
    Server product

    /**
     * For patchrpd: check the patch can be applied to the destination rpd.
     * True: just outputs information, no changes to rpd (no decision file created).
     * False: create decision file and apply to destination rpd.
     */
    @Input Boolean ignore = false
    /**
     * Remote repository password.
     */
    @Input String password

    /**
     * Binary file to read from.
     * The absolute path of this file is also used for the output argument.
     */
    @InputFile File bin

    /**
     * Execution mode for the patchrpd tool.
     */
    @Input @Optional String mode = 'upgrade'

    /**
     * This is the file to apply to the bin.
     */
    @InputFile File patch

    /**
     * For patchrpd: reference file for upgrade path; original vs current file.
     */
    @InputFile File original

    /**
     * For patchrpd: save a decision file.
     */
    @OutputFile @Optional File decision

    /**
     * A new Lifecycle is built from `product` on each run. The arguments go in the order patch,
     * password, original, target, decision, current, mode, ignore, matching the longer call in
     * MetadataPatchTask.
     */
    @TaskAction
    def metadataMergeTask() {
        // The bin is passed as both the current and the output file.
        return new Lifecycle(product).metadataPatch(patch, password, original, bin, decision, bin, mode, ignore)
    }
}
