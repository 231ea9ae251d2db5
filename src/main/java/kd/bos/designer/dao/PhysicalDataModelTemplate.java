/*
 * Builds a new physical data model metadata object from an XML template on the classpath. One
 * binder, created for the "PhysicalDataModel" domain model type, is shared by the XML deserializer
 * and the private JSON map helpers, so all of them use the same type mapping. getDataModelMetadata
 * loads the resource named by getDataModelResource, then sets a newly generated id and the model
 * type on the result.
 */
package kd.bos.designer.dao;

import java.net.URL;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.DB;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

/**
 * 物理数据模型模板
 *
 */
public class PhysicalDataModelTemplate {
    
	private static final String DATAMODEL_RESOURCE = "/PhysicalDataModel.xml";
	
	final DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType("PhysicalDataModel", false));
	
	/**
	 * Subclasses can override this to load a different template; the path is resolved through
	 * Class.getResource, so the leading slash makes it relative to the classpath root.
	 */
	protected String getDataModelResource() {
        return DATAMODEL_RESOURCE;
    }

    private String getModelType() {
        return "PhysicalDataModel";
    }
    
    private DomainModelBinder getBinder() {
        return binder;
    }
    
    private Map<String, Object> serializeToMap(Object el) {
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        // The flag is set on the shared binder field, so it stays in effect for every later use of
        // the binder by this instance, not just this call.
        binder.setWriteInheritFlag(true);
        return ser.serializeToMap(el,null);
    }
    
    /**
     * 获取【物理数据模型】模板对象
     * @return 物理数据模型元数据对象
     */
    public PDMEntityMetadata getDataModelMetadata() {
	    DcxmlSerializer serXml = new DcxmlSerializer(binder);
	    URL resourceUrl = PhysicalDataModelTemplate.class.getResource(getDataModelResource());
        PDMEntityMetadata metadata = (PDMEntityMetadata) serXml.deserialize(resourceUrl, null);
        // One id is requested from the database id generator and replaces whatever id the template
        // file holds, so each loaded template gets its own id.
        metadata.setId(DB.genStringIds("", 1)[0]);
        metadata.setModelType(getModelType());
        return metadata;
    }
    
    @SuppressWarnings("unchecked")
    private Object deserializeFromMap(Map<String, Object> metaMap, Object baseObject) {
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        return ser.deserializeFromMap(metaMap, baseObject);
    }

}
