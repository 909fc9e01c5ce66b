/*
 * Stand-in for the analytics Gradle plugin of another project, which is not served: it registers
 * the 'analytics' extension that MetadataCompareTask writes its records to. Not shipped in the
 * plugin's jar.
 */
package com.redpillanalytics.analytics

import groovy.json.JsonOutput
import org.gradle.api.Plugin
import org.gradle.api.Project

class AnalyticsPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.extensions.create('analytics', AnalyticsExtension)
    }

    static class AnalyticsExtension {
        /**
         * Writes the record as one JSON line into buildDir/analytics/fileName, appending when
         * append is true.
         */
        def writeAnalytics(String fileName, File buildDir, Map data, Boolean append) {
            def file = new File(buildDir, "analytics/${fileName}")
            file.parentFile.mkdirs()
            def line = JsonOutput.toJson(data) + '\n'
            append ? file.append(line) : file.write(line)
        }
    }
}
