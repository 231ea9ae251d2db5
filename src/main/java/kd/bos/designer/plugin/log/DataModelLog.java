/*
 * Mutable bean for one saved version of a data model: its XML, version number and model number,
 * each with a plain getter and setter; version is 0 until set.
 */
package kd.bos.designer.plugin.log;

/**
 * @desc 数据模型版本记录：一个版本的模型xml、版本号和模型编码
 */
public class DataModelLog {
    private String xml;
    private long version;
    private String number;

    public String getXml() {
        return this.xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
