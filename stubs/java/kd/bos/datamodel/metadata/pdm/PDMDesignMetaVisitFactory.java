/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory: hands out the reader and
 * writer of stored physical data models (both on PDMDesignMetaDao's tables).
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.DataModelMetadata;

public class PDMDesignMetaVisitFactory {
    private static final Visitor VISITOR = new Visitor();

    private PDMDesignMetaVisitFactory() {
    }

    public static IPDMDesignMetaReader getPDMDesignMetaReader() {
        return VISITOR;
    }

    public static IPDMDesignMetaWriter getPDMDesignMetaWriter() {
        return VISITOR;
    }

    private static final class Visitor implements IPDMDesignMetaReader, IPDMDesignMetaWriter {

        @Override
        public Map<String, Object> loadDesignMeta(String id) {
            PDMEntityDesignMeta row = PDMDesignMetaDao.loadEntityRow(id);
            if (row == null) {
                throw new IllegalStateException(String.format("数据模型“%s”不存在。", id));
            }
            String modelXml = PDMDesignMetaDao.loadDraftXml(id, DMMetaCategory.MDataModel);
            PDMEntityMetadata model;
            if (modelXml != null) {
                model = PDMDesignMetaDao.toEntityMetadata(row, PDMDesignMetaDao.parseXml(modelXml));
                String diagramXml = PDMDesignMetaDao.loadDraftXml(id, DMMetaCategory.MDiagram);
                model.setPdmDiagramMetadata(diagramXml == null ? null : (PDMDiagramMetadata) PDMDesignMetaDao.parseXml(diagramXml));
            } else {
                model = PDMDesignMetaDao.loadModel(row);
            }
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("dmmeta", DataEntitySerializer.toMap(model));
            return content;
        }

        @Override
        public DataModelDesignMeta loadEntityDesignMeta(String id) {
            PDMEntityDesignMeta row = PDMDesignMetaDao.loadEntityRow(id);
            if (row == null) {
                throw new IllegalStateException(String.format("数据模型“%s”不存在。", id));
            }
            return row;
        }

        @Override
        public DataModelMetadata loadBaseMeta(String id, DMMetaCategory category) {
            PDMEntityDesignMeta row = PDMDesignMetaDao.loadEntityRow(id);
            if (row == null) {
                throw new IllegalStateException(String.format("数据模型“%s”不存在。", id));
            }
            PDMEntityMetadata model = PDMDesignMetaDao.loadModel(row);
            return category == DMMetaCategory.MDiagram ? model.getPdmDiagramMetadata() : model;
        }

        @Override
        @SuppressWarnings("unchecked")
        public PDMEntityMetadata convertToMetadata(Map<String, Object> content) {
            Object dmmeta = content == null ? null : content.get("dmmeta");
            if (!(dmmeta instanceof Map)) {
                throw new IllegalArgumentException("the designer content has no dmmeta");
            }
            return (PDMEntityMetadata) DataEntitySerializer.fromMap((Map<String, Object>) dmmeta, null,
                    PDMDesignMetaDao.BINDER::bindToType);
        }

        @Override
        public List<DataModelDesignMeta> convertToDeltaDesignMeta(PDMEntityMetadata metadata) {
            List<DataModelDesignMeta> list = convertToMDesignMeta(metadata);
            list.forEach(meta -> meta.setDelta(true));
            return list;
        }

        @Override
        public List<DataModelDesignMeta> convertToMDesignMeta(PDMEntityMetadata metadata) {
            long now = System.currentTimeMillis();
            long user = RequestContext.get().getCurrUserId();
            PDMEntityDesignMeta model = new PDMEntityDesignMeta();
            fillRow(model, metadata, now, user);
            model.setIndustry(metadata.getIndustry());
            PDMDiagramMetadata diagram = metadata.getPdmDiagramMetadata();
            metadata.setPdmDiagramMetadata(null);
            try {
                model.setDataXml(DataEntitySerializer.toXmlString(metadata, true));
            } finally {
                metadata.setPdmDiagramMetadata(diagram);
            }
            List<DataModelDesignMeta> list = new ArrayList<>(2);
            list.add(model);
            if (diagram != null) {
                PDMDiagramDesignMeta diagramRow = new PDMDiagramDesignMeta();
                fillRow(diagramRow, metadata, now, user);
                diagramRow.setDataXml(DataEntitySerializer.toXmlString(diagram, true));
                list.add(diagramRow);
            }
            return list;
        }

        private void fillRow(DataModelDesignMeta row, PDMEntityMetadata metadata, long now, long user) {
            row.setId(metadata.getId());
            row.setNumber(metadata.getNumber());
            row.setName(metadata.getName() == null ? null : metadata.getName().getLocaleValue());
            row.setIsv(metadata.getIsv());
            row.setBizappId(metadata.getBizappId());
            row.setMasterId(metadata.getMasterId());
            row.setType(metadata.getDevType() == null ? "0" : metadata.getDevType());
            row.setProduct(metadata.getProduct());
            row.setCreator(metadata.getCreator() == 0 ? user : metadata.getCreator());
            row.setCreatedDate(metadata.getCreatedDate() == null ? new Date(now) : metadata.getCreatedDate());
            row.setModifierId(user);
            row.setModifyDate(new Date(now));
            row.setVersion(now);
            row.setDescription(metadata.getDescription() == null ? null : metadata.getDescription().getLocaleValue());
        }

        @Override
        public void save(List<DataModelDesignMeta> designMetas) {
            for (DataModelDesignMeta meta : designMetas) {
                if (meta == null) {
                    continue;
                }
                if (meta.isDelta()) {
                    PDMDesignMetaDao.saveDraft(meta);
                } else {
                    PDMDesignMetaDao.saveRow(meta);
                }
            }
        }

        @Override
        public void deleteDeltaData(String id) {
            PDMDesignMetaDao.deleteModelById(id);
        }
    }
}
