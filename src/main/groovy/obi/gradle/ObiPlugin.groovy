/*
 * The plugin that a build applies with id 'obi'. It creates the 'obi' extension and the
 * 'buildGroups' and 'bvtGroups' containers that the build script fills, and once the script has
 * run it builds the one Server from the extension and registers the tasks: for each build group
 * the metadata, catalog, BAR, connection-pool and variable tasks under group.getTaskName(base),
 * for each BVT group its deployment, comparison and suite runs, and the regression, distribution
 * and Git tasks. A deploy-only group builds nothing and deploys what the current group's
 * currentBinaryTask and currentArchiveTask produce.
 */
package obi.gradle

import obi.Server
import obi.gradle.containers.BuildGroupContainer
import obi.gradle.containers.BvtGroupContainer
import obi.gradle.tasks.*
import obi.regression.suites.BaselineTest
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Zip

class ObiPlugin implements Plugin<Project> {

    /**
     * Set in apply and read by every builder method below, so those methods only work after apply
     * has run.
     */
    Project project
    ObiPluginExtension obi

    /**
     * Only registers the extension and the two containers. All tasks are built in afterEvaluate,
     * because the extension values and the group lists are filled in by the build script, which
     * runs after apply.
     */
    void apply(Project project) {
        this.project = project
        // The base plugin supplies project.base.distsDirectory, where barZip writes the BAR and
        // where barStage looks for it.
        project.apply plugin: 'base'
        obi = project.extensions.create('obi', ObiPluginExtension)
        // Each element is named from the key that the build script gives it, and that name is the
        // prefix that getTaskName puts in front of every task of the group.
        def buildGroups = project.container(BuildGroupContainer)
        def bvtGroups = project.container(BvtGroupContainer)
        project.extensions.add('buildGroups', buildGroups)
        project.extensions.add('bvtGroups', bvtGroups)

        project.afterEvaluate {
            // maybeCreate leaves a group that the script already declared as it is, so the script
            // can declare 'current' or 'promote' with its own settings. With the flag off, only
            // the script's groups exist.
            if (obi.enableDefaultBuildGroups) ['current', 'promote'].each { buildGroups.maybeCreate(it) }
            // One Server object is the product of every task of every group.
            Server product = getServer()
            // build tasks first, so that deploy-only groups find the current group's outputs
            buildGroups.findAll { it.isBuildEnv() }.each { createBuildTasks(it, product) }
            // Runs over every group, building or deploy-only, once all build tasks exist.
            // Otherwise getByName in createDeployTasks would throw for a build task that is not
            // registered yet.
            buildGroups.each { createDeployTasks(it, product) }
            bvtGroups.each { createBvtTasks(it, product) }
            // The regression tasks are created once for the project, not once per group.
            createRegressionTasks(product)
            project.tasks.create('gitCheckout', GitCheckoutTask)
            // The commit settings are copied from the extension when the task is created; a script
            // can still change them on the task afterwards.
            project.tasks.create('gitCommit', GitCommitTask) {
                message = obi.scmMessage
                committer = obi.scmCommitter
                email = obi.scmEmail
                commitPath = obi.scmCommitPath
            }
            project.tasks.create('gitPush', GitPushTask)
        }
    }

    /**
     * Set up in the order that Server's header gives: domain, then server, then credentials.
     */
    Server getServer() {
        // The compatibility chooses the 12c or 11g defaults inside Server, so it is given at
        // construction, before the apply calls.
        def product = new Server(project, obi.compatibility)
        product.applyDomainConfig(obi.middlewareHome, obi.domainHome, obi.serviceInstance, obi.fmwInstance)
        product.applyServerConfig(obi.adminHost, obi.adminPort as Integer, obi.biHost, obi.biPort as Integer, obi.dsnName,
                obi.presentationPort ? "${obi.protocol}://${obi.biHost}:${obi.presentationPort}/analytics-ws/saw.dll" : null,
                null, obi.protocol, obi.cliPathPolicy)
        // With an admin user both values go to Server; without one only the password does.
        obi.adminUser ? product.applyCredentials(obi.adminUser, obi.adminPassword) : product.applyCredentials(obi.adminPassword)
        return product
    }

    /**
     * The name may hold subfolders, such as 'stage/current.rpd'.
     */
    File buildPath(String name) {
        project.file("${project.buildDir}/${name}")
    }

    /**
     * obi.sourceBase holds the repository and the catalog, both as folders and as archived single
     * files.
     */
    File sourcePath(String name) {
        project.file("${obi.sourceBase}/${name}")
    }

    /**
     * Registers the four build tasks of one build group. Each group reads the same source, but its
     * outputs are named from the group: for example build/current.rpd for 'current' and
     * build/dev.rpd for 'dev'.
     */
    def createBuildTasks(BuildGroupContainer group, Server server) {
        project.tasks.create(group.getTaskName('metadataBuild'), MetadataBuildTask) {
            description = "Builds the repository${group.configurationDescText}"
            product = server
            password = obi.repositoryPassword
            mode = obi.repositoryMode
            dir = sourcePath('repository')
            xml = sourcePath('repository.xml')
            bin = sourcePath('repository.rpd')
            validate = group.validateRpd
            projectName = obi.metadataProject
            // This binary is what metadataCompare and metadataUpload read, both for this group and
            // for any deploy-only group that names this task.
            target = buildPath(group.binaryName)
            projectRpd = buildPath("${group.buildGroup}-project.rpd")
            list = buildPath("${group.buildGroup}-projects.txt")
            // null when the group turns XML generation off.
            buildXml = group.generateXml ? buildPath(group.xmlName) : null
            // The same per-group variables folder is also handed to barBuild, metadataSource and
            // barSource, so all of them share one set of variable files.
            varDir = buildPath("${group.buildGroup}-variables")
        }
        project.tasks.create(group.getTaskName('catalogBuild'), CatalogBuildTask) {
            description = "Builds the catalog${group.configurationDescText}"
            product = server
            mode = obi.catalogMode
            dir = sourcePath('catalog')
            zip = sourcePath('catalog.zip')
            folder = group.catalogArchiveFolder
            target = buildPath("catalog/${group.outputCatalogName}")
            // null unless useCatalogArchive is on; createDeployTasks then falls back to the
            // group's outputArchiveName.
            archive = obi.useCatalogArchive ? buildPath(group.outputArchiveName) : null
        }
        // Kept in a variable because barZip depends on it and zips its barDir.
        def barBuild = project.tasks.create(group.getTaskName('barBuild'), BarBuildTask) {
            product = server
            source = project.file(obi.sourceBar)
            barDir = buildPath("bar/${group.barDirName}")
            varDir = buildPath("${group.buildGroup}-variables")
            mode = obi.repositoryMode
            password = obi.repositoryPassword
        }
        project.tasks.create(group.getTaskName('barZip'), Zip) {
            dependsOn barBuild
            from barBuild.barDir
            // The zip is written to distsDirectory under the group's barName. barStage rebuilds
            // the same path on its own, so both must keep using barName.
            archiveFileName = group.barName
            destinationDirectory = project.base.distsDirectory
        }
    }

    /**
     * Registers one group's deploy, stage, compare and source tasks. A build group takes its
     * inputs from its own build tasks. A deploy-only group takes them from the tasks named by
     * currentBinaryTask and currentArchiveTask, and its BAR from the unprefixed 'barZip'.
     * getByName throws at configuration when a named task is not registered.
     */
    def createDeployTasks(BuildGroupContainer group, Server server) {
        def t = { String base -> group.getTaskName(base) }
        def binaryTask = project.tasks.getByName(group.isBuildEnv() ? t('metadataBuild') : group.currentBinaryTask)
        def archiveTask = project.tasks.getByName(group.isBuildEnv() ? t('catalogBuild') : group.currentArchiveTask)
        // Read once here and copied into each task that has a REST option.
        def rest = obi.useRestApi

        // metadata
        def reload = project.tasks.create(t('metadataReload'), MetadataReloadTask) { product = server }
        def download = project.tasks.create(t('metadataDownload'), MetadataDownloadTask) {
            product = server
            repository = buildPath(group.downloadName)
            password = obi.repositoryPassword
            // it.rest names the task's property; a bare rest = rest would only assign the local
            // variable to itself.
            it.rest = rest
        }
        def metadataStage = project.tasks.create(t('metadataStage'), MetadataStageTask) {
            product = server
            // The stage folder keeps this copy apart from metadataDownload's file, which
            // metadataCompare uses as the server's version.
            repository = buildPath("stage/${group.binaryName}")
            password = obi.repositoryPassword
            it.rest = rest
        }
        project.tasks.create(t('metadataSource'), MetadataSourceTask) {
            dependsOn metadataStage
            product = server
            // Reads metadataStage's file, so writing the source always works from a fresh copy of
            // the server's repository.
            binary = metadataStage.repository
            mode = obi.repositoryMode
            dir = sourcePath('repository')
            xml = sourcePath('repository.xml')
            bin = sourcePath('repository.rpd')
            password = obi.repositoryPassword
            resetVariables = group.resetVariables
            patchMode = group.metadataPatchMode
            varDir = buildPath("${group.buildGroup}-variables")
        }
        // Compares the built binary, current, with the server's downloaded copy, previous, so it
        // depends on both tasks. It writes the patch, the unpatch, the compare list and the
        // decision file, and the merged binary only when generateMergedRpd is on.
        def compare = project.tasks.create(t('metadataCompare'), MetadataCompareTask) {
            dependsOn binaryTask, download
            product = server
            current = binaryTask.target
            previous = download.repository
            password = obi.repositoryPassword
            context = group.buildGroup
            patch = buildPath(group.patchName)
            unpatch = buildPath(group.unpatchName)
            // it.compare addresses the task's property, not the local compare variable.
            it.compare = buildPath(group.compareName)
            merge = group.generateMergedRpd ? buildPath(group.mergeBinaryName) : null
            decision = buildPath(group.mergeDecisionName)
        }
        def upload = project.tasks.create(t('metadataUpload'), MetadataUploadTask) {
            // Uploading the merged file also needs generateMergedRpd, because compare only writes
            // that file when the option is on.
            dependsOn(group.useMergedRpd ? compare : binaryTask)
            product = server
            repository = group.useMergedRpd ? buildPath(group.mergeBinaryName) : binaryTask.target
            password = obi.repositoryPassword
            it.rest = rest
            // A finalizer runs after upload even when upload fails.
            if (obi.importReload) finalizedBy reload
        }
        project.tasks.create(t('metadataPatch'), MetadataPatchTask) {
            dependsOn compare
            product = server
            patch = compare.patch
            original = download.repository
            target = buildPath(group.targetName)
            decision = buildPath(group.decisionName)
            mode = group.metadataPatchMode
            password = obi.repositoryPassword
            it.rest = rest
            if (obi.patchReload) finalizedBy reload
        }
        project.tasks.create(t('metadataMerge'), MetadataMergeTask) {
            dependsOn compare
            product = server
            bin = download.repository
            patch = compare.patch
            original = download.repository
            decision = buildPath(group.decisionName)
            mode = group.metadataPatchMode
            password = obi.repositoryPassword
        }
        // Adds no dependency; when reload and upload are both in the run and reload is not a
        // finalizer, it only keeps reload after upload.
        reload.mustRunAfter upload

        // catalog
        def access = obi.forceOnlineCatalog ? 'online' : group.catalogAccess
        // the archive that catalogImport and catalogUnarchive deploy, as archiveTask names it
        def deployArchive = buildPath(archiveTask.archive ? archiveTask.archive.name : group.outputArchiveName)
        // archiveTask is the group's own catalogBuild, or for a deploy-only group the current
        // group's; either way its target and archive are read here, at configuration.
        project.tasks.create(t('catalogImport'), CatalogImportTask) {
            dependsOn archiveTask
            product = server
            catalog = archiveTask.target
            archive = deployArchive
            // forceCatalogArchive makes every group import in archive mode, whatever its
            // catalogImportMode.
            mode = obi.forceCatalogArchive ? 'archive' : group.catalogImportMode
            it.access = access
            folder = group.catalogArchiveFolder
            parent = group.catalogParentFolder
            permissions = group.catalogPermissions
            overwrite = group.catalogOverwrite
            deleteFirst = group.catalogDeleteFirst
            presentationTimeout = group.presentationTimeout
        }
        def catalogStage = project.tasks.create(t('catalogStage'), CatalogStageTask) {
            product = server
            // Only one leading slash is dropped: '/shared/Sales' gives folder 'shared/Sales',
            // while parent keeps '/shared/Sales'.
            folder = group.catalogArchiveFolder.replaceFirst('^/', '')
            parent = group.catalogArchiveFolder
            it.access = access
            mode = obi.forceCatalogArchive ? 'archive' : group.catalogExportMode
            archive = buildPath("stage/${group.outputArchiveName}")
            stage = buildPath("stage/catalog/${group.outputCatalogName}")
            skipFolder = group.catalogSkipFolder
            presentationTimeout = group.presentationTimeout
        }
        // Takes catalogStage's stage, archive and mode, so it reads what the stage wrote, in the
        // format the stage used.
        project.tasks.create(t('catalogSource'), CatalogSourceTask) {
            dependsOn catalogStage
            product = server
            it.source = sourcePath('catalog')
            stage = catalogStage.stage
            archive = catalogStage.archive
            mode = catalogStage.mode
            folder = group.catalogArchiveFolder
            parent = group.catalogParentFolder
            permissions = group.catalogPermissions
            overwrite = group.catalogOverwrite
            deleteFirst = group.catalogDeleteFirst
            presentationTimeout = group.presentationTimeout
        }
        // Compares the built catalog, current, with the staged server catalog, previous, and
        // writes both a diff and an undiff.
        def diff = project.tasks.create(t('catalogDiff'), CatalogDiffTask) {
            dependsOn archiveTask, catalogStage
            product = server
            current = archiveTask.target
            previous = catalogStage.stage
            it.diff = buildPath(group.outputDiffName)
            undiff = buildPath(group.outputUndiffName)
            folder = group.catalogDiffFolder
            skipFolder = group.catalogSkipFolder
        }
        project.tasks.create(t('catalogPatch'), CatalogPatchTask) {
            dependsOn diff
            product = server
            // it.diff is the task's property; diff.diff reads the output file of the catalogDiff
            // task held in the local variable.
            it.diff = diff.diff
            patch = buildPath(group.outputCatPatchName)
            outfile = buildPath(group.outputFileName)
        }
        project.tasks.create(t('catalogMerge'), CatalogMergeTask) {
            dependsOn diff
            product = server
            // The merge works from the reverse difference, applied against the staged server
            // catalog.
            it.diff = diff.undiff
            patch = buildPath(group.outputCatUnpatchName)
            outfile = buildPath(group.outputFileName)
            catalog = catalogStage.stage
        }
        project.tasks.create(t('catalogUnarchive'), CatalogUnarchiveTask) {
            dependsOn archiveTask
            product = server
            archive = deployArchive
            // The archive folder is what gets deleted, and the parent folder is where the archive
            // is deployed.
            deleteFolder = group.catalogArchiveFolder
            deployFolder = group.catalogParentFolder
            it.access = access
            permissions = group.catalogPermissions
            overwrite = group.catalogOverwrite
            deleteFirst = group.catalogDeleteFirst
            presentationTimeout = group.presentationTimeout
        }

        // connection pools and variables: 11g exports them as XML through the repository
        def connExport = project.tasks.create(t('connPoolsExport'), ConnPoolsExportTask) {
            product = server
            // On 12c the pools go to JSON: group 'current' with connPoolsName 'conn-pools' gives
            // current-conn-pools.json. Otherwise they go to the group's targetPatchName.
            conn = buildPath(server.is12c() ? "${group.buildGroup}-${obi.connPoolsName}.json" : group.targetPatchName)
            variables = group.exportConnPoolVars
            password = obi.repositoryPassword
            it.rest = rest
        }
        project.tasks.create(t('connPoolsImport'), ConnPoolsImportTask) {
            product = server
            // With no connPoolsPath, the import reads the export's file. There is no dependsOn, so
            // that file must exist, for example from an export earlier in the same run.
            conn = obi.connPoolsPath ? project.file(obi.connPoolsPath) : connExport.conn
            password = obi.repositoryPassword
            it.rest = rest
        }
        def varsExport = project.tasks.create(t('variablesExport'), VariablesExportTask) {
            product = server
            vars = buildPath("${group.buildGroup}-${obi.variablesName}.json")
            it.rest = rest
        }
        project.tasks.create(t('variablesImport'), VariablesImportTask) {
            product = server
            // Like connPoolsImport: the variablesPath file wins, and otherwise the file written by
            // variablesExport is imported.
            vars = obi.variablesPath ? project.file(obi.variablesPath) : varsExport.vars
            it.rest = rest
        }

        // BAR
        def distribution = project.file("${project.base.distsDirectory.get().asFile}/${group.barName}")
        def barStage = project.tasks.create(t('barStage'), BarStageTask) {
            product = server
            // The file is named after the service instance; with the 12c default 'ssi' it is
            // bar/export/<barDirName>/ssi.bar.
            bar = buildPath("bar/export/${group.barDirName}/${server.serviceInstance}.bar")
            artifact = distribution
            barDir = buildPath("bar/stage/${group.barDirName}")
            password = obi.barPassword
            // Inverse of useArchiveUtilities.
            useLegacy = !obi.useArchiveUtilities
        }
        project.tasks.create(t('barSource'), BarSourceTask) {
            dependsOn barStage
            product = server
            barDir = barStage.barDir
            it.source = project.file(obi.sourceBar)
            mode = obi.repositoryMode
            password = obi.repositoryPassword
            resetVariables = group.resetVariables
            varDir = buildPath("${group.buildGroup}-variables")
        }
        // like the binary and archive, a deploy-only group imports the current group's BAR
        def barZip = project.tasks.getByName(group.isBuildEnv() ? t('barZip') : 'barZip')
        project.tasks.create(t('barImport'), BarImportTask) {
            dependsOn barZip
            product = server
            // The zip's path is read at configuration; barZip writes that file before barImport
            // runs.
            bar = barZip.archiveFile.get().asFile
            password = obi.barPassword
            useLegacy = !obi.useArchiveUtilities
        }
        project.tasks.create(t('barReset'), BarResetTask) { product = server }

        // the configuration named by the group holds the distributions that it extracts
        def distributions = project.configurations.maybeCreate(group.buildGroup)
        // Depending on the configuration makes its files resolve before extraction. baseName and
        // appendix fit archives named like 'project-deploy.zip'.
        project.tasks.create(t('extractDistribution'), ExtractDistributionTask) {
            dependsOn distributions
            context = group.buildGroup
            appendix = 'deploy'
            baseName = project.name
        }
    }

    /**
     * Sets the group's open settings from the extension and the server, and the group's own values
     * win. The config file is written every time the project is configured, even when no BVT task
     * runs.
     */
    def createBvtTasks(BvtGroupContainer group, Server server) {
        group.bvtDir = group.bvtDir ?: project.file(obi.bvtDirName)
        group.testUser = group.testUser ?: obi.adminUser
        // First the group's password, then obi.testPassword, then the admin password.
        group.testPassword = group.testPassword ?: (obi.testPassword ?: obi.adminPassword)
        group.analyticsUrl = group.analyticsUrl ?: server.analyticsUrl
        group.bvtDir.mkdirs()
        group.configFile.text = group.getConfig(group.testUser, group.testPassword)

        // Each run maps to three names: its execute task, its deployment or test name, and its
        // suite class. The map keeps insertion order.
        def runs = [baseline: [group.baselineExecuteTask, group.baselineTask, 'BaselineBvt'],
                    revision: [group.revisionExecuteTask, group.revisionTask, 'RevisionBvt']]
        // Only baseline and revision get a deployment task; the comparison entry is added after
        // this loop.
        runs.each { type, names ->
            project.tasks.create(names[0], BvtDeploymentTask) {
                product = server
                config = group.configFile
                deployment = names[1]
                dir = group.bvtDir
            }
        }
        project.tasks.create(group.comparisonExecuteTask, BvtComparisonTask) {
            // The comparison needs both deployments to have run first.
            dependsOn group.baselineExecuteTask, group.revisionExecuteTask
            product = server
            config = group.configFile
            baseline = group.baselineTask
            revision = group.revisionTask
            dir = group.bvtDir
        }
        // Added here, so the suite loop below creates three test tasks while the loop above
        // created only two deployment tasks.
        runs.comparison = [group.comparisonExecuteTask, group.comparisonTask, 'CompareBvt']
        runs.each { type, names ->
            def task = createSuiteTask(names[1], names[2], group.getBvtDir("${group.binResultsName}/${names[1]}"),
                    group.getBvtDir(group.getGroupPath("${group.xmlName}/${names[1]}")),
                    group.getBvtDir(group.getGroupPath("${group.htmlName}/${names[1]}")))
            task.configure {
                dependsOn names[0]
                // Sets baselineDir, revisionDir, or compareDir for the comparison.
                it."${type == 'comparison' ? 'compare' : type}Dir" = project.file(group.getResultsPath(type))
                systemProperty 'queryPluginPath', group.getQueryPluginPath(type)
                systemProperty 'reportPluginPath', group.getReportPluginPath(type)
                minHeapSize = group.getMinHeapSize()
                maxHeapSize = group.getMaxHeapSize()
                maxParallelForks = group.maxParallelForks
                forkEvery = group.forkEvery
            }
        }
    }

    /**
     * Registers testLibrary and the two suite runs once for the project. Both suite runs depend on
     * testLibrary and read its file.
     */
    def createRegressionTasks(Server server) {
        def library = project.tasks.create('testLibrary', TestLibraryTask) {
            product = server
            testLibrary = buildPath("regression/${obi.libraryDataName}")
        }
        // BaselineTest.simpleName gives 'BaselineTest', the same form as 'RevisionTest'.
        [baseline: BaselineTest.simpleName, revision: 'RevisionTest'].each { type, suite ->
            def resultsDir = buildPath("regression/${type}")
            createSuiteTask("${type}Test", suite, buildPath("regression/bin-results/${type}"),
                    buildPath("regression/xml-reports/${type}"), buildPath("regression/html-reports/${type}")).configure {
                dependsOn library
                it."${type}Dir" = resultsDir
                // each run keeps its own copy of the library, which the suite writes its hashes to
                doFirst { project.copy { from library.testLibrary; into resultsDir } }
                // The key is turned into a String, because a GString key would not equal the same
                // text as a String key; for example type 'baseline' gives 'baselinePath'. tempDir
                // is the task's own temporary folder.
                systemProperties(testUser: obi.adminUser, testPassword: obi.testPassword ?: obi.adminPassword,
                        dsnName: server.dsnName, queryLog: 'false', tempDir: temporaryDir.canonicalPath,
                        biServerExec: server.getCommand('nqcmd'), libraryName: obi.libraryDataName,
                        ("${type}Path" as String): resultsDir.canonicalPath)
            }
        }
    }

    /**
     * A test run of one suite in obi.regression.suites, on the classpath that the plugin itself
     * was loaded from.
     */
    def createSuiteTask(String name, String suite, File binResults, File xmlReports, File htmlReports) {
        // The suites run on the plugin's own classpath. With a URLClassLoader its URLs become
        // files; otherwise the java.class.path property is split on the platform separator.
        def loader = getClass().classLoader
        def classpath = loader instanceof URLClassLoader ? loader.URLs.collect { new File(it.toURI()) }
                : System.getProperty('java.class.path').split(File.pathSeparator)
        project.tasks.create(name, RegressionTestTask) {
            // Test classes are scanned from where BaselineTest was loaded, which is the plugin's
            // own jar or class folder.
            testClassesDirs = project.files(new File(BaselineTest.protectionDomain.codeSource.location.toURI()))
            it.classpath = project.files(classpath)
            useJUnitPlatform()
            // Only the named suite class runs, although the whole location is scanned.
            filter.includeTestsMatching("obi.regression.suites.${suite}")
            binaryResultsDirectory.set(binResults)
            reports.junitXml.outputLocation.set(xmlReports)
            reports.html.outputLocation.set(htmlReports)
        }
    }
}
