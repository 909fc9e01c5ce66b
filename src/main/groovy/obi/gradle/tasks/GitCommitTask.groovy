/*
 * Commits changes in the root project's repository through Grgit, optionally staging the commit
 * path first. The committer's name and email come from the task options.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.ajoberstar.grgit.Grgit
import org.ajoberstar.grgit.Person
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Commits the current changes using Git.
 *
 */
@Slf4j
class GitCommitTask extends DefaultTask
{

  /**
   * Comment message for the commit.
   */
  @Input
  @Option(description = 'Comment message for the commit.', option = 'message')
  String message
  
  /**
   * Committer's name.
   */
  @Input
  @Option(description = 'The name of the person making the commit.', option = 'committer')
  String committer
  
  /**
   * Committer's email.
   */
  @Input
  @Option(description = 'The email address of the person making the commit.', option = 'email')
  String email
  
  /**
   * Whether to automatically add new or modified files or not.
   */
  @Input
  @Option(description = "A Boolean that defines whether to automatically 'add' new and modified files to the commit.", option = 'add')
  boolean add
  
  /**
   * Path to commit.
   */
  @Input
  @Option(description = "The path to commit.", option = 'commitPath')
  String commitPath

  // Resolves commitPath against the project directory; as an input directory, it must exist when
  // the task runs.
  @InputDirectory
  def getCommitDir() { return project.file(commitPath) }
  
  // Each read opens a new Grgit handle; the action opens one for its add and commit and closes it.
  @Internal
  def getGit() { return Grgit.open(dir: project.rootDir) }
  
  @TaskAction
  def gitCommit()
  {
    // With add set, stages new and modified files matching commitPath before committing; otherwise
    // only changes already staged are committed.
    git.withCloseable {
      if (add) it.add(patterns: [commitPath])
      it.commit(message: message, committer: new Person(committer, email))
    }
  }
  
}
