/*
 * Creates a patch from the diff and applies it to outfile through product, taking the catalog
 * directory from product instead of from a task property. The same ignore flag is passed to both
 * steps, and creation runs first because application is handed the same patch file.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class CatalogPatchTask extends DefaultTask {

    @InputFile
    File diff

    @OutputFile
    File patch
    @OutputFile
    File outfile

    @Input
    Boolean ignore = false

    Server product // this must be passed in by caller

    /**
     * Resolved on every call, so product has to be assigned before the task action runs, or Groovy
     * throws a NullPointerException here.
     */
    def getCatalogDir() {
        return product.getCatalogDir()
    }

    @TaskAction
    def patchCatalogTask() {
        // create the patch
        product.catalogCreatePatch(diff, patch, getCatalogDir(), ignore)
        // apply the patch
        product.catalogApplyPatch(patch, outfile, ignore)
    }


}
