/*
 * Produces two catalog difference reports through a Lifecycle built on the configured Server. One
 * report compares current against previous and is written to diff; the other compares previous
 * against current and is written to undiff. Both catalog directories are inputs and both report
 * files are outputs, so Gradle reruns the task when either catalog or any setting changes. folder
 * defaults to '/shared', verbosity to 'detail', and skipFolder may stay null.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Creates catalog difference reports between a current and a previous catalog.
 * 
 * <pre>
 * 		catalogDiff(
 * 			current: '',
 * 			previous: '',
 * 			diff: '',
 * 			undiff: '' )
 * </pre>
 * @task catalogDiff
 */
@Slf4j
class CatalogDiffTask extends DefaultTask {
	
	/**
	 * The current directory.
	 */
	@InputDirectory File current
	
	/**
	 * The previous directory.
	 */
	@InputDirectory File previous
	
	/**
	 * The folder path.
	 */
	@Input String folder = '/shared'
	
	/**
	 * The verbosity of the difference report. The default is 'detail'.
	 */
	@Input String verbosity = 'detail'

	/**
	 * The folder path to ignore. The default is null.
	 */
	@Input @Optional String skipFolder
	
	/**
	 * The difference file.
	 */
	@OutputFile File diff
	
	/**
	 * The reverse difference file.
	 */
	@OutputFile File undiff
	
	/**
	 * The 'ignore' flag.
	 */
	Boolean ignore = false
	
	/**
	 * The {@link Server} object.
	 */
	Server product
	
	/**
	 * The standard output.
	 */
	def output = new ByteArrayOutputStream()
	
	/**
	 * The standard error.
	 */
	def error = new ByteArrayOutputStream()
	
	
	/**
	 * @return The lifecycle object.
	 */
	def getLifecycle() {
		// Each read of the lifecycle property calls this getter, so the two calls in createDiff
		// each get a separate Lifecycle over the same product.
		return new Lifecycle( product )
	}
	
	/**
	 * Creates the difference reports in both directions.
	 */
	@TaskAction def createDiff() { 
	
		// Diff current against previous, then previous against current
		lifecycle.catalogDiff( current, previous, diff, verbosity, folder, skipFolder, ignore )
		// Same settings with the catalogs swapped, so undiff holds the reverse direction. This
		// call runs only after the first one returns, so if the first throws, undiff is not
		// produced.
		lifecycle.catalogDiff( previous, current, undiff, verbosity, folder, skipFolder, ignore )

	}
}
