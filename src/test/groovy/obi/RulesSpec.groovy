/*
 * Checks single rules directly on the plugin's objects, without applying the plugin or running
 * tasks. Only the Server case builds a throwaway project in the temporary folder, and only the
 * logical-SQL results case runs an external script.
 */
package obi

import common.Audit
import common.Utils
import obi.gradle.containers.BuildGroupContainer
import obi.gradle.containers.BvtGroupContainer
import obi.regression.LogicalSQL
import org.gradle.process.internal.ExecException
import org.gradle.testfixtures.ProjectBuilder
import spock.lang.Specification
import spock.lang.TempDir

/**
 * The rules that the jobs rest on: group task names, server defaults, the audit's error path, the
 * logical SQL file and its error result, and the Git branch names.
 */
class RulesSpec extends Specification {

    /**
     * Spock gives each feature its own empty directory and removes it afterwards, so files written
     * by one feature never reach another.
     */
    @TempDir File tmp

    def "task names keep 'current' unprefixed and prefix every other group"() {
        expect:
        new BuildGroupContainer('current').getTaskName('metadataBuild') == 'metadataBuild'
        new BuildGroupContainer('dev').getTaskName('metadataBuild') == 'devMetadataBuild'
        new BvtGroupContainer('release').baselineExecuteTask == 'releaseBaselineBvtExecute'
        // The comparison name joins the baseline and revision run names with an underscore;
        // ObiPluginSpec finds the BVT results under a folder of this name.
        new BvtGroupContainer('release').comparisonName == 'releaseBaselineBvt_releaseRevisionBvt'
        new BuildGroupContainer('promote').isDeployOnly()
        !new BuildGroupContainer('dev').isDeployOnly()
    }

    def "the server defaults follow the 12c or 11g compatibility"() {
        given:
        def server = new Server(ProjectBuilder.builder().withProjectDir(tmp).build(), compatibility)
        server.applyDomainConfig('/mw', null, null, null)
        server.applyServerConfig()

        // The four values are compared as one list, so each row of the table below states every
        // default for its compatibility.
        expect:
        [server.adminPort, server.biPort, server.serviceInstance, server.domainHome] == defaults

        where:
        compatibility | defaults
        '12.2.1.4'    | [9500, 9502, 'ssi', '/mw/user_projects/domains/bi']
        '11.1.1.9'    | [7001, 9704, null, '/mw/user_projects/domains/bifoundation_domain']
    }

    def "logError logs and clears a failed run's errors without rethrowing, and keeps its output"() {
        given:
        def audit = new Audit()
        // Writing into the streams directly stands for what project.exec would have captured from
        // a failed tool.
        audit.error.write('failed'.bytes)
        audit.output.write('partial'.bytes)

        when:
        audit.logError(new ExecException('exit 1'))

        then:
        noExceptionThrown()
        // The error stream is empty after logError, but the output stream still holds 'partial',
        // so a caller can still search it before logInfo.
        audit.error.toString() == ''
        audit.output.toString() == 'partial'
    }

    def "writeLogicalSQL replaces the library's delimiter and prefixes the session variables"() {
        given:
        def lsql = new LogicalSQL('user', 'pw', 'AnalyticsWeb')
        lsql.impersonateUser = 'viewer'
        lsql.enableQueryLog()
        def file = new File(tmp, 'q.lsql')

        when:
        lsql.writeLogicalSQL(file, 'SELECT a~ b FROM c', '~', ',')

        // Traced: '~' becomes ',' and gives 'SELECT a, b FROM c'. Impersonation is added before
        // the log level, and both are joined with ', ' into a single SET VARIABLE line.
        then:
        file.text == "SET VARIABLE IMPERSONATE='viewer', LOGLEVEL=2;\nSELECT a, b FROM c"
    }

    def "getLogicalSQLResults returns the client's errors, and none after a clean run"() {
        given:
        def lsql = new LogicalSQL('user', 'pw', 'AnalyticsWeb')
        // The path is resolved against the working directory, so this feature has to run from the
        // project root, where stubs/ lies.
        lsql.biServerExec = new File('stubs/domain/bitools/bin/nqcmd.sh').absolutePath
        // Both delimiters are null and neither impersonation nor the query log is set, so each
        // file holds only its query. createTempFile keeps the two file names apart.
        def (good, bad) = ['SELECT a FROM c', 'DROP c'].collect { lsql.writeLogicalSQL(File.createTempFile('query', '.lsql', tmp), it, null, null) }

        expect:
        lsql.getLogicalSQLResults(good, new File(tmp, 'good.txt')) == [errorStack: null, hasError: false]
        // 'nQSError' contains 'Error', which is the line test that getLogicalSQLResults applies to
        // the client's output.
        with(lsql.getLogicalSQLResults(bad, new File(tmp, 'bad.txt'))) { errorStack.contains('nQSError'); hasError }
    }

    def "a remote branch is checked out as its local branch"() {
        expect:
        Utils.getModifiedBranch('origin/dev') == [branch: 'dev']
        Utils.getModifiedBranch('refs/remotes/origin/dev') == [branch: 'dev']
        // The pattern is anchored at the start and needs 'origin/' there, so 'feature/origin' has
        // nothing to strip and comes back unchanged.
        Utils.getModifiedBranch('feature/origin') == [branch: 'feature/origin']
    }
}
