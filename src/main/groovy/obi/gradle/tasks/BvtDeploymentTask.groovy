/*
 * Runs a BVT deployment by passing the config file, deployment name, working directory and ignore
 * flag to the configured Server. dir/Results is declared as an output directory, which Gradle
 * creates before the action and tracks afterwards. The config, name, dir and ignore flag decide
 * whether the task is up to date.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Performs a BVT run. Directories used during the run include:
 * 
 * <li>dir/Results
 * 
 * <pre>
 * 		bvtDeployment(
 * 			config: '',
 * 			deployment: '',
 * 			dir: '',
 * 			product: product.name )
 * </pre>
 * @task bvtDeployment
 */
@Slf4j
class BvtDeploymentTask extends DefaultTask {
	
	/**
	 * The deployment name.
	 */
	@Input String deployment
	
	/**
	 * The configuration file.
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
	 * @return The results directory.
	 */
	@OutputDirectory def getResultsDir() { return new File( dir, "Results" ) }

	/**
	 * Runs the BVT deployment.
	 */
	@TaskAction def bvtDeployment() {
		// The ignore flag defaults to true unless the build script overrides it; the Server call's
		// return value is the action's result.
		return product.bvtDeployment( config, deployment, dir, ignore )

	}
}
