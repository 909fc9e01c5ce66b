/*
 * Unpacks one zip from the configuration named by context into the build directory. It renames the
 * model, catalog, diff and patch files in that zip so their names carry the context name instead
 * of the artifact's name.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Extracts the specified RPD and catalog from the service archive into the build directory.
 *
 * @see Project#copy(org.gradle.api.Action)
 */
@Slf4j
class ExtractDistributionTask extends DefaultTask
{

  /**
   * Context name, also the name of the configuration holding the archive.
   */
  @Input
  String context

  /**
   * Artifact type to extract, i.e. "deploy".
   */
  @Input
  String appendix

  /**
   * Basename for artifacts.
   */
  @Input
  String baseName
  
  /**
   * Whether empty directories are included in the copy.
   */
  @Input
  Boolean emptyDirs = false

  /**
   * Gets the deploy basename for the artifact, which is "current" for deploy artifacts, and equal to the basename for
   * others.
   *
   * @return The basename for the deploy artifact.
   */
  def getDeployBaseName()
  {
    // Deploy archives store the model and catalog under the name 'current', so appendix 'deploy'
    // gives 'current' and any other appendix gives baseName.
    return (appendix == 'deploy') ? 'current' : baseName
  }

  /**
   * Extracts the specified RPD and catalog from the service archive into the build directory.
   *
   * @see Project#copy(org.gradle.api.Action)
   */
  @TaskAction
  def extract()
  {
    project.copy {
      // Takes the first file in the context's configuration whose absolute path, matched as a
      // regex, contains appendix followed later by '.zip'.
      from project.zipTree(
        project.configurations.getByName(context).find { File file -> file.absolutePath =~ ".*$appendix.*\\.zip" }
      )
      into project.buildDir
      // Rename patterns are regexes: with context 'prod' on a deploy archive, current.rpd becomes
      // prod.rpd.
      rename "${getDeployBaseName()}.rpd", "${context}.rpd"
      rename "${getDeployBaseName()}.catalog", "${context}.catalog"
      rename "$baseName-diff.txt", "$context-diff.txt"
      rename "$baseName-undiff.txt", "$context-undiff.txt"
      rename "$baseName-patch.xml", "$context-patch.xml"
      rename "$baseName-unpatch.xml", "$context-unpatch.xml"
      // Also moves the catalog's folder, so catalog/current/a becomes catalog/prod/a.
      eachFile { details ->
        details.path = details.path.replaceAll("catalog/${getDeployBaseName()}/", "catalog/$context/")
      }
      includeEmptyDirs = emptyDirs
    }
  }

}
