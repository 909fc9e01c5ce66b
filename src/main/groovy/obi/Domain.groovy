/*
 * Locates, copies and stages BAR archives for a server product, and runs WLST scripts against its
 * domain. Directories come from the build directory at construction, the newest matching export is
 * chosen by modification time, and all WLST output goes to one shared Audit.
 */
package obi

import common.Audit

import groovy.util.logging.Slf4j

import org.gradle.api.Project

@Slf4j
class Domain{

    Project project
    Server product
    Audit audit = new Audit()
    File workDir
    File exportDir
    File distsDir
    File importFile

    Domain(Project project, Server product){
        this.project = project
        this.product = product
        setDirs()
    }

    def setDirs(){
        // workDir lies inside exportDir, so the recursive export search also scans it.
        workDir = project.file("${project.buildDir}/bar/work")
        exportDir = project.file("${project.buildDir}/bar")
        distsDir = project.base.distsDirectory.get().asFile
    }

    def getOriginalBarExport(){
        // Sorting on negated lastModified puts the newest file first; with no match, [0] yields
        // null.
        def bar =  project.fileTree(dir: exportDir, include: "**/${product.serviceInstance}.bar")
                .sort { -it.lastModified() }[0]
        log.debug("original bar: ${bar}")
        return bar
    }

    def copyBarExport(File bar){
        return project.copy {
            from getOriginalBarExport()
            into bar.parentFile
            // Renames the copy to the target's file name, so bar ends up holding the newest
            // export.
            rename(getOriginalBarExport().name, bar.name)
        }
    }

    def getImportFile(File artifact){
        return project.file("${distsDir}/${artifact.name}")
    }


    def copyBarImport(File artifact){
        log.debug("BAR Import: ${artifact}")

        project.copy {
            from artifact
            into distsDir
        }
        // Points at the copy in distsDir, which keeps the artifact's name.
        importFile = getImportFile(artifact)
    }


    def wlst(String script, File scriptDir, Boolean ignore=false){
       // Each call writes a new temp script into scriptDir, deleted after the run.
       File file = File.createTempFile('script', '.py', scriptDir)
       // replace runs of backslashes with forward slashes
       file.write((script + "\n").replaceAll('\\\\+', '/'))

       try {
           return project.exec {
               executable(product.getCommand('wlst'))
               args(file.canonicalPath)
               ignoreExitValue(ignore)
               standardOutput(audit.output)
               errorOutput(audit.error)
           }
       }
       catch (Exception e) {
           // A launch failure, or a nonzero exit when ignore is false, returns the Audit's
           // logError result instead of throwing.
           return audit.logError(e)
       }
       finally {
           audit.logInfo()
           file.delete()
       }
   }

    def resetServiceInstance(File scriptDir){
        wlst("""resetServiceInstance(
                      '${product.getDomainDir().canonicalPath}',
                      '${product.serviceInstance}'
                       )""", scriptDir)
    }
}
