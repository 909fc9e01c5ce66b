/*
 * Runs logical SQL against a BI server DSN with the server's logical-SQL client (nqcmd by
 * default) for the regression suites. writeLogicalSQL writes one query into a file, with the
 * library's query delimiter replaced, and prefixes the session variables for impersonation and
 * query logging when they are set. getLogicalSQLResults runs the client on that file, which writes
 * the rows into the results file, and returns the errors the client reported.
 */
package obi.regression

import groovy.util.logging.Slf4j

@Slf4j
class LogicalSQL {

    String user
    String password
    String dsn
    String impersonateUser
    Boolean queryLog = false
    String biServerExec = 'nqcmd'

    LogicalSQL(String user, String password, String dsn) {
        this.user = user
        this.password = password
        this.dsn = dsn
    }

    def enableQueryLog() {
        queryLog = true
    }

    def writeLogicalSQL(File lsqlFile, String lsql, String sourceDelimiter, String replaceDelimiter) {
        def variables = []
        if (impersonateUser) variables << "IMPERSONATE='${impersonateUser}'"
        if (queryLog) variables << 'LOGLEVEL=2'
        def query = sourceDelimiter ? lsql.replace(sourceDelimiter, replaceDelimiter ?: '') : lsql
        lsqlFile.text = (variables ? "SET VARIABLE ${variables.join(', ')};\n" : '') + query
        log.debug("logical SQL file: ${lsqlFile}")
        return lsqlFile
    }

    /**
     * The client reports failures as lines with 'Error' in its output; they become errorStack,
     * which stays null after a clean run.
     */
    def getLogicalSQLResults(File lsqlFile, File resultsFile) {
        def process = new ProcessBuilder(biServerExec, '-d', dsn, '-u', user, '-p', password,
                '-s', lsqlFile.canonicalPath, '-o', resultsFile.canonicalPath).redirectErrorStream(true).start()
        def output = process.inputStream.text
        def exitValue = process.waitFor()
        log.debug(output)
        def errors = output.readLines().findAll { it.contains('Error') }
        return [errorStack: errors ? errors.join('\n') : null, hasError: exitValue != 0 || errors as Boolean]
    }
}
