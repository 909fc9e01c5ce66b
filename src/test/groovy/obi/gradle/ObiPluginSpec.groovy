/*
 * Drives the applied plugin end to end. setup copies the domain and the example source into a
 * temporary folder, starts BiServer on a free port, and configures the extension for 12c with one
 * more build group, 'dev', and one BVT group, 'release'. Each feature runs named tasks together
 * with their dependencies through GradleRunner, then checks files under the build directory and
 * the server's live metadata folder. Tasks exist only after run first fires afterEvaluate, so a
 * feature changes the extension before its first run and changes task properties after it.
 */
package obi.gradle

import org.ajoberstar.grgit.Grgit
import org.gradle.api.Project
import org.gradle.process.internal.ExecException
import org.gradle.testfixtures.ProjectBuilder
import spock.lang.Specification
import spock.lang.TempDir
import com.redpillanalytics.analytics.AnalyticsPlugin
import stubs.AdminServer
import stubs.BiServer
import stubs.GradleRunner

/**
 * Each job run through the applied plugin, as the runner joins it, on the stand-in domain and
 * web services of stubs/.
 */
class ObiPluginSpec extends Specification {

    /**
     * Spock gives each feature its own folder, so each feature starts from a fresh copy of the
     * domain and the source.
     */
    @TempDir File tmp
    Project project
    BiServer bi
    /**
     * The folder where the server keeps the deployed repository and catalog; most features assert
     * on files beneath it.
     */
    File live

    def setup() {
        // cp -a keeps file modes, so the domain's tool scripts stay executable. waitFor makes the
        // copy finish before anything reads it.
        ['cp', '-a', 'stubs/domain', tmp.path].execute().waitFor()
        new File(tmp, 'project').mkdirs()
        ['cp', '-a', 'example/src', "$tmp/project/src"].execute().waitFor()
        // Removing bidata means nothing is deployed when a feature starts, so any file found under
        // live was put there by the tasks that ran.
        new File(tmp, 'domain/bidata').deleteDir()
        live = new File(tmp, 'domain/bidata/service_instances/ssi/metadata')
        // Port 0 lets the system pick a free port. The socket is closed again before BiServer
        // binds that port, and the same number is passed to the extension as biPort.
        int port = new ServerSocket(0).withCloseable { it.localPort }
        bi = BiServer.start(new File(tmp, 'domain'), port, 'weblogic', 'welcome1')
        project = ProjectBuilder.builder().withProjectDir(new File(tmp, 'project')).withName('project').build()
        project.apply plugin: 'obi'
        project.obi {
            compatibility = '12.2.1.4'
            domainHome = new File(tmp, 'domain').path
            biHost = 'localhost'
            biPort = port as String
            adminUser = 'weblogic'
            adminPassword = 'welcome1'
            repositoryPassword = 'welcome1'
            // With the catalog archive on, catalogBuild sets its archive, and the catalog deploy
            // tasks take their archive name from it.
            useCatalogArchive = true
        }
        // The features also use the 'current' and 'promote' groups, which afterEvaluate adds when
        // enableDefaultBuildGroups is on.
        project.buildGroups.create('dev')
        project.bvtGroups.create('release')
    }

    def cleanup() {
        bi.stop()
    }

    def run(String... names) {
        // ProjectBuilder doesn't evaluate the project, so the afterEvaluate listeners are fired by
        // hand. The check for metadataBuild makes sure they fire only once, because a second
        // firing would try to register the same tasks again. The shared done set makes a task that
        // several names depend on run only once in a call.
        if (!project.tasks.findByName('metadataBuild')) project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        def done = [] as Set
        names.each { GradleRunner.run(project.tasks.getByName(it), done) }
    }

    File build(String name) { new File(project.buildDir, name) }

    /**
     * In this domain a repository binary is a gzipped tar, so its objects are read as the sorted
     * list of its .xml entries.
     */
    List<String> entries(File rpd) { ['tar', 'tzf', rpd.path].execute().text.readLines().findAll { it.endsWith('.xml') }.sort() }

    def "metadataBuild builds the repository binary from the MDS-XML source"() {
        when:
        run 'metadataBuild'

        then:
        entries(build('current.rpd')).contains('./oracle/bi/server/base/Subject.xml')
    }

    def "metadataUpload puts the built repository on the server and reloads it through a SOAP session"() {
        when:
        run 'metadataUpload'

        then:
        new File(live, 'datamodel/liverpd.rpd').bytes == build('current.rpd').bytes
        // The server writes this marker file when a reload request reaches it.
        new File(tmp, 'domain/bidata/reloaded').exists()
    }

    def "the REST API uploads and downloads the repository and its variables"() {
        given:
        project.obi.useRestApi = true

        when:
        run 'metadataUpload', 'metadataDownload', 'variablesExport', 'variablesImport'

        then:
        build('current-download.rpd').bytes == build('current.rpd').bytes
        build('current-variables.json').text.contains('Variable/REGION.xml')
        new File(live, 'datamodel/updaterpdvariables.json').text == build('current-variables.json').text
    }

    def "metadataCompare, metadataPatch and metadataMerge carry a source change onto the server's repository"() {
        given:
        project.apply plugin: AnalyticsPlugin
        run 'metadataUpload'
        new File(project.projectDir, 'src/main/repository/oracle/bi/server/base/Variable/YEAR.xml').text = '<Variable name="YEAR"/>'
        // metadataBuild's actions run again by hand, so that current.rpd holds the changed source
        // before metadataCompare compares it with the server's copy.
        project.tasks.metadataBuild.actions.each { it.execute(project.tasks.metadataBuild) }

        when:
        run 'metadataPatch', 'metadataMerge'

        then:
        build('current-patch.xml').text.contains('Variable/YEAR.xml')
        build('current-compare.csv').text.contains('"YEAR.xml",Changed,Variable')
        build('analytics/obi-metadata.json').text.contains('"objectname":"YEAR.xml"')
        entries(build('current-target.rpd')).contains('./oracle/bi/server/base/Variable/YEAR.xml')
        entries(build('current-merge.rpd')).contains('./oracle/bi/server/base/Variable/YEAR.xml')
    }

    def "metadataSource writes the server's repository back to the source"() {
        given:
        run 'metadataUpload'
        def source = new File(project.projectDir, 'src/main/repository')
        // metadataSource has to rebuild the source folder entirely from the server's repository.
        source.deleteDir()

        when:
        run 'metadataSource'

        then:
        new File(source, 'oracle/bi/server/base/Subject.xml').exists()
    }

    def "catalogUnarchive deploys the built catalog archive, and testLibrary and the suites query it"() {
        when:
        run 'catalogUnarchive', 'testLibrary', 'baselineTest', 'revisionTest'

        then:
        new File(live, 'content/catalog/root/shared/Sales/Revenue').exists()
        def library = build('regression/baseline/library-data.txt').readLines()
        library[1].startsWith('Revenue|/shared/Sales/Revenue|SELECT')
        // The fourth '|'-separated field of each library row is a hash of 32 lowercase hex digits.
        library[1].split('\\|')[3] ==~ /[0-9a-f]{32}/
        build('regression/revision/shared/Sales/Revenue').text.trim() == '"Sales"."Region"|"Sales"."Revenue"'

        // Each suite now runs on the library that its previous run wrote back, so the library's
        // header line must survive a second run.
        when: 'the suites run again on the libraries that they wrote back'
        GradleRunner.runTests(project.tasks.baselineTest)
        GradleRunner.runTests(project.tasks.revisionTest)

        then:
        build('regression/revision/library-data.txt').readLines()[0] == 'NAME|PATH|SQL|HASH'
    }

    def "catalogUnarchive online deletes the credentials files that it writes"() {
        given:
        project.obi.forceOnlineCatalog = true

        when:
        run 'catalogUnarchive'

        then:
        new File(live, 'content/catalog/root/shared/Sales/Revenue').exists()
        // The online path writes credentials files into the task's temporary folder; none may be
        // left there after the run.
        !project.tasks.catalogUnarchive.temporaryDir.list().any { it.endsWith('.crd') }
    }

    def "catalogBuild in zip mode archives the catalog unzipped from the source"() {
        given:
        project.obi.catalogMode = 'zip'
        // The source zip is built from the catalog folder, so zip mode has to produce the same
        // catalog as the folder does.
        project.ant.zip(destfile: new File(project.projectDir, 'src/main/catalog.zip'), basedir: new File(project.projectDir, 'src/main/catalog'))

        when:
        run 'catalogBuild'

        then:
        ['tar', 'tzf', build('current.catalog').path].execute().text.readLines().contains('shared/Sales/Revenue')
    }

    def "catalogImport in sync mode copies the system folders into the server's catalog"() {
        given:
        new File(project.projectDir, 'src/main/catalog/root/system/privs').mkdirs()
        new File(project.projectDir, 'src/main/catalog/root/system/privs/admin').text = 'grant'

        when:
        run 'catalogImport'

        then:
        new File(live, 'content/catalog/root/system/privs/admin').text == 'grant'
        // Only the system folder comes from the source; shared content must not be written by this
        // import.
        !new File(live, 'content/catalog/root/shared').exists()
    }

    def "catalogSource, catalogPatch and catalogMerge work from the server's catalog"() {
        given:
        run 'catalogUnarchive'
        // Margin exists only in the source, so the diff and the patch must name it. catalogSource
        // then replaces the source with the server's catalog, which has Revenue and no Margin.
        new File(project.projectDir, 'src/main/catalog/root/shared/Sales/Margin').text = 'SELECT "Sales"."Margin" FROM "Sales"'

        when:
        run 'catalogPatch', 'catalogMerge', 'catalogSource'

        then:
        build('current-diff.txt').text.contains('Margin')
        build('current-patch.txt').text.contains('Margin')
        new File(project.projectDir, 'src/main/catalog/root/shared/Sales/Revenue').exists()
        !new File(project.projectDir, 'src/main/catalog/root/shared/Sales/Margin').exists()
    }

    def "barImport deploys the zipped BAR, barStage exports it and barReset clears the server"() {
        when:
        run 'barImport', 'barStage'

        then:
        build('distributions/current-bar.zip').exists()
        project.tasks.barStage.bar.exists()
        entries(new File(live, 'datamodel/liverpd.rpd')).contains('./oracle/bi/server/base/Variable/REGION.xml')
        // barStage unpacks the exported BAR into bar/stage/<group>; the deployed repository
        // appears there as default.rpd.
        new File(project.buildDir, 'bar/stage/current/datamodel/rpd/default.rpd').exists()

        when:
        run 'barReset'

        then:
        !new File(live, 'datamodel/liverpd.rpd').exists()
    }

    def "barImport and barStage fail when their tool fails"() {
        given: 'no BAR to import, and no repository on the server to export'
        // With no names, run only creates the tasks, so they can be changed before the failing
        // run.
        run()
        project.tasks.barImport.barpath = 'missing.bar'
        // Each row runs one task in one mode. The ExecException must reach the caller, whichever
        // form of the tool runs.
        project.tasks[task].useLegacy = legacy

        when:
        run task

        then:
        thrown(ExecException)

        where:
        task        | legacy
        'barImport' | false
        'barImport' | true
        'barStage'  | false
        'barStage'  | true
    }

    def "barSource keeps the values of the build's variables over the server's"() {
        given:
        run 'barImport'
        def rpd = new File(live, 'datamodel/liverpd.rpd')
        def dir = new File(tmp, 'rpd')
        dir.mkdirs()
        ['tar', 'xzf', rpd.path, '-C', dir.path].execute().waitFor()
        // The variable is changed on the server's repository only. barSource must still write the
        // build's 'EAST' into the source.
        new File(dir, 'oracle/bi/server/base/Variable/REGION.xml').with { text = text.replace('EAST', 'WEST') }
        ['tar', 'czf', rpd.path, '-C', dir.path, '.'].execute().waitFor()

        when:
        run 'barSource'

        then:
        new File(project.projectDir, 'src/bar/datamodel/rpd/default/oracle/bi/server/base/Variable/REGION.xml').text.contains("'EAST'")
    }

    def "connPoolsExport and connPoolsImport round-trip the server's connection pools"() {
        given:
        run 'metadataUpload'

        when:
        run 'connPoolsExport', 'connPoolsImport'

        then:
        build('current-conn-pools.json').text.contains('ConnectionPool/Sales.xml')
        // The import must send exactly the JSON that the export wrote, byte for byte.
        new File(live, 'datamodel/updateconnectionpool.json').text == build('current-conn-pools.json').text
    }

    def "a deploy-only promote group deploys what the current group builds"() {
        when:
        run 'promoteMetadataUpload', 'promoteBarImport', 'promoteCatalogUnarchive'

        then:
        !project.tasks.findByName('promoteMetadataBuild')
        project.tasks.promoteMetadataUpload.repository == build('current.rpd')
        new File(live, 'datamodel/liverpd.rpd').exists()
        new File(live, 'content/catalog/root/shared/Sales/Revenue').exists()
        project.tasks.devMetadataBuild.target == build('dev.rpd')
    }

    def "the BVT tasks run the validation tool on both deployments and compare them"() {
        given:
        run 'catalogUnarchive'
        def lib = new File(project.projectDir, 'bvt/lib')
        def classes = { Class type -> new File(type.protectionDomain.codeSource.location.toURI()) }
        // The validation tool's jar is built from classes on the test classpath. The Groovy
        // runtime and the XML builder it needs are copied next to it in bvt/lib.
        project.ant.jar(destfile: "$lib/upgradetool.jar", basedir: classes(com.oracle.biee.bvt.UpgradeTool), includes: 'com/oracle/biee/bvt/**')
        project.copy { from classes(GroovySystem), classes(groovy.xml.MarkupBuilder); into lib }

        when:
        run 'releaseBaselineBvt', 'releaseRevisionBvt', 'releaseCompareBvt'

        then:
        def results = new XmlSlurper().parse(new File(project.projectDir,
                'bvt/Comparisons/releaseBaselineBvt_releaseRevisionBvt/com.oracle.biee.bvt.plugin.logicalquery/Results.xml'))
        results.TestResult.Report.@Name.text() == '/shared/Sales/Revenue'
        results.TestResult.Report.Result.text() == 'Pass'
    }

    def "extractDistribution renames the group's deploy archive into the build directory"() {
        given:
        def zip = new File(tmp, 'project-deploy.zip')
        project.ant.zip(destfile: zip) { fileset(dir: new File(project.projectDir, 'src/main/repository/oracle/bi/server/base'), includes: 'Subject.xml') }
        new File(tmp, 'current.rpd').text = 'rpd'
        // The deploy archive holds current.rpd with the text 'rpd'. Extracting it for 'dev' must
        // place that content at build/dev.rpd.
        project.ant.zip(destfile: zip, update: true) { fileset(dir: tmp, includes: 'current.rpd') }
        run 'metadataBuild'
        // The file goes into the 'dev' configuration that createDeployTasks creates for the group,
        // and devExtractDistribution depends on that configuration.
        project.dependencies.add('dev', project.files(zip))

        when:
        run 'devExtractDistribution'

        then:
        build('dev.rpd').text == 'rpd'
    }

    def "the Git tasks check out, commit and push the project"() {
        given:
        def remote = Grgit.init(dir: new File(tmp, 'remote.git'), bare: true)
        def git = Grgit.init(dir: project.projectDir)
        git.add(patterns: ['src'])
        git.commit(message: 'source')
        git.branch.add(name: 'release')
        git.remote.add(name: 'origin', url: remote.repository.rootDir.toURI().toString())
        run 'metadataBuild'

        when:
        project.tasks.gitCheckout.branchName = 'origin/release'
        project.tasks.gitCommit.with { message = 'built'; committer = 'Dev'; email = 'dev@example.com'; commitPath = 'build'; add = true }
        run 'gitCheckout', 'gitCommit', 'gitPush'

        then:
        git.branch.current().name == 'release'
        remote.log(includes: ['release'])*.shortMessage == ['built', 'source']
    }

    def "on 11g the metadata jobs and the catalog directory go through the admin server's MBeans"() {
        given:
        project.obi { compatibility = '11.1.1.9'; adminHost = 'localhost'; adminPort = 7001 }
        AdminServer.start(new File(tmp, 'domain'), 7001, 'weblogic', 'welcome1')
        // run() only creates the tasks. The binary is written by hand, and the actions of the
        // three tasks are executed directly, so their dependencies such as metadataBuild never
        // run.
        run()
        build('current.rpd').with { parentFile.mkdirs(); text = 'rpd' }

        when:
        ['metadataUpload', 'metadataReload', 'metadataDownload'].each { name -> project.tasks[name].with { task -> actions.each { it.execute(task) } } }

        then:
        build('current-download.rpd').text == 'rpd'
        // On 11g the catalog directory comes from the admin server rather than from the 12c
        // service instance layout.
        project.tasks.catalogStage.product.catalogDir == new File(tmp, 'domain/instances/instance1/bifoundation/OracleBIPresentationServicesComponent/coreapplication_obips1/catalog')
    }
}
