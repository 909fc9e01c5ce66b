/*
 * Runs each logical SQL query listed in a pipe-delimited library file and records an MD5 digest of
 * each query's output back into that file. setupSpec loads the library into an in-memory H2 table
 * and configures the shared LogicalSQL runner. Each test iteration takes one table row, writes its
 * SQL to a temp file, runs it, and stores the results file's hash in that row. cleanupSpec then
 * writes the table, with its hashes, back over the library file.
 */
package obi.regression.suites

import groovy.sql.Sql
import groovy.util.logging.Slf4j
import java.security.MessageDigest
import obi.regression.LogicalSQL
import spock.lang.Shared
import spock.lang.Specification
import spock.lang.Title
import spock.lang.Unroll

@Title('Revision Regression Test')
@Slf4j
class RevisionTest extends Specification {

    @Shared def testUser = System.getProperty('testUser')
    @Shared def testPassword = System.getProperty('testPassword')
    @Shared def dsnName = System.getProperty('dsnName')
    @Shared def impersonateUser = System.getProperty('impersonateUser')
    @Shared def queryLog = System.getProperty('queryLog')
    @Shared def tempDir = new File(System.getProperty('tempDir'))
    @Shared def biServerExec = System.getProperty('biServerExec')
    @Shared def sourceQueryDelimiter =System.getProperty('sourceQueryDelimiter')
    @Shared def replaceQueryDelimiter =System.getProperty('replaceQueryDelimiter')
    @Shared def regression = new LogicalSQL(testUser, testPassword, dsnName)
    @Shared def resultsDir = new File(System.getProperty('revisionPath'))
    @Shared def libraryFile = new File(resultsDir, System.getProperty('libraryName'))
    /**
     * The in-memory H2 database is shared by every iteration and by both spec-level hooks;
     * cleanupSpec closes it.
     */
    @Shared def sql = Sql.newInstance("jdbc:h2:mem:", "org.h2.Driver")

    def setupSpec (){
        // This clears any tables left in the database before the library is loaded again.
        sql.execute 'DROP ALL OBJECTS'
        // plain String concatenation: a GString would be turned into a prepared statement parameter
        sql.execute "create table tests as select * from csvread('" + libraryFile.canonicalPath + "',null,'UTF-8','|')"
        // The hash column is filled during the run and saved back to the library file in
        // cleanupSpec, so a library from an earlier run already has it.
        sql.execute "alter table tests add if not exists hash varchar(1000)"

        if (impersonateUser) {
            regression.setImpersonateUser(impersonateUser)
        }

        log.info("Query log: $queryLog")
        if (queryLog.toBoolean()) regression.enableQueryLog()

        if (biServerExec) regression.setBiServerExec(biServerExec)

    }

    def cleanupSpec (){
        // This overwrites the library file with the whole table, hash column included, using pipe
        // as the separator.
        try {
            sql.execute "call csvwrite('" + libraryFile.canonicalPath + "','select * from tests','fieldSeparator=| fieldDelimiter= escape=')"
        } finally {
            sql.close()
        }
    }

    @Unroll
    def "revision execution: #path"(name, path, lsql) {
        setup: 'a logical SQL file and a results file'
            log.info("logical SQL: $lsql")
            log.info("Impersonate user: $impersonateUser")

            def lsqlFile = new File(tempDir, path)
            def resultsFile = new File(resultsDir, path)
            lsqlFile.parentFile.mkdirs()
            resultsFile.parentFile.mkdirs()
            regression.writeLogicalSQL(lsqlFile, lsql, sourceQueryDelimiter, replaceQueryDelimiter)
            def sqlResults = regression.getLogicalSQLResults(lsqlFile, resultsFile)
            log.info("error stack: ${sqlResults.errorStack}")

            // The digest is the hex MD5 of the results file's bytes. The update matches rows by
            // path, so rows sharing a path all receive the same hash.
            sql.executeUpdate 'update tests set hash = ? where path = ?', [MessageDigest.getInstance('MD5').digest(resultsFile.bytes).encodeHex().toString(), path]

        expect:
            sqlResults.errorStack == null
            !sqlResults.hasError

        where:
            [name, path, lsql] << sql.rows('select name, path, sql from tests')*.values()
    }
}
