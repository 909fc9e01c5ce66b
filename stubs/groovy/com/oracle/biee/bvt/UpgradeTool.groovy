/*
 * Stand-in for the BI validation tool, which is not served. With -config <xml> -deployment <name>
 * it reads the deployment's server from the TestConfiguration, lists the analyses under each
 * enabled plugin's CatalogRoot from the server (the web services stand-in), exports each one's
 * logical SQL and writes Results/<deployment>/com.oracle.biee.bvt.plugin.<plugin>/Results.xml.
 * With -config <xml> -compareresults <baseline dir> <revision dir> it compares the exports of two
 * such runs and writes Comparisons/<baseline>_<revision>/<plugin>/Results.xml. The example's build
 * puts it, with the Groovy runtime, under the BVT dir's lib.
 */
package com.oracle.biee.bvt

import groovy.xml.MarkupBuilder

class UpgradeTool {

    static final String PLUGIN = 'com.oracle.biee.bvt.plugin.'

    static void main(String[] args) {
        def config = new XmlSlurper().parse(new File(args[args.findIndexOf { it == '-config' } + 1]))
        def results = config.Results.LogPath.text()
        if (args.contains('-compareresults')) {
            def (baseline, revision) = args[args.findIndexOf { it == '-compareresults' } + 1..-1].collect { new File(it) }
            def dir = new File("Comparisons/${baseline.name}_${revision.name}")
            ['logicalquery', 'report'].each { compare(new File(baseline, PLUGIN + it), new File(revision, PLUGIN + it), new File(dir, PLUGIN + it)) }
            println "Compared ${baseline.name} with ${revision.name} in ${dir}"
            return
        }
        def name = args[args.findIndexOf { it == '-deployment' } + 1]
        def server = config.Deployment.find { it.@name == name }.Server
        if (!server.size()) throw new IllegalArgumentException("No deployment '$name' in the configuration")
        config.Tests.TestPlugin.findAll { it.@enabled == 'true' && it.@name.text() - PLUGIN in ['catalog', 'logicalquery', 'report'] }.each { plugin ->
            def root = plugin.'**'.find { it.name() == 'Parameter' && it.@name == 'CatalogRoot' }.@value.text()
            def dir = new File("$results/$name/${plugin.@name}")
            dir.mkdirs()
            def url = "${server.AnalyticsURL}/saw.dll?catalog&path=${URLEncoder.encode(root, 'UTF-8')}"
            def connection = new URL(url).openConnection()
            connection.setRequestProperty('Authorization', 'Basic ' + "${server.UserName}:${server.Password}".bytes.encodeBase64())
            def items = connection.inputStream.text.readLines().findAll().collect { ((it.split('\t', 2) as List) + ['']).take(2) }
            new File(dir, 'Results.xml').withWriter { writer ->
                new MarkupBuilder(writer).TestResults {
                    TestResult {
                        items.each { path, lsql ->
                            def export = new File(dir, path.substring(1) + '.txt')
                            export.parentFile.mkdirs()
                            def start = System.currentTimeMillis()
                            export.text = lsql
                            def itemUrl = "${server.AnalyticsURL}/saw.dll?Go&path=${URLEncoder.encode(path, 'UTF-8')}"
                            Report(Name: plugin.@name.text().endsWith('report') ? path.tokenize('/').last() : path) {
                                CatalogPath(path)
                                Item(Deployment: name, Url: itemUrl, ExportPath: export.canonicalPath, LoadTime: System.currentTimeMillis() - start)
                                Result(lsql ? 'Pass' : 'Fail')
                            }
                        }
                    }
                }
            }
        }
        println "Ran deployment $name into $results/$name"
    }

    /**
     * Pairs the reports of two runs by catalog path and passes those whose exports are equal.
     */
    static void compare(File baseline, File revision, File dir) {
        def reports = { File plugin -> new XmlSlurper().parse(new File(plugin, 'Results.xml')).TestResult.Report.collectEntries { [(it.CatalogPath.text()): it] } }
        def (before, after) = [reports(baseline), reports(revision)]
        dir.mkdirs()
        new File(dir, 'Results.xml').withWriter { writer ->
            new MarkupBuilder(writer).TestResults {
                TestResult {
                    (before.keySet() + after.keySet()).each { path ->
                        def items = [before[path], after[path]].findAll()
                        def exports = items.collect { new File(it.Item.@ExportPath.text()).text }
                        Report(Name: items[0].@Name.text()) {
                            items.each { Item(Deployment: it.Item.@Deployment.text(), Url: it.Item.@Url.text()) }
                            Result(items.size() == 2 && exports[0] == exports[1] ? 'Pass' : 'Fail')
                        }
                    }
                }
            }
        }
    }
}
