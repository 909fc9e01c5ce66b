/*
 * Builds a metadata repository target through a Lifecycle wrapping the given Server, reading a
 * binary file, an XML file or a directory according to mode ('bin', 'xml', 'dir'). The action runs
 * metadataBuild first. For directory sources it then syncs the Variable folder into varDir. It
 * then fills buildXml, and last builds projectRpd when projectName is set. The XML export and the
 * project build both read the target written in the first step.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class MetadataBuildTask extends DefaultTask {

    @Internal
    Boolean ignore = false

    @Input
    String password

    @Input
    String mode = "dir"

    @Input
    @Optional
    String projectName

    @Input
    Boolean validate

    @OutputFile
    File target

    @OutputFile
    File projectRpd

    @OutputFile
    File list

    @OutputFile
    @Optional
    File buildXml

    @Internal
    Server product

    @Optional
    @Internal
    File xml

    @Optional
    @Internal
    File bin

    @Optional
    @Internal
    File dir

    @OutputDirectory
    File varDir

    /**
     * For each of the three modes exactly one of sourceFile and sourceDir is non-null, so Gradle
     * tracks one source input.
     */
    @InputFile
    @Optional
    def getSourceFile() {
        (mode == 'bin' ? bin : (mode == 'xml' ? xml : null))
    }

    @InputDirectory
    @Optional
    def getSourceDir() {
        mode == 'dir' ? dir : null
    }

    @Internal
    def getVarSourceDir() {
        project.file("${repository}/oracle/bi/server/base/Variable")
    }

    @Internal
    def getRepository() {
        // The file source wins over the directory; a missing source stops the build with a
        // GradleException.
        def source = sourceFile ?: sourceDir
        if(!source.exists()) throw new GradleException("Source '${source}' does not exist.")
        source
    }

    @Internal
    def getLifecycle() {
        new Lifecycle(product)
    }

    def syncVariables() {
        if(mode == 'dir' && varSourceDir.exists()) {
            log.info("Copying variables to ${varDir.path}")
            project.sync {
                from varSourceDir
                into varDir
            }
        }
    }

    // Generates the XML from the binary unless the source already is XML, in which case it is copied
    def buildXmlFile() {
        // Exporting runs against the freshly built target, not the original source.
        if(buildXml && mode != 'xml') lifecycle.metadataXml(target,buildXml,password,'xml',ignore,["-8", "-N", "-X"])
        else if(buildXml && mode == 'xml') {
            project.sync {
                from(repository)
                into buildXml.parentFile
                // The copied XML takes buildXml's name whatever the source file is called.
                rename { buildXml.name }
            }
        }
    }

    def buildProjectRpd() {
        lifecycle.metadataBuildProject(target,password,projectRpd,projectName,ignore)
    }

    @TaskAction
    def buildBinaryTask() {
        lifecycle.metadataBuild(repository,target,password,mode,validate,ignore)
        syncVariables()
        buildXmlFile()
        if(projectName) buildProjectRpd()
    }
}
