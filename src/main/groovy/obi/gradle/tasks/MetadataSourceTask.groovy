/*
 * Gradle task that converts a repository binary into source metadata in one of three forms, picked
 * by `mode`, through `Lifecycle` built from `product`. When both `projectRpd` and `targetRpd` are
 * set, it first compares them into `patch` and applies that patch to `binary`, so the export
 * already includes the project changes. After the export it can copy variable files from `varDir`
 * back over the exported ones. A file is copied only when it differs from the exported one solely
 * in its expression value, so locally kept variable values survive each export.
 */
package obi.gradle.tasks

import common.Utils
import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class MetadataSourceTask extends DefaultTask {
    @Input def ignore = false
    @Input Boolean resetVariables  
    @OutputDirectory @Optional File dir
    @OutputFile @Optional File xml
    @OutputFile @Optional File bin
    @OutputFile @Optional File patch = project.file("${temporaryDir.canonicalPath}/patch.xml")
    @OutputFile @Optional File decision = project.file("${temporaryDir.canonicalPath}/decision.csv")
    @Input String password
    @Input String mode = "dir"
    @Input @Optional String patchMode = "upgrade"
    @InputFile File binary
    @InputFile @Optional File projectRpd
    @InputFile @Optional File targetRpd

    @Internal File varDir
    @Internal def output = new ByteArrayOutputStream()
    def error = new ByteArrayOutputStream()    
    @Internal Server product    

    @Internal
    def getVarSourceDir() { return project.file("${repository}/oracle/bi/server/base/Variable") }
    @Internal
    def getLifecycle() { return new Lifecycle(product ) }
    @Internal
    def getRepository() { mode == "xml" ? xml : mode == "bin" ? bin : dir }
    /**
     * The compare writes the difference of `projectRpd` and `targetRpd` into `patch`, and the same
     * file is then passed to `metadataPatch` with `binary` as both input and output argument.
     */
    def applyProjectPatch() {
        lifecycle.metadataCompare(patch, password, projectRpd, targetRpd, password, false)
        lifecycle.metadataPatch(patch, password, projectRpd, binary, decision, binary, patchMode, ignore)
    }

    // Returns the CDATA text of the variable's ExprText element
    def getVariableValue(File file) { 
        // The greedy leading group under (?ms) makes the last CDATA block in the file win; the
        // value cannot contain ']'. With no match, find returns null.
        file.text.find( '(?ms)(.*)(<ExprText><!\\[CDATA\\[)([^\\]]*)(]]></ExprText>)(.*)') { all, rest1, pre, value, post, rest2 -> 
            log.debug("variable value: ${value}")
            return value 
        }
    }

    def resetVariableMetadata() {
        // Resetting only applies to directory exports, since only they hold one file per variable
        // under the source tree.
        if (resetVariables && mode == "dir" && varDir.exists() && getVarSourceDir().exists()) {
            getVarDir().eachFile { var ->
                def repoFile = Utils.getModifiedFile(var, getVarSourceDir())
                if (!repoFile.exists()) return
                // Example: a local value 'prod' and an exported value 'dev', with identical text
                // otherwise, gives equal stripped texts, so the local file replaces the exported
                // one. An empty or missing value is false in Groovy and skips the file.
                if (getVariableValue(var) && 
                    (var.text != repoFile.text) && 
                    (var.text.replace(getVariableValue(var), "") == repoFile.text.replace(getVariableValue(repoFile) ?: "", "")) ) {
                        log.debug("Variable defintion of ${var.path} matches ${repoFile.path}.")
                        project.copy {
                            from (var)
                            into (repoFile.parentFile)
                        }
                }
            }
        }
    }

    @TaskAction
    def repositorySourceTask() {
        // Both files must be non-null, otherwise the patch step is skipped and `binary` is
        // exported as it is.
        if (projectRpd && targetRpd) { applyProjectPatch() }
        lifecycle.metadataSource(binary, repository, password, mode, ignore)
        resetVariableMetadata()
    }
}
