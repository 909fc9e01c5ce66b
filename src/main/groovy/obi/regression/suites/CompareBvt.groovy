/*
 * Builds Spock data-driven comparison checks from two Results.xml files, found in the directories
 * named by the queryPluginPath and reportPluginPath system properties. Each Report element becomes
 * one row, and each feature unrolls into one iteration per row. An iteration passes only when that
 * row's Result text is exactly 'Pass'.
 */
package obi.regression.suites

import groovy.util.logging.Slf4j
import spock.lang.Specification
import spock.lang.Title
import spock.lang.Unroll

/**
 * BVT for use in regression testing. This is for comparison of two environments.
 */
@Title('BVT Comparison Regression Testing')
@Slf4j
class CompareBvt extends Specification {

	private setupSpec() {
    }

	private cleanupSpec() {
    }

	def getQueryResults() {
        def results = new XmlSlurper().parse(new File(System.getProperty('queryPluginPath') + '/Results.xml'))
		def rows = []
		results.TestResult.Report.each {
			// Column order must match the where-clause destructuring; index 0 is the first Item
			// (baseline) and index 1 the second (revision).
			def row = [it.@Name, it.Item.@Deployment[0], it.Item.@Url[0], it.Item.@Deployment[1], it.Item.@Url[1], it.Result]
			rows.add(row)
		}
		return rows
    }

	def getReportResults() {
        // The file is parsed while the data provider is built, so a missing file fails the whole
        // feature before any iteration runs.
        def results = new XmlSlurper().parse(new File(System.getProperty('reportPluginPath') + '/Results.xml'))
		def rows = []
        results.TestResult.Report.each {
			// the report path is taken from the url-encoded "path" parameter of the baseline url
			def row = [it.Item.@Url[0].toString().replaceAll('(.+)(&path=)(.+)', '$3').replace('%2F', '/').replace('+', ' '), it.@Name, it.Item.@Deployment[0], it.Item.@Url[0], it.Item.@Deployment[1], it.Item.@Url[1], it.Result]
			rows.add(row)
		}
		return rows
    }

	@Unroll
	def "compare logical query results: #path"() {
		setup: 'BVT query results'

		// Deployment and URL columns are bound as data variables but never checked.
		expect:
		result == 'Pass'

		where:
		[path, baseline_deployment, baseline_url, revision_deployment, revision_url, result] << getQueryResults()
	}

	@Unroll
	def "compare report results: #path"() {
		setup: 'BVT report results'

		expect:
		result == 'Pass'

		where:
		[path, name, baseline_deployment, baseline_url, revision_deployment, revision_url, result] << getReportResults()
	}

}
