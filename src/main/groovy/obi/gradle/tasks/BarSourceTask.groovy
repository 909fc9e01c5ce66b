/*
 * Gradle task that mirrors a build archive directory into a source directory and, in 'dir' mode,
 * turns the archive's binary repository into an MDS-XML directory through Lifecycle. After that,
 * any variable definition in varDir that differs from its regenerated copy only in its value is
 * copied over it, so preserved values survive regeneration.
 */
package obi.gradle.tasks

import common.Utils
import obi.Lifecycle
import obi.Server
import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

@Slf4j
class BarSourceTask extends DefaultTask {

    @Input
    Boolean resetVariables
    @Input
    Boolean ignore = false

    @Internal
    File varDir

// Product
    @Internal
    Server product
    @Internal
    def getLifecycle() {
        new Lifecycle(product)
    }

    @InputDirectory
    File barDir
    @OutputDirectory
    File source

// metadata source format, e.g. 'mds', 'dir', 'bin' or 'xml'
    @Input
    String mode = 'mds'
// repository metadata password
    @Input
    String password

    @Internal
    def getSourceRepositoryDir() {
        new File(source, 'datamodel/rpd')
    }
    @Internal
    def getBuildRepositoryDir() {
        new File(barDir, 'datamodel/rpd')
    }
    @Internal
    def getMdsDir() {
        new File(sourceRepositoryDir, '/default')
    }
    @Internal
    def getBinary() {
        new File(buildRepositoryDir, 'default.rpd')
    }
    @Internal
    def getVarSourceDir() {
        project.file("${mdsDir}/oracle/bi/server/base/Variable")
    }

    def getVariableValue(File file) {
        // With (?ms) the leading greedy (.*) spans newlines, so the value comes from the last
        // ExprText CDATA in the file; no match yields null.
        file.text.find('(?ms)(.*)(<ExprText><!\\[CDATA\\[)([^\\]]*)(]]></ExprText>)(.*)') { all, rest1, pre, value, post, rest2 ->
            log.debug("variable value: ${value}")
            value
        }
    }

    def resetVariableMetadata() {
// preserve variable values
        if(resetVariables && mode == 'dir' && varDir.exists() && varSourceDir.exists()) {
            varDir.eachFile{ varFile ->
                def repoFile = Utils.getModifiedFile(varFile, getVarSourceDir())
                if(repoFile.exists() && getVariableValue(varFile)) {
                    // Copies only when the files differ yet become equal once each file's own
                    // value is removed, i.e. just the value changed.
                    if(varFile.text != repoFile.text && varFile.text.replace(getVariableValue(varFile), '') == repoFile.text.replace(getVariableValue(repoFile), '')) {
                        log.debug("Variable defintion of ${varFile.path} matches ${repoFile.path}.")
                        project.copy {
                            from(varFile)
                            into(repoFile.parentFile)
                        }
                    }
                }
            }
        }
    }

    @TaskAction
    def barSourceTask() {
        // Sync also deletes files in source that are absent from barDir.
        project.sync {
            from barDir
            into source
            // default.rpd is kept only in 'bin' mode and default_diff.xml only in 'xml' mode.
            exclude mode != 'bin' ? '**/default.rpd' : ''
            exclude mode != 'xml' ? '**/default_diff.xml' : ''
            includeEmptyDirs = false
        }
        log.info("BAR source directory ${source.canonicalPath} created.")

        if(mode == 'dir') {
            // Must precede resetVariableMetadata, which overwrites the variable files this step
            // generates.
            getLifecycle().metadataSource(binary, mdsDir, password, mode, ignore)
            log.info("MDS-XML directory ${mdsDir} created.")

            resetVariableMetadata()
        }
    }
}
