/*
 * Stand-in for the platform's kd.bos.metadata.domainmodel.DomainModelBinder: tells the serializers which class
 * a type name stands for, through its DomainModelType.
 */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType domainModelType;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public Class<?> bindToType(String typeName) {
        return domainModelType.getType(typeName);
    }

    /** The map form never marks inherited properties. */
    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
