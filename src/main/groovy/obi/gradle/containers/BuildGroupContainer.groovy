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

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Extends TaskContainer and overrides its getTaskName, so that each task name a group asks for
 * carries the group prefix unless the group is "current".
 */
class BuildGroupContainer extends TaskContainer {

	/**
	 * Names the group whose tasks keep their base names. isCurrentTaskName and isNonConfigTask
	 * compare against this constant, while isCurrentTask and getConfigurationDescText write the
	 * same literal out.
	 */
	private static final String CURRENT_BUILD_NAME = "current"
	
	//++binaryName
	String binaryName
	//--binaryName

	//++xmlName
	String xmlName
	//--xmlName

	//++patchName
	String patchName
	//--patchName

	//++unpatchName
	String unpatchName
	//--unpatchName

	//++compareName
	String compareName
	//--compareName

	//++targetName
	String targetName
	//--targetName

	//++decisionName
	String decisionName
	//--decisionName

	//++mergeDecisionName
	String mergeDecisionName
	//--mergeDecisionName
	
	//++downloadName
	String downloadName
	//--downloadName

	//++catalogAccess
	String catalogAccess = "offline"
	//--catalogAccess

	//++metadataAccess
	String metadataAccess = "offline"
	//--metadataAccess

	//++resetVariables
	Boolean resetVariables = true
	//--resetVariables

	//++generateXml
	Boolean generateXml = false
	//--generateXml

	//++validateRpd
	Boolean validateRpd = true
	//--validateRpd

	//++generateMergedRpd
	Boolean generateMergedRpd = true
	//--generateMergedRpd

	//++useMergedRpd
	Boolean useMergedRpd = false
	//--useMergedRpd

	//++metadataPatchMode
	String metadataPatchMode = "upgrade"
	//--metadataPatchMode

	//++exportConnPoolVars
	Boolean exportConnPoolVars = true
	//--exportConnPoolVars

	//++catalogPermissions
	String catalogPermissions = "create"
	//--catalogPermissions

	//++catalogOverwrite
	String catalogOverwrite = "old"
	//--catalogOverwrite

	//++catalogParentFolder
	String catalogParentFolder = "/"
	//--catalogParentFolder

	//++catalogArchiveFolder
	String catalogArchiveFolder = "/shared"
	//--catalogArchiveFolder

	//++catalogDiffFolder
	String catalogDiffFolder = "/shared"
	//--catalogDiffFolder

	//++catalogDeleteFirst
	Boolean catalogDeleteFirst = true
	//--catalogDeleteFirst

	//++catalogSkipFolder
	String catalogSkipFolder
	//--catalogSkipFolder

	//++catalogExportMode
	String catalogExportMode = "sync"
	//--catalogExportMode

	//++catalogImportMode
	String catalogImportMode = "sync"
	//--catalogImportMode

	//++presentationTimeout
	Long presentationTimeout = 5000
	//--presentationTimeout

	//++currentBinaryTask
	String currentBinaryTask = "metadataBuild"
	//--currentBinaryTask

	//++currentArchiveTask
	String currentArchiveTask = "catalogBuild"
	//--currentArchiveTask

	//++deployOnly
	Boolean deployOnly = false
	//--deployOnly

	BuildGroupContainer(String name) {
		//++binaryName
		binaryName = getBuildGroup() + ".rpd"
		//--binaryName
	
		//++xmlName
		xmlName = getBuildGroup() + ".xml"
		//--xmlName

		//++patchName
		patchName = getBuildGroup() + "-patch.xml"
		//--patchName

		//++unpatchName
		unpatchName = getBuildGroup() + "-unpatch.xml"
		//--unpatchName

		//++compareName
		compareName = getBuildGroup() + "-compare.csv"
		//--compareName

		//++targetName
		targetName = getBuildGroup() + "-target.rpd"
		//--targetName

		//++decisionName
		decisionName = getBuildGroup() + "-decision.csv"
		//--decisionName

		//++mergeDecisionName
		mergeDecisionName = getBuildGroup() + "-merge-decision.csv"
		//--mergeDecisionName
		
		//++downloadName
		downloadName = getBuildGroup() + "-download.rpd"
		//--downloadName
	
		this.name = name
		//++deployOnly
		if (name == "promote")
			// A group named "promote" only deploys, so for it isDeployOnly returns true and
			// isBuildEnv returns false.
			deployOnly = true
		//--deployOnly
	
	}

	def isCurrentTask() {
		return name == "current"
	}

	def isCurrentTaskName(String buildName) {
		if (buildName == CURRENT_BUILD_NAME)
			return true
		return false
	}
	

	def isNonConfigTask() {
		// This checks membership in a one-element list, so only "current" counts as a non-config
		// group; adding names to the list widens that set.
		return ([CURRENT_BUILD_NAME].contains(name) ? true : false)
	}


	def getConfigurationDescText() {
		// For example, group "dev" yields " using the 'dev' configuration.", while "current"
		// yields only the closing period, so callers can append the result straight to a sentence.
		return (getBuildGroup() != "current" ? " using the '${getBuildGroup()}' configuration." : ".")
	}

	@Override
	def getTaskName(String baseTaskName) {
		String taskName = null
		// For example, base "metadataBuild" in group "dev" becomes "devMetadataBuild", while in
		// group "current" it stays "metadataBuild".
		taskName = (isCurrentTaskName(getBuildGroup()) ? baseTaskName : getBuildGroup() + baseTaskName.capitalize())
		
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
    
    	//++binaryName
    	def getBinaryName() {
    		// Each of these getters rebuilds the name from getBuildGroup on every call instead of
    		// reading the field set in the constructor. The result therefore follows the group's
    		// name at the moment of the call.
    		String binaryName = getBuildGroup() + ".rpd"
    		return binaryName
    	}
    	//--binaryName

    	//++xmlName
    	def getXmlName() {
    		String xmlName = getBuildGroup() + ".xml"
    		return xmlName
    	}
    	//--xmlName

    	//++patchName
    	def getPatchName() {
    		String patchName = getBuildGroup() + "-patch.xml"
    		return patchName
    	}
    	//--patchName

    	//++unpatchName
    	def getUnpatchName() {
    		String unpatchName = getBuildGroup() + "-unpatch.xml"
    		return unpatchName
    	}
    	//--unpatchName

    	//++compareName
    	def getCompareName() {
    		String compareName = getBuildGroup() + "-compare.csv"
    		return compareName
    	}
    	//--compareName

    	//++targetName
    	def getTargetName() {
    		String targetName = getBuildGroup() + "-target.rpd"
    		return targetName
    	}
    	//--targetName

    	//++decisionName
    	def getDecisionName() {
    		String decisionName = getBuildGroup() + "-decision.csv"
    		return decisionName
    	}
    	//--decisionName

    	//++mergeDecisionName
    	def getMergeDecisionName() {
    		String mergeDecisionName = getBuildGroup() + "-merge-decision.csv"
    		return mergeDecisionName
    	}
    	//--mergeDecisionName

    //++targetPatchName
        def getTargetPatchName() {
    		// No field matches the "-conn.xml" suffix, so this name exists only as the result of
    		// this getter.
    		String targetPatchName = getBuildGroup() + "-conn.xml"
    		return targetPatchName
    	}
    //--targetPatchName

    	//++downloadName
    	def getDownloadName() {
    		String downloadName = getBuildGroup() + "-download.rpd"
    		return downloadName
    	}
    	//--downloadName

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

	/**
	 * The logger is named by the class's fully qualified name, written as a string literal.
	 */
	private static final Logger log = LoggerFactory.getLogger('obi.gradle.containers.BuildGroupContainer')
}
