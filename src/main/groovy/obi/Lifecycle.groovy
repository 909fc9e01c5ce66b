/*
 * Wraps the command-line tools and REST endpoints that move and convert an OBI repository (RPD),
 * its connection pools and variables, and presentation catalogs. A Lifecycle is built from a
 * Server, which supplies host, port, credentials, version checks and tool paths; the constructor
 * works out the REST base paths once. Each method either posts to the service-instance REST path
 * with basic authentication, or runs a tool through the Gradle project's exec and sends both
 * output streams into one shared Audit. Most methods log an ExecException through that Audit
 * instead of rethrowing it. Because the Audit is shared, calls on one instance should run one at a
 * time.
 */
package obi

import common.Audit
import common.Utils
import groovy.util.logging.Slf4j
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.process.internal.ExecException
import wslite.http.auth.HTTPBasicAuthorization
import wslite.rest.RESTClient

@Slf4j
class Lifecycle {
    Server product
    Project project
    String restLcmPath
    String restRpdPath
    /**
     * One Audit collects stdout and stderr from every tool this instance runs, and logInfo or
     * logError is called on it after each run, so output from consecutive calls goes to the same
     * object.
     */
    Audit audit = new Audit()
    /**
     * Picks REST over the command line in methods that have both paths; the constructor defaults
     * it to false.
     */
    Boolean useRestApi

    Lifecycle(Server product, Boolean useRestApi = false) {
        // Both paths are fixed here from product.serviceInstance, so a later change to the
        // server's service instance is not seen. For serviceInstance 'ssi' the RPD path is
        // /bi-lcm/v1/si/ssi/rpd.
        this.restLcmPath = "/bi-lcm/v1/si/${product.serviceInstance}"
        this.restRpdPath = this.restLcmPath + '/rpd'
        this.product = product
        this.project = product.project
        this.useRestApi = useRestApi
    }

    public getBaseUrl() {
        def url = "${product.protocol}://${product.biHost}:${product.biPort}/"
        log.debug("Using REST URL: ${url}")
        return url
    }

    /**
     * Download RPD.
     */
    public exportRpd(File repository, String password) {
        // Variables
        def desc = 'downloadrpd'
        // Execute
        if (product.is12c()) {
            // REST branch: the RPD password is sent form-encoded, and the response body is the
            // downloaded repository.
            if (useRestApi) {
                // A new RESTClient is built on every call, and the admin credentials go as HTTP
                // Basic authorization on the request.
                def client = new RESTClient(getBaseUrl())
                client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
                def response = client.post(path: this.restRpdPath + "/${desc}") {
                    urlenc("target-password": password)
                }
                log.debug("${desc} response: ${response.toString()}")
                // setBytes replaces whatever the file held before.
                repository.setBytes(response.data)
            } else {
                // When Gradle debug logging is on, a non-zero exit is ignored and no ExecException
                // is thrown. Otherwise the ExecException is caught and logged here and not
                // rethrown, so either way the method goes on to its closing log line.
                try {
                    project.exec {
                        executable product.getDataModelCmd()
                        args desc,
                                '-O', repository,
                                '-W', password,
                                '-U', product.adminUser,
                                '-P', product.adminPassword,
                                '-SI', product.serviceInstance,
                                '-S', product.biHost,
                                '-N', product.biPort,
                                '-Y'
                        standardOutput audit.output
                        errorOutput audit.error
                        ignoreExitValue(project.getLogger().isDebugEnabled())
                    }
                } catch (ExecException e) {
                    audit.logError(e)
                } finally {
                    audit.logInfo()
                }
            }
        } else {
            // Servers for which is12c() is false hand the download to the admin server object.
            product.getAdminServer().downloadRepository(repository)
        }
        // log.info returns nothing, so callers get null back.
        return log.info("Repository downloaded to ${repository.canonicalPath}")
    }

    /**
     * Upload RPD.
     */
    public importRpd(File repository, String password) {
        // Variables
        def desc = 'uploadrpd'
        // Execute
        if(product.is12c()) {
            // Sends the repository bytes and the RPD password as two separate multipart parts. The
            // response is only logged; nothing here inspects it.
            if (useRestApi) {
                def client = new RESTClient(getBaseUrl())
                client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
                def response = client.post(path: this.restRpdPath + "/${desc}") {
                    multipart 'file', repository.bytes, 'application/vnd.oracle.rpd'
                    multipart 'rpd-password', password.bytes
                }
                log.debug('payload: '+new String(response.data))
            } else {
                // Common Parameters
                def arguments = [desc,
                                 '-I', repository,
                                 '-W', password,
                                 '-U', product.adminUser,
                                 '-P', product.adminPassword,
                                 '-SI', product.serviceInstance,
                                 '-S', product.biHost,
                                 '-N', product.biPort,
                ]
                // Deployment Parameter
                if (product.is12212() || product.is12213())
                    // '-D' is added only when is12212() or is12213() is true. Other 12c versions
                    // get the common arguments alone.
                    arguments << '-D'
                // Execute
                try {
                    // The inner try turns a NullPointerException raised while setting up or
                    // running the exec into a plain Exception with a message about credentials.
                    // That Exception is not an ExecException, so it passes the outer catch and
                    // reaches the caller, after the finally has called audit.logInfo.
                    try {
                        project.exec {
                            executable product.getDataModelCmd()
                            args arguments
                            standardOutput audit.output
                            errorOutput audit.error
                            ignoreExitValue(project.getLogger().isDebugEnabled())
                        }
                    } catch(NullPointerException npe) {
                        throw new Exception('Repository upload credentials incomplete', npe)
                    }
                } catch (ExecException e) {
                    audit.logError(e)
                } finally {
                    audit.logInfo()
                }
            }
        } else {
            // Non-12c servers upload through the admin server, which receives the password
            // directly.
            product.getAdminServer().uploadRepository(repository, password)
        }
        return log.info("Repository uploaded from ${repository.canonicalPath}")
    }

    /**
     * Unlike the RPD methods, this method and the other connection-pool and variable methods have
     * no is12c() check. On the REST path, variables is sent as the string 'true' or 'false' in
     * showVars, and the response body is written to conn.
     */
    public exportConnPools(File conn, Boolean variables = false) {
        // Variables
        def desc = 'listconnectionpool'
        if (useRestApi) {
            def client = new RESTClient(getBaseUrl())
            client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
            def response = client.post(path: this.restRpdPath + "/${desc}") {
                urlenc "showVars": variables.toString()
            }
            log.debug("${desc} response: ${response.toString()}")
            conn.setBytes(response.data)
        } else {
            try {
                // Execute
                project.exec {
                    executable product.getDataModelCmd()
                    // The files are passed as canonical Files, so the tool gets an absolute path
                    // whatever its working directory is.
                    args desc,
                            '-O', conn.canonicalFile,
                            '-U', product.adminUser,
                            '-P', product.adminPassword,
                            '-SI', product.serviceInstance,
                            '-S', product.biHost,
                            '-N', product.biPort,
                            '-V', variables.toString()
                    standardOutput audit.output
                    errorOutput audit.error
                    ignoreExitValue(project.getLogger().isDebugEnabled())
                }
            } catch (ExecException e) {
                audit.logError(e)
            } finally {
                audit.logInfo()
            }
        }
        return log.info("Connection pools exported to ${conn.canonicalPath}")
    }

    public importConnPools(File conn) {
        // Variables
        def desc = 'updateconnectionpool'
        // Execute
        if (useRestApi) {
            // The pool definitions go up as a JSON multipart part named cp-param-file, and the
            // response is only logged. The command-line path passes the same file under '-C'.
            def client = new RESTClient(getBaseUrl())
            client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
            def response = client.post(path: this.restRpdPath + "/${desc}") {
                multipart 'cp-param-file', conn.bytes, 'application/json'
            }
            log.debug("${desc} response: ${response.toString()}")
        } else {
            try {
                // Execute
                project.exec {
                    // ExecException handling matches the export methods: it is logged, not
                    // rethrown, and the closing info line is always logged.
                    executable product.getDataModelCmd()
                    args desc,
                            '-C', conn.canonicalFile,
                            '-U', product.adminUser,
                            '-P', product.adminPassword,
                            '-SI', product.serviceInstance,
                            '-S', product.biHost,
                            '-N', product.biPort
                    standardOutput audit.output
                    errorOutput audit.error
                    ignoreExitValue(project.getLogger().isDebugEnabled())
                }
            } catch (ExecException e) {
                audit.logError(e)
            } finally {
                audit.logInfo()
            }
        }
        return log.info("Connection pools imported from ${conn.canonicalPath}")
    }

    public exportRpdVars(File vars) {
        // Variables
        def desc = 'listrpdvariables'
        // Execute
        if (useRestApi) {
            def client = new RESTClient(getBaseUrl())
            client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
            // As in exportConnPools, the response body is written to vars.
            def response = client.post(path: this.restRpdPath + "/${desc}")
            vars.setBytes(response.data)
        } else {
            try {
                // Execute
                project.exec {
                    executable product.getDataModelCmd()
                    // The command-line path names vars as the output file under '-O'.
                    args desc,
                            '-O', vars.canonicalFile,
                            '-U', product.adminUser,
                            '-P', product.adminPassword,
                            '-SI', product.serviceInstance,
                            '-S', product.biHost,
                            '-N', product.biPort
                    standardOutput audit.output
                    errorOutput audit.error
                    ignoreExitValue(project.getLogger().isDebugEnabled())
                }
            } catch (ExecException e) {
                audit.logError(e)
            } finally {
                audit.logInfo()
            }
        }
        return log.info("RPD variables exported to ${vars.canonicalPath}")
    }

    public importRpdVars(File vars) {
        // Variables
        def desc = 'updaterpdvariables'
        // Execute
        if (useRestApi) {
            def client = new RESTClient(getBaseUrl())
            client.authorization = new HTTPBasicAuthorization(product.adminUser, product.adminPassword)
            // The variables go up as a multipart part, and on the command line under '-C' in place
            // of '-O' so the tool takes vars as its input.
            def response = client.post(path: this.restRpdPath + "/${desc}") {
                multipart 'file', vars.bytes, 'application/vnd.oracle.rpd'
            }
            log.debug('payload: ' + new String(response.data))
        } else {
            try {
                // Execute
                project.exec {
                    executable product.getDataModelCmd()
                    args desc,
                            '-C', vars.canonicalFile,
                            '-U', product.adminUser,
                            '-P', product.adminPassword,
                            '-SI', product.serviceInstance,
                            '-S', product.biHost,
                            '-N', product.biPort
                    standardOutput audit.output
                    errorOutput audit.error
                    ignoreExitValue(project.getLogger().isDebugEnabled())
                }
            } catch (ExecException e) {
                audit.logError(e)
            } finally {
                audit.logInfo()
            }
        }
        return log.info("RPD variables imported from ${vars.canonicalPath}")
    }

    /**
     * Generate a list of projects within the OBI RPD
     **/
    public metadataProjectList(File repository, String password, File list) {
        // Runs extractprojects with '-E' to write the project list into list. audit.logInfo sits
        // after the try rather than in a finally, so it is skipped if anything other than an
        // ExecException is thrown.
        try {
            project.exec {
                executable product.getCommand('extractprojects')
                args '-B', repository.canonicalPath,
                     '-P', password,
                     '-E', list.canonicalPath
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue(project.getLogger().isDebugEnabled())
            }
        } catch (ExecException e) {
            audit.logError(e)
        }
        audit.logInfo()
    }

    /**
     * Extract a single project from the OBI RPD into its own repository
     */
    public metadataBuildProject(File master, String password, File projectRpd, String projectName, Boolean ignore = false) {
        // Returns the ExecResult from project.exec. With ignore false, a non-zero exit raises
        // ExecException.
        try {
            return project.exec {
                executable product.getCommand('extractprojects')
                args '-B', master.canonicalPath,
                     '-O', projectRpd.canonicalPath,
                     '-P', password,
                     '-I', projectName
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue ignore
            }
        } catch (ExecException e) {
            audit.logError(e)
            // The captured stdout is searched for the tool's 'No projects to extract' message,
            // which turns into an error naming the repository and the project. Any other failure
            // is rethrown unchanged, and the finally still calls audit.logInfo in both cases.
            if(audit.output.toString().contains('No projects to extract from the repository')) {
                throw new Exception("${master.canonicalPath} does not contain project '${projectName}'")
            } else {
                throw e
            }
        } finally {
            audit.logInfo()
        }
    }

    /**
     * Build the OBI RPD from a specified source mode as either 'xml', 'bin' or 'dir'.
     *
     * For the 'dir' source mode without validation, a simple conversion is completed to build the binary RPD.
     */
    public metadataBuild(File repository, File target, String password, String mode, Boolean validate = true, Boolean ignore = false) {
        // xml mode turns an XML file into a binary RPD with biserverxmlexec. Output is captured
        // through audit.putOutput() and putError() rather than the output and error properties the
        // other runs use.
        if(mode == 'xml') {
            log.info('Build source is an XML file')
            try {
                return project.exec {
                    executable product.getCommand('biserverxmlexec')
                    args '-I', repository.canonicalPath,
                         '-O', target.canonicalPath,
                         '-P', password
                    ignoreExitValue(ignore)
                    standardOutput audit.putOutput()
                    errorOutput audit.putError()
                }
            } catch (ExecException e) {
                return audit.logError(e)
            } finally {
                audit.logInfo()
            }
        } else
        if(mode == 'bin') {
            // bin mode needs no tool: it copies the source into the target's folder under the
            // target's name. For example, repository /src/base.rpd and target /build/out.rpd give
            // /build/out.rpd. A missing source raises a GradleException before anything is copied.
            log.info('Build source is a binary file.')
            if(!repository.exists())
                throw new GradleException("File '${repository}' does not exist.")
            return project.copy {
                from repository
                into target.parentFile
                rename { target.name }
            }
        } else
        if(mode == 'dir') {
            log.info('Repository build source is an MDS-XML directory')
            // With validate true, the directory is turned into a binary RPD by validaterpd rather
            // than by a plain conversion.
            if(validate) {
                // MDS-XML to RPD (binary mode)
                def mdsxmlOption = product.is12214() ? '-T' : '-D'
                // is12214() selects '-T' for the MDS-XML directory, and every other version gets
                // '-D'. A 12c server then adds '-G', '-N' and '-Z'. For a 12c server where
                // is12214() is false, the arguments are -D dir -F target -P password -G -N -Z.
                def arguments = [
                        mdsxmlOption, repository.canonicalPath,
                        '-F', target.canonicalPath,
                        '-P', password
                ]
                arguments = product.is12c() ? arguments + ['-G', '-N', '-Z'] : arguments
                try {
                    return project.exec {
                        executable product.getCommand('validaterpd')
                        args arguments
                        // ignoreExitValue is set twice in this closure; the later call with ignore
                        // is the one that takes effect.
                        ignoreExitValue(false)
                        standardOutput audit.output
                        errorOutput audit.error
                        ignoreExitValue(ignore)
                    }
                } catch (ExecException e) {
                    return audit.logError(e)
                } finally {
                    audit.logInfo()
                }
            } else {
                // MDS-XML to RPD (conversion)
                try {
                    // Without validation the directory is converted with biserverxmlexec, the same
                    // tool as xml mode, but with '-D' marking a directory input.
                    return project.exec {
                        executable product.getCommand('biserverxmlexec')
                        args '-D', repository.canonicalPath,
                                '-O', target.canonicalPath,
                                '-P', password
                        ignoreExitValue(ignore)
                        standardOutput audit.output
                        errorOutput audit.error
                    }
                } catch (ExecException e) {
                    return audit.logError(e)
                } finally {
                    audit.logInfo()
                }
            }
        } else {
            // Any other mode, including null, fails the build.
            throw new GradleException("Repository source mode value of '${mode}' is not supported.")
        }
    }

    /**
     * Extract metadata to an XML file or generate an MDS XML directory.
     */
    public metadataXml(File repository, File xml, String password, String metadataType, Boolean ignore = false, List options = ['-8', '-N']) {
        // 'xml' selects '-O' for a single XML file; any other type, such as 'dir', selects '-D'
        // for an MDS-XML directory. The caller's options go after the fixed arguments, so with the
        // defaults the command line is -R rpd -O out.xml -P password -8 -N.
        def typeArg = (metadataType == 'xml') ? '-O' : '-D'
        def arguments = [
                '-R', repository.canonicalPath,
                typeArg, xml.canonicalPath,
                '-P', password
        ]
        // addAll copies the option values into arguments and leaves the caller's list unchanged.
        arguments.addAll(options)

        try {
            return project.exec {
                executable product.getCommand('biserverxmlgen')
                args arguments
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue(ignore)
            }
        } catch (ExecException e) {
            return audit.logError(e)
        } finally {
            audit.logInfo()
        }
    }

    /**
     * Export the OBI RPD from a specified target mode as either 'xml', 'bin' or 'dir'.
     *
     * The target mode determines the type of export to conduct from the RPD binary 'repository' file.
     * The options for target modes are XML file 'xml', RPD binary 'bin' or MDS XML directory 'dir'.
     */
    public metadataSource(File binary, File repository, String password, String mode, Boolean ignore = false) {
        // The binary file is the source in every mode. 'xml' and 'dir' both go through
        // metadataXml, which picks '-O' or '-D' from the same mode string. 'bin' copies the file
        // with Utils.copy. Any other mode matches no branch, and the method returns null.
        if(mode == 'xml') {
            log.info('Repository export is an XML file.')
            return metadataXml(binary, repository, password, mode, ignore, ['-8', '-N'])
        } else
        if(mode == 'bin') {
            log.info('Repository export is a binary file.')
            return Utils.copy(binary, repository)
        } else
        if(mode == 'dir') {
            log.info('Repository export is an MDS-XML directory.')
            return metadataXml(binary, repository, password, mode, ignore, ['-8', '-N'])
        }
    }

    /**
     * Apply patch XML to a repository with biserverxmlcli.
     */
    public metadataPatch(File patch, String password, Boolean ignore = false) {
        // Applies patch online to the repository reached through product.dsnName, signing in as
        // the BI administrator. The RPD password is passed under '-R', and the admin password
        // under '-P'.
        try {
            // Execute
            project.exec {
                executable product.getCommand('biserverxmlcli')
                args '-R', password,           // RPD password
                     '-I', patch,            // Input
                     '-N',
                     '-U', product.adminUser,  // BI administrator
                     '-P', product.adminPassword, // BI Password
                     '-D', product.dsnName
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue(ignore)
            }
        } catch (ExecException e) {
            return audit.logError(e)
        } finally {
            audit.logInfo()
        }
    }

    /**
     * Apply patch from previous RPD to current.
     */
    public metadataPatch(File patch, String password, File original, File target, File decision, File current, String mode = 'upgrade', Boolean ignore = false) {
        // Runs patchrpd to apply patch to current against original and write the result to target,
        // passing decision under '-V' and mode under '-M'. The same password goes under '-P' for
        // current and '-Q' for original, so both repositories must share it.
        try {
            project.exec {
                executable product.getCommand('patchrpd')
                args '-C', current.canonicalPath,
                        '-P', password,
                        '-G', original.canonicalPath,
                        '-Q', password,
                        '-O', target.canonicalPath,
                        '-I', patch.canonicalPath,
                        '-U',
                        '-V', decision.canonicalPath,
                        '-M', mode
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue(ignore)
            }
        } catch (ExecException e) {
            return audit.logError(e)
        } finally {
            audit.logInfo()
        }
    }

    /**
     * Create patch XML from previous RPD to current.
     *
     * If the first attempt fails, the patch is generated again with equalization bypassed.
     */
    public metadataCompare(File patch, String password, File previous, File current, String previousPassword, Boolean ignore = false) {
        // The first comparerpd run catches any Exception, not only ExecException. It logs the
        // audit and retries with '-E' added; a second failure is logged and the result of logError
        // is returned. With ignore true, a non-zero exit throws nothing, so the retry never runs.
        try {
            // Patch generation - Attempt 1
            return project.exec {
                executable product.getCommand('comparerpd')
                args '-C', current.canonicalPath,
                        '-P', password,
                        '-G', previous.canonicalPath,
                        '-W', previousPassword,
                        '-D', patch.canonicalPath
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue ignore
            }
        } catch(Exception e) {
            audit.logInfo()

            // Patch generation - Attempt 2
            log.info('Attempting to generate patch by bypassing equalization...')
            try {
                return project.exec {
                    executable product.getCommand('comparerpd')
                    args '-C', current.canonicalPath,
                         '-P', password,
                         '-G', previous.canonicalPath,
                         '-W', previousPassword,
                         '-D', patch.canonicalPath,
                         '-E'
                    standardOutput audit.output
                    errorOutput audit.error
                    ignoreExitValue ignore
                }
            } catch(Exception ee) {
                return audit.logError(ee)
            }
        } finally {
            // The finally runs on every path, including a first-run success, so after a retry
            // audit.logInfo has been called twice.
            audit.logInfo()
        }
    }

    /**
     * Create compare file from previous RPD to current.
     *
     * If the first attempt fails, the compare file is generated again with equalization bypassed.
     */
    public metadataDiff(File compare, String password, File previous, File current, String previousPassword, Boolean ignore = false) {
        // Same two-attempt pattern as metadataCompare, except that '-O' writes a compare file
        // where '-D' wrote patch XML.
        try {
            // Difference map - Attempt 1
            return project.exec {
                executable product.getCommand('comparerpd')
                args '-C', current.canonicalPath,
                        '-P', password,
                        '-G', previous.canonicalPath,
                        '-W', previousPassword,
                        '-O', compare.canonicalPath
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue(ignore)
            }
        } catch(Exception e) {
            audit.logInfo()

            // Conduct again
            log.info('Attempting to generate compare file by bypassing equalization...')
            try {
                return project.exec {
                    executable product.getCommand('comparerpd')
                    args '-C', current.canonicalPath,
                            '-P', password,
                            '-G', previous.canonicalPath,
                            '-W', previousPassword,
                            '-O', compare.canonicalPath,
                            '-E'
                    standardOutput audit.output
                    errorOutput audit.error
                    ignoreExitValue(ignore)
                }
            } catch(Exception ee) {
                return audit.logError(ee)
            }

        } finally {
            audit.logInfo()
        }
    }

    /**
     * Compare two catalogs with the catalog manager.
     *
     * @param current XML of the latest or modified RPD
     * @param previous XML of the previous or source RPD
     * @param diff XML of the difference
     * @param verbosity The level of verbosity shown in the catalog manager to generate the XML.
     * @param folder The folder to show specified level of verbosity.
     * @param skipFolder Folder to skip, if any
     * @param ignore Ignore a non-zero exit value
     */
    public catalogDiff(File current, File previous, File diff, String verbosity, String folder, String skipFolder, Boolean ignore=false) {
        // Common arguments
        def baseArgs = ['-cmd', 'diff', '-folder', folder, '-verbosity', verbosity]
        // '-skipFolder' and its value are added only when skipFolder is non-null and non-empty, by
        // Groovy truth.
        if(skipFolder) { baseArgs << '-skipFolder'; baseArgs << skipFolder }
        try {
            // Execute
            return project.exec {
                executable product.getCommand('runcat')
                // baseArgs + [...] builds a new list, so the order is command, folder, verbosity,
                // the optional skip folder, then baseline, latest and the forced output file.
                args baseArgs + [
                    '-baseline', previous.canonicalPath,
                    '-latest', current.canonicalPath,
                    '-forceOutputFile', diff.canonicalPath
                ]
                standardOutput audit.output
                errorOutput audit.error
                ignoreExitValue(ignore)
            }
        } catch (ExecException e) {
            return audit.logError(e)
        } finally {
            audit.logInfo()
        }
    }
}
