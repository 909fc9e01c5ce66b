/*
 * Builds a patch from the diff and then applies it to outfile, with both steps done by the Server
 * in product and the ignore flag passed to each.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class CatalogMergeTask extends DefaultTask {

    // connection to obi
    Server product

    @Input
    Boolean ignore = false

    // the diff the patch is built from
    @InputFile
    File diff
    // file the patch is applied to
    @OutputFile
    File outfile
    @OutputFile
    File patch

    /**
     * Untyped and optional, so it may be null; it goes to patch creation unchanged.
     */
    @InputDirectory
    @Optional
    def catalog

    @TaskAction
    def catalogMergeTask() {
        // Creation must run before application, because the same patch file is handed to both
        // calls.
        product.catalogCreatePatch(diff, patch, catalog, ignore)
        product.catalogApplyPatch(patch, outfile, ignore)
    }

}
