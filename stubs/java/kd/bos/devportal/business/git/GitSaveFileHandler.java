/*
 * Stand-in for the platform's kd.bos.devportal.business.git.GitSaveFileHandler: plain - the stand-in's git pull
 * leaves no files to offer for local saving.
 */
package kd.bos.devportal.business.git;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GitSaveFileHandler {

    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // plain: nothing to save locally
    }
}
