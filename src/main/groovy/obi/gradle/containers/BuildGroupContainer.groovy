/*
 * Holds the settings and derived file names for one named build group in a Gradle build. The
 * group's name is what getBuildGroup returns, and every name-building method puts it in front of a
 * fixed suffix or extension; for example, "dev" gives "dev.rpd" or "dev-merge-decision.csv". The
 * group named "current" is handled specially: its task names stay unprefixed, and descriptive
 * texts leave out any mention of the group. A group named "promote" is marked deploy-only, which
 * makes isBuildEnv return false. The other properties start with defaults such as offline access
 * and sync catalog modes.
 */
package obi.gradle.containers

import groovy.util.logging.Slf4j

/**
 * Extends TaskContainer and overrides its getTaskName, so that each task name a group asks for
 * carries the group prefix unless the group is "current".
 */
@Slf4j
class BuildGroupContainer extends TaskContainer {

	/**
	 * Names the group whose tasks keep their base names and whose texts leave out the group.
	 */
	private static final String CURRENT_BUILD_NAME = "current"
	
	String binaryName

	String xmlName

	String patchName

	String unpatchName

	String compareName

	String targetName

	String decisionName

	String mergeDecisionName
	
	String downloadName

	String catalogAccess = "offline"

	String metadataAccess = "offline"

	Boolean resetVariables = true

	Boolean generateXml = false

	Boolean validateRpd = true

	Boolean generateMergedRpd = true

	Boolean useMergedRpd = false

	String metadataPatchMode = "upgrade"

	Boolean exportConnPoolVars = true

	String catalogPermissions = "create"

	String catalogOverwrite = "old"

	String catalogParentFolder = "/"

	String catalogArchiveFolder = "/shared"

	String catalogDiffFolder = "/shared"

	Boolean catalogDeleteFirst = true

	String catalogSkipFolder

	String catalogExportMode = "sync"

	String catalogImportMode = "sync"

	Long presentationTimeout = 5000

	String currentBinaryTask = "metadataBuild"

	String currentArchiveTask = "catalogBuild"

	Boolean deployOnly = false

	BuildGroupContainer(String name) {
		binaryName = getBuildGroup() + ".rpd"
	
		xmlName = getBuildGroup() + ".xml"

		patchName = getBuildGroup() + "-patch.xml"

		unpatchName = getBuildGroup() + "-unpatch.xml"

		compareName = getBuildGroup() + "-compare.csv"

		targetName = getBuildGroup() + "-target.rpd"

		decisionName = getBuildGroup() + "-decision.csv"

		mergeDecisionName = getBuildGroup() + "-merge-decision.csv"
		
		downloadName = getBuildGroup() + "-download.rpd"
	
		this.name = name
		if (name == "promote")
			// A group named "promote" only deploys, so for it isDeployOnly returns true and
			// isBuildEnv returns false.
			deployOnly = true
	
	}

	def isCurrentTask() {
		return name == CURRENT_BUILD_NAME
	}

	def isCurrentTaskName(String buildName) {
		return buildName == CURRENT_BUILD_NAME
	}
	

	def isNonConfigTask() {
		// This checks membership in a one-element list, so only "current" counts as a non-config
		// group; adding names to the list widens that set.
		return [CURRENT_BUILD_NAME].contains(name)
	}


	def getConfigurationDescText() {
		// For example, group "dev" yields " using the 'dev' configuration.", while "current"
		// yields only the closing period, so callers can append the result straight to a sentence.
		return (getBuildGroup() != CURRENT_BUILD_NAME ? " using the '${getBuildGroup()}' configuration." : ".")
	}

	@Override
	def getTaskName(String baseTaskName) {
		// For example, base "metadataBuild" in group "dev" becomes "devMetadataBuild", while in
		// group "current" it stays "metadataBuild".
		String taskName = (isCurrentTaskName(getBuildGroup()) ? baseTaskName : getBuildGroup() + baseTaskName.capitalize())
		
		// The chosen name is passed to the inherited logTaskName before it is returned.
		logTaskName(taskName)
		
		return taskName
	}

	def getForContext() {
		// Returns an empty string for the current group; otherwise it returns text such as " for
		// buildGroup 'dev'", with a leading space so it can be appended to a message.
		return isCurrentTask() ? "" : " for buildGroup '${getBuildGroup()}'"
	}

	def isBuildEnv() {
		return !deployOnly
	}
	def isDeployOnly() {
		return deployOnly
	}

	def getBuildGroup() {
    		return name
    	}
    
    	def getBinaryName() {
    		// Each of these getters rebuilds the name from getBuildGroup on every call instead of
    		// reading the field set in the constructor. The result therefore follows the group's
    		// name at the moment of the call.
    		return getBuildGroup() + ".rpd"
    	}

    	def getXmlName() {
    		return getBuildGroup() + ".xml"
    	}

    	def getPatchName() {
    		return getBuildGroup() + "-patch.xml"
    	}

    	def getUnpatchName() {
    		return getBuildGroup() + "-unpatch.xml"
    	}

    	def getCompareName() {
    		return getBuildGroup() + "-compare.csv"
    	}

    	def getTargetName() {
    		return getBuildGroup() + "-target.rpd"
    	}

    	def getDecisionName() {
    		return getBuildGroup() + "-decision.csv"
    	}

    	def getMergeDecisionName() {
    		return getBuildGroup() + "-merge-decision.csv"
    	}

        def getTargetPatchName() {
    		// No field matches the "-conn.xml" suffix, so this name exists only as the result of
    		// this getter.
    		return getBuildGroup() + "-conn.xml"
    	}

    	def getDownloadName() {
    		return getBuildGroup() + "-download.rpd"
    	}

		def getOutputCatalogName() {
			// The catalog output and the BAR directory both use the bare group name, while the
			// archive, diff and patch names each add their own suffix.
			return getBuildGroup()
		}

		def getOutputArchiveName() {
			// Returns a Groovy GString such as "dev.catalog", as do the interpolated getters that
			// follow, whereas the rpd and xml getters above return plain Strings.
			return "${getBuildGroup()}.catalog"
		}

	def getOutputDiffName() {
		return "${getBuildGroup()}-diff.txt"
	}

	def getOutputUndiffName() {
		return "${getBuildGroup()}-undiff.txt"
	}

	def getOutputCatPatchName() {
		return "${getBuildGroup()}-patch.txt"
	}

	def getOutputCatUnpatchName() {
		return "${getBuildGroup()}-unpatch.txt"
	}
	
	def getMergeBinaryName() {
		return "${getBuildGroup()}-merge.rpd"
	}

	def getOutputFileName() {
		return "${getBuildGroup()}-output.txt"
	}

	def getProjectVersionName() {
		return "${getBuildGroup()}-project-version.json"
	}

	def getBarName() {
		return getBuildGroup() + '-bar.zip'
	}

	def getBarDirName() {
		return getBuildGroup()
	}
}
