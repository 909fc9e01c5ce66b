/*
 * Static helpers shared by the plugin's classes: this machine's host name, the checkout arguments
 * for a branch, the same-named file in another folder, and a plain file copy.
 */
package common

import java.nio.file.Files
import java.nio.file.StandardCopyOption

class Utils {

    static String getHostname() {
        InetAddress.getLocalHost().getHostName()
    }

    /**
     * Checkout arguments for Grgit: a remote branch such as 'origin/dev' is checked out as the
     * local branch 'dev'.
     */
    static Map getModifiedBranch(String branchName) {
        [branch: branchName.replaceFirst('^(refs/remotes/|refs/heads/)?origin/', '')]
    }

    /**
     * The file of the same name in dir, for example a variable file in the exported source.
     */
    static File getModifiedFile(File file, File dir) {
        new File(dir, file.name)
    }

    static File copy(File source, File target) {
        target.parentFile?.mkdirs()
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        target
    }
}
