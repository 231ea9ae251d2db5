/*
 * Stand-in for the platform's kd.bos.metadata.domainmodel.DomainModelBinder: tells the serializers which class
 * a type name stands for, through its DomainModelType.
 */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public DomainModelType getDomainModelType() {
        return domainModelType;
    }

    public Class<?> bindToType(String typeName) {
        return domainModelType.getType(typeName);
    }

    public boolean isWriteInheritFlag() {
        return writeInheritFlag;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
