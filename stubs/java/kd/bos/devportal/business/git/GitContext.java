/*
 * Stand-in for the platform's kd.bos.devportal.business.git.GitContext: what a git pull hands back to the page
 * (as JSON): whether pulled metadata is to be applied and whether files are to be saved locally.
 */
package kd.bos.devportal.business.git;

public class GitContext {
    private boolean pullUpdate;
    private boolean exportToLocal;

    public boolean getPullUpdate() {
        return pullUpdate;
    }

    public void setPullUpdate(boolean pullUpdate) {
        this.pullUpdate = pullUpdate;
    }

    public boolean isExportToLocal() {
        return exportToLocal;
    }

    public void setExportToLocal(boolean exportToLocal) {
        this.exportToLocal = exportToLocal;
    }
}
