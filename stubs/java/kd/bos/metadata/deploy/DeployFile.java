/*
 * Stand-in for the platform's kd.bos.metadata.deploy.DeployFile: one deploy file - its name (e.g.
 * "<number>.kpdm") and text content.
 */
package kd.bos.metadata.deploy;

public class DeployFile {
    private String fileName;
    private String fileContent;

    public DeployFile() {
    }

    public DeployFile(String fileName, String fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
