/*
 * Reads the Results.xml files that two regression plugins write, and checks each Report element
 * found there. Each file sits in a directory given by a system property, queryPluginPath or
 * reportPluginPath. Each Report element becomes one data row for a feature. A query row passes
 * only when its Result text equals Pass. A report row passes only when its export column is
 * non-null.
 */
package obi.regression.suites

import groovy.util.logging.Slf4j
import spock.lang.Specification
import spock.lang.Title
import spock.lang.Unroll

/**
 * BaselineBvt - baseline regression
 *
 * Checks the results written to Results.xml by the query and report
 * regression plugins.
 */

@Title('BVT Baseline Regression Testing')
@Slf4j
class BaselineBvt extends Specification {


    def setupSpec() {
	}

	def cleanupSpec() {
	}

	/**
     * Each logical query result must have passed
     */
    @Unroll
	def 'baseline logical query extraction: #path'() {
		setup: 'BVT logical query results'

		expect:
			result == 'Pass'

		where:
			[path, deployment, url, export, result] << getQueryResults()
	}

	
	/**
     * Each report result must have an export
     */
    @Unroll
	def 'baseline report results extraction: #path'() {
		setup: 'BVT report results'

		expect:
			export != null

		where:
			[name, path, deployment, url, export, loadtime] << getReportResults()
	}

	
	/**
     * Get results from the Query Regression Plugin
     * 
     * @return query results, one row per report
     */
    def getQueryResults() {
		// The parse throws if the file is missing or is not well-formed XML.
		def results = new XmlSlurper().parse(new File(System.getProperty('queryPluginPath') + '/Results.xml'))
		def rows = []
		results.TestResult.Report.each {
			// Column order must match the where-block variables, so the Report Name attribute
			// binds to path and Result binds to result.
			rows.add([it.@Name, it.Item.@Deployment, it.Item.@Url,
					  it.Item.@ExportPath, it.Result])
		}
		return rows
	}
    
	
	/**
     * Get results from the Report Regression Plugin
     * 
     * @return report results, one row per report
     */
    def getReportResults() {
		def results = new XmlSlurper().parse(new File(System.getProperty('reportPluginPath') + '/Results.xml'))
		def rows = []
		results.TestResult.Report.each {
			// These six columns bind in order to name, path, deployment, url, export and loadtime;
			// CatalogPath is read as a child element, not an attribute.
			rows.add([it.@Name, it.CatalogPath, it.Item.@Deployment,
					  it.Item.@Url, it.Item.@ExportPath, it.Item.@LoadTime])
		}
		return rows
	}
}
