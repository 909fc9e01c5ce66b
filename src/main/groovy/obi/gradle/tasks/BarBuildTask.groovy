/*
 * Gradle task that mirrors repository variable files into varDir and, in 'dir' mode, builds a
 * binary repository file, then optionally writes an XML diff from it. Every path comes from
 * getters over source or barDir, and each call returns a new File. The steps run in a fixed order:
 * sync variables, build the binary, then generate the XML, which is handed the binary path.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class BarBuildTask extends DefaultTask {

    @Input
    @Option(
            option = 'includexml',
            description = 'Use this option to include an single XML-file representation of the repository in tbe BAR file.'
    )
    boolean includeXml

    /**
     * Passed unchanged as the last flag to both the build and the XML calls.
     */
    @Input
    Boolean ignore = false

    @Internal
    Server product // product to build this bar for

    @OutputDirectory
    File barDir // bar directory

    @OutputDirectory
    File varDir // variable directory

    @InputDirectory
    File source

    @Input
    String mode = 'mds' // RPD mode

    @Input
    String password // RPD password

    /**
     * Returns a new Lifecycle on every call, so the build, the retry and the XML step each get
     * their own instance.
     */
    @Internal
    def getLifecycle() {
        new Lifecycle(product)
    }

    @InputDirectory
    def getSourceRepositoryDir() {
        new File(source, 'datamodel/rpd')
    }

    @OutputDirectory
    def getBuildRepositoryDir() {
        new File(barDir, 'datamodel/rpd')
    }

    @OutputDirectory
    def getCustomiztionDir() {
        new File(barDir, 'datamodel/customizations/default')
    }

    @InputDirectory
    def getMdsDir() {
        // The leading slash still yields a child of sourceRepositoryDir, because File(parent,
        // child) resolves an absolute child under the parent.
        new File(sourceRepositoryDir, '/default')
    }

    @OutputFile
    def getBinary() { // physical binary file path
        new File(buildRepositoryDir, 'default.rpd')
    }

    @OutputFile
    def getXml() {
        new File(customiztionDir, 'default_diff.xml')
    }

    @Internal
    def getVarSourceDir() {
        project.file("${getMdsDir()}/oracle/bi/server/base/Variable")
    }

    /**
     * Returns null when there are no variables; otherwise project.sync makes varDir match the
     * source, deleting files that are not in it.
     */
    def syncVariables() {
        if (varSourceDir.exists()) {
            log.info("Copying variables to ${varDir.path}")
            return project.sync {
                from varSourceDir
                into varDir
            }
        }
    }

    @TaskAction
    def barBuildTask() {
        // syncing variables
        syncVariables()

        if (mode == 'dir') {
            log.info("Binary repository '${binary}' creating...")
            // Any exception triggers the one retry; if the retry also throws, the task fails and
            // the first exception is dropped.
            try {
                getLifecycle().metadataBuild(mdsDir, binary, password, mode, true, ignore)
            } catch (Exception e1) {
                // retry the build with the flag switched off
                getLifecycle().metadataBuild(mdsDir, binary, password, mode, false, ignore)
            }
            log.info("Binary repository '${binary}' created.")
        }

        // The binary is only built in 'dir' mode, so in other modes this step uses whatever
        // default.rpd already exists.
        if (includeXml) {
            log.info("Customizations file '${xml}' creating...")
            getLifecycle().metadataXml(binary, xml, password, 'xml', ignore, ['-8', '-N', '-X'])
            log.info("Customizations file '${xml}' created.")
        }
    }
}
