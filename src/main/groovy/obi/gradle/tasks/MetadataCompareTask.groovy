/*
 * Gradle task that compares a previous and a current metadata file through a Lifecycle wrapping
 * the task's Server, writing only the outputs that are configured. The action runs patch, unpatch,
 * compare and then merge, and skips each step whose output file is unset. When the root project
 * applies the analytics plugin, rows from the compare file and the decision file are parsed and
 * sent to the root project's analytics extension. Every call shares the password, the fallback
 * previous password and the ignore flag.
 */
package obi.gradle.tasks

import com.redpillanalytics.analytics.AnalyticsPlugin
import groovy.util.logging.Slf4j
import obi.Lifecycle
import obi.Server
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
public class MetadataCompareTask extends DefaultTask {

	/**
	 * Passed unchanged to every Lifecycle call the task makes.
	 */
	@Input
	Boolean ignore = false

	@InputFile
	File current

	@InputFile
	File previous

	@Input
	String password

	@Input
	String context

	@Input
	@Optional
	String previousPassword

	@OutputFile
	@Optional
	File patch

	@OutputFile
	@Optional
	File unpatch

	@OutputFile
	@Optional
	File compare

	@OutputFile
	@Optional
	File merge

	@OutputFile
	@Optional
	File decision

	// falls back to the current password when no separate one is given
	def getPreviousPassword() {
		return previousPassword ?: password
	}

	/**
	 * Marked internal, so a change to the server does not affect Gradle's up-to-date check.
	 */
	@Internal
	Server product

	@Internal
	def getLifecycle() {
		// A new Lifecycle is built on each access, so each step gets a fresh instance around the
		// same product.
		new Lifecycle(product)
	}

	def createPatch() {
		if (patch) {
			// Compares previous against current, so the patch moves previous toward current.
			lifecycle.metadataCompare(patch, this.password, this.previous, this.current, getPreviousPassword(), ignore)
		}
	}

	def createUnpatch() {
		if (unpatch){
			// Swaps previous and current, with their passwords, to give the reverse of the patch.
			lifecycle.metadataCompare(unpatch, getPreviousPassword(), this.current, this.previous, this.password, ignore)
		}
	}

	def createMerge() {
		if (merge){
			// Reads the patch file, which is why compare() calls this step after createPatch.
			lifecycle.metadataPatch(patch, this.password, this.previous, merge, decision, this.previous, 'upgrade', ignore)

			if (project.rootProject.plugins.hasPlugin(AnalyticsPlugin)) {
				//read CSV file and send to analytics
				if (decision) {
					decision.eachLine { String line, Integer count ->

						// the first two lines are headers
						if (count != 1) {
							if (count != 2){
								// Rows need three comma-free fields and may have a fourth. A row
								// that matches nothing is skipped, and "Table,Sales,Added" gives a
								// null decision.
								line.find('([^\\,]+)(\\,)([^\\,]+)(\\,)([^\\,]+)(\\,)?([^\\,]+)?') { all, type, com1, name, com2, description, com3, decisionMade  ->
									project.rootProject.extensions.analytics.writeAnalytics(project.extensions.obi.decisionFileName,
											project.rootProject.buildDir,
											['projectname'          : project.displayName,
												'projectdir'       : project.projectDir.path,
												'builddir'         : project.buildDir.path,
												'buildfile'        : project.buildFile.path,
												'middlewarehome'   : product.middlewareHome,
												'compatibility'    : product.compatibility,
												'domainhome'       : product.domainHome,
												'serviceinstance'  : product.serviceInstance,
												'buildgroup'       : context,
												'type'             : type,
												'name'             : name,
												'description' : description,
												'decision'        : decisionMade,
												'decisiondate'    : new Date(decision.lastModified()).format('yyyy-MM-dd HH:mm:ss'),
												'linenumber'       : count - 2], true)
								}
							}
						}
					}
				}
			}
		}
	}

	def createCompare() {
		if (compare){
			lifecycle.metadataDiff(compare, this.password, this.previous, this.current, getPreviousPassword(), ignore)

			if (project.rootProject.plugins.hasPlugin(AnalyticsPlugin)) {
				// Unlike the decision file, no rows are skipped by count, so any row with four or
				// five comma-free fields is sent and logged with its raw line number.
				compare.eachLine { String line, Integer count ->
					log.debug "Compare file entered."

					//Remove any special characters like " and replace .. with .
					line.find('([^\\,]+)(\\,)([^\\,]+)(\\,)([^\\,]+)(\\,)([^\\,]+)(\\,)?([^\\,]+)?') { all, object, com1, chgType, com2, obType, com3, cat, com4, misc ->
						project.rootProject.extensions.analytics.writeAnalytics(project.extensions.obi.metadataFileName,
								project.rootProject.buildDir,
								['projectname'       : project.displayName,
									'projectdir'      : project.projectDir.path,
									'builddir'        : project.buildDir.path,
									'buildfile'       : project.buildFile.path,
									'middlewarehome'  : product.middlewareHome,
									'compatibility'   : product.compatibility,
									'domainhome'      : product.domainHome,
									'serviceinstance' : product.serviceInstance,
									'buildgroup'      : context,
									'objectname'      : object.replaceAll('(\"+)', '').replaceAll('(\\.\\.)', '.'),
									'changetype'      : chgType,
									'objecttype'      : obType,
									'objectcategory'  : cat,
									'objectmisc'      : misc ?: '',
									'comparedate'     : new Date(compare.lastModified()).format('yyyy-MM-dd HH:mm:ss'),
									'linenumber'      : count], true)
					}
				}
			}
		}
	}

	@TaskAction
	def compare() {
		createPatch()

		createUnpatch()

		createCompare()

		createMerge()
	}
}
