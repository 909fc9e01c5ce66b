/*
 * Works out the names, files and paths for one named group of baseline/revision test runs, and
 * builds the XML test configuration they run under. Task names come from baselineName,
 * revisionName and comparisonName plus 'Bvt', passed to the inherited getTaskName. The comparison
 * name, the config file and the results paths are all built from those task names. Each
 * plugin-path method goes through getResultsPath, so all of them resolve under bvtDir. The
 * '/shared' catalog root and the plugin on/off flags go into the generated XML.
 */
package obi.gradle.containers

import groovy.util.logging.Slf4j

@Slf4j
class BvtGroupContainer extends TaskContainer {
    /**
     * Root directory that the config file and every results or comparison path is resolved
     * against.
     */
    File bvtDir

    /**
     * Used as the CatalogRoot parameter of every plugin test in the generated configuration.
     */
    String libraryFolder = '/shared'

    String testUser
    String testPassword
    String analyticsUrl

    String xmlName = 'xml-reports'
    String htmlName = 'html-reports'
    /**
     * Read from outside through getBinResultsName, which adds the group path to it.
     */
    String binResultsName = 'bin-results'

    /**
     * Each of these three prefixes gets 'Bvt' appended and is passed to getTaskName to form the
     * task name.
     */
    String baselineName = 'baseline'
    String revisionName = 'revision'
    /**
     * Code inside this class reads this field ('compare') directly, while property access from
     * outside goes through getComparisonName, which returns the baseline_revision name instead.
     */
    String comparisonName = 'compare'
    String pluginPathName = 'com.oracle.biee.bvt.plugin'

    /**
     * Written into the enabled attributes of the catalog, report and logicalquery plugins in the
     * generated XML.
     */
    Boolean catalogEnabled = true
    Boolean reportEnabled = true
    Boolean queryEnabled = true

    /**
     * 'default' means unset: the heap-size getters return null for it.
     */
    String minHeapSize = 'default'
    String maxHeapSize = 'default'
    Integer maxParallelForks = 1
    Integer forkEvery = 0

    /**
     * Only the name is set here; every other setting keeps its default until it is assigned.
     */
    BvtGroupContainer(String name) {
        this.name = name
    }

    def getBaselineTask() {
        getTaskName(baselineName + 'Bvt')
    }

    def getRevisionTask() {
        getTaskName(revisionName + 'Bvt')
    }

    def getComparisonTask() {
        getTaskName(comparisonName + 'Bvt')
    }

    /**
     * Names the Comparisons subfolder as the baseline task name, then '_', then the revision task
     * name.
     */
    def getComparisonName() {
        getBaselineTask() + '_' + getRevisionTask()
    }

    /**
     * Each execute task name is its task name with 'Execute' appended.
     */
    def getBaselineExecuteTask() {
        getBaselineTask() + 'Execute'
    }

    def getRevisionExecuteTask() {
        getRevisionTask() + 'Execute'
    }

    def getComparisonExecuteTask() {
        getComparisonTask() + 'Execute'
    }

    /**
     * Returns null instead of the 'default' marker, so callers can tell that no heap size was set.
     */
    def getMaxHeapSize() {
        (maxHeapSize == 'default') ? null : maxHeapSize
    }

    def getMinHeapSize() {
        (minHeapSize == 'default') ? null : minHeapSize
    }



    /**
     * Gets the test framework configuration.  This is dynamically generated from this group's settings.
     * @return the test configuration string.
     */
    def getConfig(String username, String password) {
        """<?xml version="1.0" encoding="UTF-8"?>
<TestConfiguration>
    <Deployment name="${getBaselineTask()}" description="Baseline Test Execution">
        <Server>
            <AnalyticsURL>${analyticsUrl}</AnalyticsURL>
            <UserName>${username}</UserName>
            <Password>${password}</Password>
            <IgnoreSSLCertErrors>false</IgnoreSSLCertErrors>
        </Server>
    </Deployment>
    <Deployment name="${getRevisionTask()}" description="Revision Test Execution">
        <Server>
            <AnalyticsURL>${analyticsUrl}</AnalyticsURL>
            <UserName>${username}</UserName>
            <Password>${password}</Password>
            <IgnoreSSLCertErrors>false</IgnoreSSLCertErrors>
        </Server>
    </Deployment>
    <Tests>
        <TestPlugin name="com.oracle.biee.bvt.plugin.catalog" enabled="${catalogEnabled}">
            <Test name="GetCatalogTest" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.ui" enabled="false">
            <Parameter name="CatalogRoot" value="${libraryFolder}"/>
            <Parameter name="ThreadQueueSize" value="1" />
            <Parameter name="ThreadTimeout" value="60000" />
            <Parameter name="BrowserType" value=""/>
            <Test name="FindNotRenderedComponents" enabled="false">
                <Parameter name="ScoreThreshold" value="0.95"/>
                <Parameter name="DisabledPluginImageTemplate" value=""/>
            </Test>
            <Test name="FindReportSnapshotDifferences" enabled="true">
                <Parameter name="ScoreThreshold" value="0.95"/>
            </Test>
            <Test name="FindDashboardSnapshotDifferences" enabled="true">
                <Parameter name="PromptInputFile" value="DashboardPrompts.txt" />
                <Parameter name="ScoreThreshold" value="0.95"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.report" enabled="${reportEnabled}">
            <Parameter name="ReadTimeout" value="15000" />
            <Test name="ExportReportsToCSV" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
                <Parameter name="DiffTolerance" value="0"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.logicalquery" enabled="${queryEnabled}">
            <Test name="GetLogicalQueries" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
            </Test>
        </TestPlugin>
        <TestPlugin name="com.oracle.biee.bvt.plugin.dashboard" enabled="false">
            <Test name="ExportDashboardsToXML" enabled="true">
                <Parameter name="CatalogRoot" value="${libraryFolder}"/>
                <Parameter name="PromptInputFile" value="DashboardPrompts.txt"/>
                <Parameter name="ExportAllDashboards" value="true"/>
                <Parameter name="DiffTolerance" value="0"/>
            </Test>
        </TestPlugin>
    </Tests>
    <Results>
        <LogPath timestampFolders="false">Results</LogPath>
    </Results>
</TestConfiguration>""".stripIndent()
    }

    /**
     * One config file per group, e.g. group "sales" gives bvtDir/sales-config.xml.
     */
    def getConfigFile() {
        new File(bvtDir, name + '-config.xml')
    }

    def getBvtDir(String path) {
        new File(bvtDir, path)
    }

    def getBvtPath(String path) {
        getBvtDir(path).getPath()
    }

    /**
     * Gives a relative path under the group's folder, e.g. group "sales" with "bin-results" gives
     * "bvt-groups/sales/bin-results".
     */
    def getGroupPath(String path) {
        "bvt-groups/${name}/${path}"
    }

    /**
     * Replaces the plain getter, so reading the property from outside gives the full group path,
     * not the bare folder name.
     */
    def getBinResultsName() {
        getGroupPath(binResultsName)
    }

    /**
     * Maps 'baseline' and 'revision' to Results/<task name>, which matches the Deployment names
     * and the Results log path in getConfig. Maps 'comparison' to Comparisons/<comparison name>.
     * Any other type leaves the path null, and null is what gets logged and returned.
     */
    def getResultsPath(String testType) {
        def resultsPath = null

        if (testType == 'baseline') {
            resultsPath = getBvtPath("Results/${getBaselineTask()}")
        } else if (testType == 'revision') {
            resultsPath = getBvtPath("Results/${getRevisionTask()}")
        } else if (testType == 'comparison') {
            resultsPath = getBvtPath("Comparisons/${getComparisonName()}")
        }

        log.debug("${testType} results path: ${resultsPath}")

        return resultsPath
    }

    /**
     * Appends the plugin package name with the '.catalog' suffix, the same name as the catalog
     * TestPlugin in the configuration.
     */
    def getCatalogPluginPath(String testType) {
        def pluginPath = "${getResultsPath(testType)}/${pluginPathName}.catalog"
        log.debug("${testType} catalog plugin path: ${pluginPath}")

        return pluginPath
    }

    /**
     * Same as the catalog path, but for the logicalquery plugin's output folder.
     */
    def getQueryPluginPath(String testType) {
        def pluginPath = "${getResultsPath(testType)}/${pluginPathName}.logicalquery"
        log.debug("${testType} logical query plugin path: ${pluginPath}")

        return pluginPath
    }

    /**
     * Same as the catalog path, but for the report plugin's output folder.
     */
    def getReportPluginPath(String testType) {
        def pluginPath = "${getResultsPath(testType)}/${pluginPathName}.report"
        log.debug("${testType} report plugin path: ${pluginPath}")

        return pluginPath
    }
}
