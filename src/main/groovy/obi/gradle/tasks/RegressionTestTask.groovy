/*
 * Gradle Test task with three optional output directories for revision, baseline and comparison
 * results. Because they are optional, any of them may stay unset without failing task validation.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.testing.Test

@Slf4j
class RegressionTestTask extends Test {

    @OutputDirectory @Optional
    File revisionDir
    @OutputDirectory @Optional
    File baselineDir
    @OutputDirectory @Optional
    File compareDir

}
