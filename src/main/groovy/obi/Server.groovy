/*
 * Holds the connection and install settings for one BI server and runs its command-line tools
 * through the Gradle project. The compatibility string is fixed in the constructor and drives
 * every default: ports, domain path, instance names, tool extensions and file formats. Callers set
 * things up in order: applyDomainConfig, then applyServerConfig (ports before URLs, since the URLs
 * embed the BI host and port), then applyCredentials. The catalog methods then build runcat
 * arguments, run them with project.exec, and send output into two buffers that every call shares.
 * The final methods run a Java upgrade tool for deployment and comparison runs.
 */
package obi

import common.Utils

import groovy.util.logging.Slf4j

import org.gradle.api.GradleException
import org.gradle.api.Project

@Slf4j
class Server {

    /**
     * Gradle project that every project.exec and project.javaexec call below runs through.
     */
    Project project

    // Core parameters
    String middlewareHome
    String domainHome
    String compatibility

    String serviceInstance
    String fmwInstance

    String adminUser
    String adminPassword
    String adminHost
    Integer adminPort

    String biHost
    Integer biPort

    String dsnName
    String presentationUrl
    String analyticsUrl

    /**
     * Built lazily by getAdminServer and cached from then on.
     */
    Admin admin

    String protocol = 'http'

    String cliPathPolicy = 'bitools'

    /**
     * Shared by every exec call, so output builds up until flushOutput logs and clears it.
     */
    def output = new ByteArrayOutputStream()
    /**
     * Only read and cleared by logError or by the timeout branch of the online retry loops;
     * otherwise it keeps growing across calls.
     */
    def error = new ByteArrayOutputStream()

    /**
     * Compatibility must be set before anything else, because is12c and every default setter read
     * it.
     */
    Server(Project project, String compatibility) {
        this.project = project
        this.compatibility = compatibility
        log.debug("compatibility: $compatibility")
        log.info("Checkmate is running in " + (is12c() ? "12c" : "11g") + " mode.")
        assertCompatibility()
    }

    /**
     * Fails with an assertion error for any version outside this list, so the string compares in
     * is11g and is12c only ever see these values.
     */
    def assertCompatibility() {
        assert ["12.2.1.4", "12.2.1.3", "12.2.1.2", "12.2.1.1", "12.2.1.0", "11.1.1.9", "11.1.1.7"].contains(compatibility)
    }

    /**
     * Patch files are JSON on 12c and XML on 11g.
     */
    def getPatchFileExt() {
        is12c() ? "json" : "xml"
    }

    /**
     * middlewareHome is assigned first because setDomainHome builds its default path from it.
     */
    def applyDomainConfig(String middlewareHome, String domainHome, String serviceInstance, String fmwInstance) {
        log.debug("middlwareHome: $middlewareHome")
        this.middlewareHome = middlewareHome
        setDomainHome(domainHome)
        setServiceInstance(serviceInstance)
        setFmwInstance(fmwInstance)
    }

    /**
     * An empty or null biHost falls back to adminHost. Protocol and biHost are set before the URL
     * setters, which embed them with biPort.
     */
    def applyServerConfig(
            String adminHost = Utils.getHostname(), Integer adminPort = null,
            String biHost = null, Integer biPort = null,
            String dsnName = null,
            String presentationUrl = null, String analyticsUrl = null,
            String protocol = 'http',
            String cliPathPolicy = 'bitools') {
        this.adminHost = adminHost
        this.biHost = biHost ?: adminHost
        this.protocol = protocol
        this.cliPathPolicy = cliPathPolicy
        setAdminPort(adminPort)
        setBIPort(biPort)
        setDsnName(dsnName)
        setPresentationUrl(presentationUrl)
        setAnalyticsUrl(analyticsUrl)
    }

    def applyCredentials(String adminUser, String adminPassword) {
        this.adminUser = adminUser
        this.adminPassword = adminPassword
    }

    /**
     * Uses the fixed user name 'weblogic' with the given password.
     */
    def applyCredentials(String adminPassword) {
        applyCredentials('weblogic', adminPassword)
    }

    def flushOutput() {
        log.info(output.toString())
        output.reset()
    }

    /**
     * Logs and clears the stderr buffer, then rethrows the same exception, so callers never get
     * past this call.
     */
    def logError(Exception e) {
        log.info(error.toString())
        error.reset()
        throw e
    }

    /**
     * Groovy truth means both null and 0 take the default, for example 9500 on 12c or 7001 on 11g.
     */
    void setAdminPort(Integer adminPort = null) {
        if(adminPort) {
            this.adminPort = adminPort
        } else {
            this.adminPort = is12c() ? 9500 : 7001
        }
        log.debug("adminPort: ${this.adminPort}")
    }

    /**
     * Null or 0 takes the default: 9502 on 12c, 9704 on 11g.
     */
    void setBIPort(Integer biPort = null) {
        if(biPort) {
            this.biPort = biPort
        } else {
            this.biPort = is12c() ? 9502 : 9704
        }
        log.debug("biPort: ${this.biPort}")
    }

    /**
     * Defaults to 'ssi' on 12c and null on 11g, and getCatalogDir uses it in the 12c catalog path.
     */
    void setServiceInstance(String serviceInstance = null) {
        if(serviceInstance) {
            this.serviceInstance = serviceInstance
        } else {
            this.serviceInstance = is12c() ? 'ssi' : null
        }
        log.debug("serviceInstance: ${this.serviceInstance}")
    }

    /**
     * Example: middlewareHome /u01/mw on 12c gives /u01/mw/user_projects/domains/bi.
     */
    def setDomainHome(String domainHome = null) {
        if(domainHome) {
            this.domainHome = domainHome
        } else {
            this.domainHome = "${middlewareHome}/user_projects/domains/" + (is12c() ? 'bi' : 'bifoundation_domain')
        }
        log.debug("domainHome: ${this.domainHome}")
    }

    /**
     * This default is the reverse of serviceInstance: 'instance1' on 11g and null on 12c.
     */
    def setFmwInstance(String fmwInstance = null) {
        if(fmwInstance) {
            this.fmwInstance = fmwInstance
        } else {
            this.fmwInstance = !is12c() ? 'instance1' : null
        }
        log.debug("fmwInstance: ${this.fmwInstance}")
    }

    def setDsnName(String dsnName = null) {
        this.dsnName = dsnName ?: 'AnalyticsWeb'
        log.debug("dsnName: ${this.dsnName}")
    }

    def setPresentationUrl(String presentationUrl = null) {
        this.presentationUrl = presentationUrl ?: "$protocol://$biHost:$biPort/analytics-ws/saw.dll"
        log.debug("presentationUrl: ${this.presentationUrl}")
    }

    def setAnalyticsUrl(String analyticsUrl = null) {
        this.analyticsUrl = analyticsUrl ?: "$protocol://$biHost:$biPort/analytics"
        log.debug("analyticsUrl: ${this.analyticsUrl}")
    }

    def getMiddlewareDir() {
        try {
            def middlewareDir = new File(middlewareHome)
            log.debug("middlewareDir: $middlewareDir")
            return middlewareDir
        } catch (GroovyRuntimeException e) {
            throw new GradleException("'middlewareHome' parameter is not set.")
        }
    }

    def getDomainDir() {
        File domainDir = new File(domainHome)
        log.debug("domainDir: $domainDir")
        return domainDir
    }

    def is11g() {
        return compatibility < '12.2.1.0'
    }

    /**
     * Lexicographic as well; every 12.2.1.x string in the allowed list passes.
     */
    def is12c() {
        return compatibility >= '12.2.1.0'
    }

    def is12210() {
        return compatibility == '12.2.1.0'
    }

    def is12211() {
        return compatibility == '12.2.1.1'
    }

    def is12212() {
        return compatibility == '12.2.1.2'
    }

    def is12213() {
        return compatibility == '12.2.1.3'
    }

    def is12214() {
        return compatibility == '12.2.1.4'
    }

    def getSoapVersion() {
        return is12214() ? 12: 8
    }

    /**
     * Gives '.cmd' on Windows and '.sh' elsewhere. On 11g it gives an empty string unless
     * ignoreCompatibility is true.
     */
    def getToolExt(Boolean ignoreCompatibility = false) {
        def ext = '.' + (System.getProperty('os.name').contains('Windows') ? 'cmd' : 'sh')
        if(ignoreCompatibility || is12c())
            return ext
        else
            return ''
    }

    def getDataModelCmd() {
        def command
        if(!is12c())
            command = null
        else if(is12210())
            command = 'data-model-cmd'
        else
            command = 'datamodel'
        return getCommand(command)
    }

    def getCommand(String command) {
        String fullCommand
        String canonicalCommand
        if(command == 'runcat')
            fullCommand = command + getToolExt(true)
        else
            fullCommand = command + getToolExt(false)
        if(cliPathPolicy == 'bitools' && is12c()) {
            canonicalCommand = "${getToolsExecDir().canonicalPath}/$fullCommand"
        }
        else
            canonicalCommand = fullCommand
        return canonicalCommand
    }

    def getToolsExecDir() {
        new File(getDomainDir(), 'bitools/bin')
    }

    /**
     * On 12c the path is built from the domain and serviceInstance. On 11g it is read from the
     * admin server, and any exception there gives null.
     */
    def getCatalogDir() {
        if(is12c())
            new File(getDomainDir(), "bidata/service_instances/${serviceInstance}/metadata/content/catalog")
        else
            try {
                getAdminServer().catalogDir
            } catch(Exception e) {
                return null
            }
    }

    /**
     * The user, password and URL are captured on the first call only. Later changes to them do not
     * reach the cached instance.
     */
    def getAdminServer() {
        if(!admin)
            admin = new Admin(adminUser, adminPassword, getAdminUrl())
        return admin
    }

    def getAdminUrl() {
        return "t3://$adminHost:$adminPort"
    }

    def getCredText() {
        return "login=$adminUser\npwd=$adminPassword\n"
    }

    /**
     * Each call creates a new temporary .crd file in temporaryDir holding the login and pwd lines
     * from getCredText; the caller deletes it once its run is done.
     */
    def getCredFile(File temporaryDir) {
        def credFile = File.createTempFile('tmp', '.crd', temporaryDir)
        credFile.write(getCredText())
        log.debug("credFile: $credFile")
        return credFile
    }

    /**
     * The connection arguments come first, then the archive command, then the optional -skipFolder
     * pair.
     */
    def catalogArchive(String archiveFolder, File archive, String access, File temporaryDir,
                       File catalog = null, ignore = false, Long timeout = 5000, String skipFolder = null) {
        def connectArgs = getConnectArgs(access, temporaryDir, catalog)
        def archiveArgs = ['-cmd', 'archive', '-folder', archiveFolder, '-forceOutputFile', archive.canonicalPath]
        List arguments = connectArgs + archiveArgs
        if(skipFolder) {
            arguments << '-skipFolder'
            arguments << skipFolder
        }
        // Online: retry while runcat exits with 1, giving up once the timeout has elapsed
        if(access == 'online') {
            // The timeout is in milliseconds and defaults to 5000. Elapsed time is measured before
            // each run, so one more attempt can start after the limit. Only exit value 1 is
            // retried; 0 or any other value ends the loop.
            def startTime = System.currentTimeMillis()
            def exitValue = 1
            def elapsed
            while(exitValue == 1) {
                elapsed = (System.currentTimeMillis() - startTime)
                def result = project.exec {
                    executable getCommand('runcat')
                    args arguments
                    standardOutput output
                    errorOutput error
                    ignoreExitValue true
                }
                exitValue = result.exitValue
                log.info "exit value: " + exitValue
                log.info "elaspsed: " + elapsed
                // On giving up, both buffers are logged but only stdout is cleared, by the
                // flushOutput after the loop.
                if(elapsed > timeout && exitValue == 1) {
                    log.info "${output}\n${error}"
                    break
                }
            }
            // the credentials file that getConnectArgs wrote for this call
            connectArgs[3].delete()
        } else {
            try {
                // A failing run, including a non-zero exit when ignore is false, goes to logError,
                // which logs stderr and rethrows.
                project.exec {
                    executable getCommand('runcat')
                    args arguments
                    standardOutput output
                    errorOutput error
                    ignoreExitValue ignore
                }
            } catch(Exception e) {
                logError(e)
            }
        }
        flushOutput()
    }

    /**
     * Permissions go to -acl and overwrite goes to -overwrite unchanged.
     */
    def catalogUnarchive(String deployFolder, File archive, String access, String permissions, String overwrite,
                         File temporaryDir, File catalog = null, ignore = false, Long timeout = 5000) {
        def connectArgs = getConnectArgs(access, temporaryDir, catalog)
        List unarchiveArgs = ['-cmd', 'unarchive',
                              '-folder', deployFolder,
                              '-inputFile', archive.canonicalPath,
                              '-acl', permissions, '-overwrite', overwrite]
        // Online: retry while runcat exits with 1, giving up once the timeout has elapsed
        if(access == 'online') {
            def startTime = System.currentTimeMillis()
            def exitValue = 1
            def elapsed
            while(exitValue == 1) {
                elapsed = (System.currentTimeMillis() - startTime)
                def result = project.exec {
                    executable getCommand('runcat')
                    args connectArgs + unarchiveArgs
                    standardOutput output
                    errorOutput error
                    ignoreExitValue true
                }
                exitValue = result.exitValue
                log.info "exit value: " + exitValue
                log.info "elaspsed: " + elapsed
                if(elapsed > timeout && exitValue == 1) {
                    log.info "${output}\n${error}"
                    break
                }
            }
            // the credentials file that getConnectArgs wrote for this call
            connectArgs[3].delete()
        } else {
            // Unlike catalogArchive, a failure here propagates straight away without the stderr
            // buffer being logged.
            project.exec {
                executable getCommand('runcat')
                args connectArgs + unarchiveArgs
                standardOutput output
                errorOutput error
                ignoreExitValue ignore
            }
        }
        flushOutput()
    }

    def catalogCreatePatch(File diff, File patch, File catalog = null, Boolean ignore = false) {
        // With patch set, the offline branch of getConnectArgs yields ['-production', catalog
        // dir], so temporaryDir is never read and null is fine.
        def connectArgs = getConnectArgs('offline', null, catalog, true)
        List createPatchArgs = ['-cmd', 'createPatch',
                                '-inputFile', diff.canonicalPath, '-forceOutputFile', patch.canonicalPath]

        project.exec {
            executable getCommand('runcat')
            args connectArgs + createPatchArgs
            standardOutput output
            errorOutput error
            ignoreExitValue ignore
        }
        flushOutput()
    }

    /**
     * No connection arguments are passed; runcat works only from the patch file and writes
     * outfile.
     */
    def catalogApplyPatch(File patch, File outfile, Boolean ignore = false) {
        List createPatchArgs = ['-cmd', 'applyPatch',
                                '-inputFile', patch.canonicalPath, '-forceOutputFile', outfile.canonicalPath]
        project.exec {
            executable getCommand('runcat')
            args createPatchArgs
            standardOutput output
            errorOutput error
            ignoreExitValue ignore
        }
        flushOutput()
    }

    /**
     * Online deletes retry while runcat exits with 1, like the archive methods. The offline delete
     * runs once with its exit value ignored.
     */
    def deleteFolder(String folder, String access, File temporaryDir, File catalog = null, Boolean ignore = false, Long timeout = 5000) {
        List deleteArgs = ['-cmd', 'delete', '-path', folder]
        def connectArgs = getConnectArgs(access, temporaryDir, catalog)
        if(access == 'online') {
            def startTime = System.currentTimeMillis()
            def exitValue = 1
            def elapsed
            while(exitValue == 1) {
                elapsed = (System.currentTimeMillis() - startTime)
                def result = project.exec {
                    executable getCommand('runcat')
                    args connectArgs + deleteArgs
                    standardOutput output
                    errorOutput error
                    ignoreExitValue true
                }
                exitValue = result.exitValue
                log.info "exit value: " + exitValue
                log.info "elaspsed: " + elapsed
                if(elapsed > timeout && exitValue == 1) {
                    log.info "${output}\n${error}"
                    break
                }
            }
            // the credentials file that getConnectArgs wrote for this call
            connectArgs[3].delete()
        } else {
            project.exec {
                executable getCommand('runcat')
                args connectArgs + deleteArgs
                standardOutput output
                errorOutput error
                ignoreExitValue true
            }
        }
        flushOutput()
    }

    /**
     * Offline uses a catalog directory (the given one, or getCatalogDir) and makes no network
     * call. Online points at presentationUrl and writes a new credentials file on each call, which
     * the caller deletes.
     */
    List getConnectArgs(String access, File temporaryDir, File catalog = null, Boolean patch = false) {
        if(access == 'offline') {
            return [patch ? '-production' : '-offline', catalog ?: getCatalogDir()]
        } else {
            return ['-online', presentationUrl, '-credentials', getCredFile(temporaryDir)]
        }
    }

    /**
     * Runs the Java upgrade tool's main class with every jar under dir/lib on the classpath, using
     * dir as the working directory.
     */
    def bvtDeployment(File config, String deployment, File dir, Boolean ignore = false) {
        project.javaexec {
            mainClass.set('com.oracle.biee.bvt.UpgradeTool')
            classpath = project.fileTree(dir: "${dir.absolutePath}/lib")
            args "-config", config.canonicalPath, "-deployment", deployment
            ignoreExitValue ignore
            workingDir dir
            standardOutput output
            errorOutput error
        }
        flushOutput()
    }

    /**
     * The two result folders are relative paths, so they resolve against dir, for example
     * dir/Results/<baselineDeployment>.
     */
    def bvtComparison(File config, String baselineDeployment, String revisionDeployment, File dir, Boolean ignore = false) {
        project.javaexec {
            mainClass.set('com.oracle.biee.bvt.UpgradeTool')
            classpath = project.fileTree(dir: "${dir.absolutePath}/lib")
            args "-config", config.canonicalPath,
                 "-compareresults", "Results/$baselineDeployment", "Results/$revisionDeployment"
            ignoreExitValue ignore
            workingDir dir
            standardOutput output
            errorOutput error
        }
        flushOutput()
    }
}
