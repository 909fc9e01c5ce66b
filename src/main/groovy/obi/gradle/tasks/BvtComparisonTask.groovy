/*
 * Runs a comparison between two named BVT result runs by handing all settings to the configured
 * Server. The run names resolve to dir/Results/<baseline> and dir/Results/<revision>. Those two
 * folders are declared as input directories, so Gradle requires them to exist and reruns the task
 * when their contents change. The config file, dir, names and ignore flag also feed the up-to-date
 * check, while product is internal and excluded from it.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Performs a comparison of BVT runs. Directories used during the run include:
 * 
 * <li>dir/Results/&lt;run name&gt;
 * 
 * <pre>
 * 		bvtComparison( 
 * 			config: '',
 * 			dir: '',
 * 			product: product.name,
 * 			baseline: '',
 *			revision: ''.
 *			ignore: true )
 * </pre>
 * @task bvtComparison
 */
@Slf4j
class BvtComparisonTask extends DefaultTask {
	
	/**
	 * The baseline run name.
	 */
	@Input String baseline
	
	/**
	 * The revision run name.
	 */
	@Input String revision
	
	/**
	 * The properties file for comparison data.
	 */
	@InputFile File config
	
	/**
	 * The working directory.
	 */
	@Input File dir
	
	/**
	 * The 'ignore' setting.
	 */
	@Input Boolean ignore = true
	
	/**
	 * The {@link Server} object.
	 */
	@Internal Server product
	
	
	/**
	 * @return The baseline results directory.
	 */
	@InputDirectory getBaselineDir() { return new File( dir, "Results/${baseline}" ) }
	
	/**
	 * @return The revision results directory.
	 */
	@InputDirectory getRevisionDir() { return new File( dir, "Results/${revision}" ) }
	
	/**
	 * Compares the baseline and revision BVT runs.
	 */
	@TaskAction def bvtComparison() {
		// Argument order is config, baseline, revision, dir, ignore. product must be set before
		// the action runs, and whatever the Server call returns becomes the action's result.
		return product.bvtComparison( config, baseline, revision, dir, ignore )

	}
}
