/*
 * Spock specification that turns two Results.xml files into data-driven test rows, one row per
 * Report element. The files are found through the queryPluginPath and reportPluginPath system
 * properties, which must be set before Spock builds the where-tables. The query feature passes a
 * row only when its Result text equals 'Pass', while the report feature checks only that the
 * export value is non-null.
 */
package obi.regression.suites

import groovy.util.logging.Slf4j
import spock.lang.Specification
import spock.lang.Title
import spock.lang.Unroll

@Title("BVT Revision Regression Testing")
@Slf4j
class RevisionBvt extends Specification {

    private setupSpec() {}

    private cleanupSpec() {}

    def getQueryResults() {
        def results = new XmlSlurper().parse(new File(System.getProperty("queryPluginPath")+'/Results.xml'))
        def rows = []
        results.TestResult.Report.each {
            // The order here must match the five names bound in the query where-clause, so Name
            // ends up in path.
            def row = [it.@Name, it.Item.@Deployment, it.Item.@Url, it.Item.@ExportPath, it.Result]
            rows.add(row)
        }
        return rows
    }

    def getReportResults() {
        def results = new XmlSlurper().parse(new File(System.getProperty("reportPluginPath")+'/Results.xml'))
        def rows = []
        results.TestResult.Report.each {
            // The six positions map onto the report where-clause, so CatalogPath becomes path and
            // names each unrolled iteration.
            def row = [it.@Name, it.CatalogPath, it.Item.@Deployment, it.Item.@Url, it.Item.@ExportPath, it.Item.@LoadTime]
            rows.add(row)
        }
        return rows
    }

    @Unroll
    def "revision logical query extraction: #path"() {
        setup: "BVT logical query results"

        expect:
        result == 'Pass'

        where:
        [path, deployment, url, export, result] << getQueryResults()
    }

    @Unroll
    def "revision report results extraction: #path"() {
        setup: "BVT report results"

        expect:
        export != null

        where:
        [name, path, deployment, url, export, loadtime] << getReportResults()
    }
}
