/*
 * Holds the settings that the build script can set, as mutable Groovy properties with defaults,
 * for the plugin's tasks to read. Fields without an initializer start as null until the build
 * script assigns them. Both host fields default to the machine's hostname.
 */
package obi.gradle

import common.Utils

/**
 * Plugin custom variables to be used across all tasks
 */
class ObiPluginExtension {
	
	//FMW and OBI details
	String compatibility = '12.2.1.4'
	Boolean isAppSession = false
    Boolean enableDefaultBuildGroups = true
	String middlewareHome
	String domainHome
	String serviceInstance
	String fmwInstance
	String adminUser
	String adminPassword
	String repositoryPassword
	/**
	 * Utils.getHostname() runs each time an instance is built, so the default is the hostname at
	 * that moment; assigning adminHost later replaces it.
	 */
	String adminHost = Utils.getHostname()
	/**
	 * Declared with def, so the port can hold a number or a string; it stays null unless assigned.
	 */
	def adminPort
	/**
	 * Gets its own call to Utils.getHostname(), so changing adminHost leaves biHost unchanged.
	 */
	String biHost = Utils.getHostname()
	Boolean useArchiveUtilities = true
	def biPort
	def presentationPort
	def protocol = 'http'
	String dsnName
	String testPassword
	
	//Analytics RPD Common
	def jenkinsAdminCred = 'ADMIN'
	String cliPathPolicy = 'bitools'	
	String sourceBase = 'src/main'
	String sourceBar = 'src/bar'
	
	String repositoryMode = 'dir'
	String catalogMode = 'dir'
	String metadataProject
	
	String connPoolsName = 'conn-pools'
	/**
	 * No default, so it stays null until assigned, unlike connPoolsName above it.
	 */
	String connPoolsPath
	
	String variablesName = 'variables'
	String variablesPath
	
	String barPassword
	Boolean useRestApi = false
	Boolean useCatalogArchive = false
    Boolean forceCatalogArchive = false
    Boolean useOnlineCatalog = false
    Boolean forceOnlineCatalog = false
	
	//Analytics RPD SCM
	String mudMasterPath
	String scmMessage = 'Commit from Build Bot Automated SCM API'
	String scmEmail = 'no-reply@build-bot.example'
	String scmCommitter = 'Build Bot'
	String scmCommitPath = '.'
	String mudHistXmlName = 'mud-history.xml'
	
	//Analytics RPD Publish
	String publishBase
	String publishGroup = 'obiee'
	String publishPolicy = 'legacy'
	
	//Analytics RPD Import/Patch
	Boolean importReload = true
	Boolean patchReload = true
	Boolean importWorkflowConns = false
	Boolean patchWorkflowConns  = false
	Boolean importVersionJson = false
	Boolean patchVersionJson = false
	
	//Analytics RPD Regression
	String regressionTestName = 'classes'
	String bvtDirName = 'bvt'
	
	//BuildInfo
	String organizationName = 'Not Specified'
	String libraryDataName = 'library-data.txt'
	String metadataFileName = 'obi-metadata.json'
	String testFileName = 'obi-test.json'
	String decisionFileName = 'obi-decision.json'

}
