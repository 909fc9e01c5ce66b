/*
 * Runs a Spock baseline suite against one logical SQL data source configured from system
 * properties. setupSpec loads a pipe-delimited library file into an in-memory H2 table, and each
 * table row becomes one unrolled iteration that runs its SQL and stores an MD5 hash of the results
 * file back in that row. cleanupSpec then writes the table, hash column included, over the library
 * file.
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

@Title("Baseline Regression Test")
@Slf4j
class BaselineTest extends Specification {
    @Shared
    def testUser = System.getProperty("testUser") // user connecting to the dsn
    @Shared
    def testPassword = System.getProperty("testPassword")
    @Shared
    def dsnName = System.getProperty("dsnName")
    @Shared
    def impersonateUser = System.getProperty("impersonateUser") // user being impersonated
    @Shared
    def queryLog = System.getProperty("queryLog")
    @Shared
    def tempDir = new File(System.getProperty("tempDir"))
    @Shared
    def biServerExec = System.getProperty("biServerExec")
    @Shared
    def sourceQueryDelimiter = System.getProperty("sourceQueryDelimiter")
    @Shared
    def replaceQueryDelimiter = System.getProperty("replaceQueryDelimiter")
    @Shared
    def regression = new LogicalSQL(testUser,testPassword,dsnName)
    @Shared
    def resultsDir = new File(System.getProperty("baselinePath"))

    @Shared
    def libraryFile = new File(resultsDir,System.getProperty("libraryName"))
    /**
     * One in-memory H2 connection shared by setup, every iteration and cleanup, which closes it, so
     * the tests table lives exactly as long as the spec.
     */
    @Shared
    def sql = Sql.newInstance("jdbc:h2:mem:", "org.h2.Driver")

    def setupSpec() {
        // build h2 data structure
        sql.execute("DROP ALL OBJECTS")
        // A null column list makes csvread take the header row as column names, and the where
        // clause needs name, path and sql among them.
        sql.execute("create table tests as select * from csvread('" + libraryFile.canonicalPath + "',null,'UTF-8','|')")
        // a library that an earlier run wrote back already has the hash column
        sql.execute('alter table tests add if not exists hash varchar(1000)')
        // impersonate
        if (impersonateUser) {
            regression.setImpersonateUser(impersonateUser)
        }
        log.info("Query log: $queryLog")
        // Groovy toBoolean accepts "true", "y" or "1", ignoring case.
        if (queryLog.toBoolean()) {
            regression.enableQueryLog()
        }
        if (biServerExec) {
            regression.setBiServerExec biServerExec
        }
    }

    def cleanupSpec() {
        // The empty fieldDelimiter writes values unquoted, matching how the library is read.
        try {
            sql.execute("call csvwrite('" + libraryFile.canonicalPath + "','select * from tests','fieldSeparator=| fieldDelimiter= escape=')")
        } finally {
            sql.close()
        }
    }

    @Unroll
    def "baseline execution: #path"() {
        setup: "a logical SQL file and a results file"
        log.info("logical SQL: $lsql")
        log.info("Impersonate user: $impersonateUser")
        def lsqlFile = new File(tempDir, path)
        def resultsFile = new File(resultsDir, path)
        lsqlFile.parentFile.mkdirs()
        resultsFile.parentFile.mkdirs()
        regression.writeLogicalSQL(lsqlFile, lsql, sourceQueryDelimiter, replaceQueryDelimiter)
        def sqlResults = regression.getLogicalSQLResults(lsqlFile, resultsFile)
        log.info("error stack: ${sqlResults.errorStack}")
        // Each row whose path matches gets the hex MD5 of the results file bytes, so duplicate
        // paths all keep the latest hash.
        sql.executeUpdate("update tests set hash = ? where path = ?", [MessageDigest.getInstance("MD5").digest(resultsFile.bytes).encodeHex().toString(), path])

        expect:
        sqlResults.errorStack == null
        !sqlResults.hasError
        where:
        [name,path,lsql] << sql.rows("select name, path, sql from tests")*.values()
    }

}
