/*
 * Builds a catalog folder structure in target from either a zipped catalog or a directory, then
 * optionally asks the Server to produce an archive. mode controls which of zip or dir is reported
 * to Gradle as the input, through getSourceFile and getSourceDir. getCatalog resolves that chosen
 * source and checks that it exists. The task action syncs the source into target first, and only
 * then, if archive is set, calls catalogArchive.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import obi.Server

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Builds a catalog archive.
 * 
 * <pre>
 * 		catalogBuild(
 * 			folder: folder,
 * 			archive: new File( generated, "${base}.catalog" ), )
 * </pre>
 * @task catalogBuild
 */
@Slf4j
class CatalogBuildTask extends DefaultTask {
	
	/**
	 * The 'ignore' flag.
	 */
	Boolean ignore = false
	
	/**
	 * The mode of either 'zip' or 'dir'. The default is 'dir'.
	 */
	@Input @Optional def mode = 'dir'
	
	/**
	 * The catalog folder path.
	 */
	@Input String folder
	
	/**
	 * The target.
	 */
	@OutputDirectory File target
	
	/**
	 * The archive.
	 */
	@OutputFile @Optional File archive
	
	/**
	 * The {@link Server} object.
	 */
	Server product
	
	/**
	 * The directory.
	 */
	@Optional File dir
	
	/**
	 * The zip file.
	 */
	@Optional File zip
	
	/**
	 * The standard output.
	 */
	def output = new ByteArrayOutputStream()
	
	/**
	 * The standard error.
	 */
	def error = new ByteArrayOutputStream()
	
	
	/**
	 * @return The zip file if the mode is 'zip', otherwise null.
	 */
	@InputFile @Optional def getSourceFile() { return ( ( mode == 'zip' )? zip : null ) }
	
	/**
	 * @return The directory if the mode is 'dir', otherwise null.
	 */
	@InputDirectory @Optional def getSourceDir() { return ( ( mode == 'dir' )? dir : null ) }
	
	/**
	 * @return The catalog source.
	 */
	def getCatalog() {
		// sourceFile is non-null only in 'zip' mode and sourceDir only in 'dir' mode, so the Elvis
		// operator picks whichever source the current mode selects.
		// Get the source
		def source = sourceFile ?: sourceDir
		
		// Check the source exists
		if ( !source.exists() ) throw new GradleException( "Source '${source}' does not exist." )
		
		// Return the catalog
		return source
	}
	
	/**
	 * Syncs the catalog source into the target.
	 * 
	 * @return The sync result.
	 */
	def createCatalog() {

		// Check mode
		if ( mode == 'zip' ) {
			log.info( 'Catalog source is a zipped catalog.' )
			// sync makes target mirror the extracted zip contents, removing files in target that
			// the source does not contain.
			return project.sync{
				// Reading catalog here repeats the existence check in getCatalog before the zip is
				// opened.
				from project.zipTree( catalog )
				into target
			}
		} else if ( mode == 'dir' ) {
			log.info( 'Catalog source is a directory structure.' )
			return project.sync{
				// In 'dir' mode the directory is copied as-is, with the same mirroring of target.
				from catalog
				into target
			}
		} else {
			// Any other mode value stops the build before anything is synced or archived.
			throw new GradleException( "Catalog source mode value of '${mode}' is not supported." )
		}

	}
	
	/**
	 * Creates the catalog structure and, if an archive is specified, a catalog archive.
	 */
	@TaskAction def catalogBuildTask() { 
	
		// Create the catalog structure
		createCatalog()
		
		// Create archive if specified 
		if ( archive ) {
			// The synced target is archived in either mode. temporaryDir is this task's Gradle
			// scratch directory, and the Server call's result is returned.
			return product.catalogArchive( folder, archive, 'offline', temporaryDir, target, ignore )
		} else {
			// Without an archive, the synced target is the task's only product.
			return null
		} 

	}
}
