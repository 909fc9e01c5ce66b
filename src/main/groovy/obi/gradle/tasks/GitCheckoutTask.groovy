/*
 * Checks out a branch in the root project's repository through Grgit, using the name that
 * Utils.getModifiedBranch derives. On a checkout conflict, it retries with the git command line
 * and the branch name as given, and collects that run's output in an Audit.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import common.Audit
import common.Utils

import org.ajoberstar.grgit.Grgit
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.process.internal.ExecException

/**
 * Checks out the specified branch using Git.
 *
 */
@Slf4j
class GitCheckoutTask extends DefaultTask
{

  /**
   * Name of the branch to check out.
   */
  @Input
  @Option(description = 'branch name to check out.', option = 'branchName')
  String branchName

  @Internal
  Audit audit = new Audit()

  // Opens a fresh Grgit handle on the root directory each time it is read; the action closes it.
  @Internal
  def getGit() { return Grgit.open(dir: project.rootDir) }
  

  /**
   * Checks out the specified branch using Git, falling back to the git command line on a checkout conflict.
   */
  @TaskAction
  def gitCheckout()
  {
    try {
      return git.withCloseable { it.checkout(Utils.getModifiedBranch(branchName)) }
    } catch (CheckoutConflictException eCheckout) {
      try {
        return project.exec {
          executable 'git'
          args 'checkout', branchName
          standardOutput audit.output
          errorOutput audit.error
          // Exit codes are ignored only while Gradle debug logging is on; otherwise a failing git
          // run raises ExecException.
          ignoreExitValue project.getLogger().isDebugEnabled()
        }
      } catch (ExecException eExec) {
        return audit.logError(eExec)
      } finally {
        // Runs whether or not the command-line checkout failed.
        audit.logInfo()
      }
    }
  }

}
