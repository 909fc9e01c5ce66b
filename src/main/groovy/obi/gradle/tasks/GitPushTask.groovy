/*
 * Gradle task that opens the Git repository at the root project directory with Grgit and pushes it
 * to a remote name or URL, 'origin' unless set.
 */
package obi.gradle.tasks

import groovy.util.logging.Slf4j
import org.ajoberstar.grgit.Credentials
import org.ajoberstar.grgit.Grgit
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Execute a git push for the project.
 */
@Slf4j
class GitPushTask extends DefaultTask {

    @Input
    @Optional
    @Option(description = "The username to use for pushing to the server.",
            option = "username")
    String username

    @Input
    @Optional
    @Option(description = "The password for the username used to use for pushing to the server.",
            option = "password")
    String password

    @Input
    @Option(description = "The remote Git repository to push to. Can be a URL or a name, such as 'origin'. Defaults to 'origin'.",
            option = "remote")
    String remote = "origin"

    /**
     * By Groovy truth, a null or empty username and password both mean no explicit credentials; if
     * either one is set, both go into Credentials.
     */
    @Internal
    def getGit() {
        (username || password) ? Grgit.open(dir: project.rootDir, creds: new Credentials(username, password))
                               : Grgit.open(dir: project.rootDir)
    }

    @TaskAction
    def gitPush() {
        // Reading git opens a new Grgit instance on each call, closed once the push is done.
        git.withCloseable { it.push(remote: remote) }
    }
}
