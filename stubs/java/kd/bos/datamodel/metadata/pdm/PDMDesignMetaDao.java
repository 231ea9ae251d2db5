/*
 * Stand-in for the platform's kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao: the storage of physical data
 * models on the meta route - a design row per model (T_META_PDMENTITYDESIGN, the table the model list reads), a
 * diagram row (T_META_PDMDIAGRAMDESIGN), drafts kept apart (T_META_PDMDESIGNDRAFT) and the data dictionary
 * (T_META_PDMDICTIONARY); schema in stubs/resources/metadata-schema.sql.
 */
package kd.bos.datamodel.metadata.pdm;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.PhysicalDiagram;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.DataModelMetadata;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class PDMDesignMetaDao {
    static final DomainModelBinder BINDER = new DomainModelBinder(DomainModelType.getDomainModelType("PhysicalDataModel", false));
    static final String DRAFT_TABLE = "T_META_PDMDESIGNDRAFT";
    static final String DICTIONARY_TABLE = "T_META_PDMDICTIONARY";
    private static final String COLUMNS = "FID, FNUMBER, FNAME, FISV, FBIZAPPID, FMASTERID, FTYPE, FPRODUCT, FCREATORID, "
            + "FCREATEDATE, FMODIFIERID, FMODIFYDATE, FVERSION, FDATA, FDESCRIPTION";

    private PDMDesignMetaDao() {
    }

    /** Whether a model with this id is stored in the table of the given type. */
    public static boolean modelExist(String modelId, IDataEntityType type) {
        return DB.query(DBRoute.meta, "SELECT FID FROM " + type.getAlias() + " WHERE FID = ?", new Object[] {modelId},
                ResultSet::next);
    }

    /** Whether an extension of this model (a row with FMASTERID = id) is stored. */
    public static boolean modelExistExt(String modelId, IDataEntityType type) {
        return DB.query(DBRoute.meta, "SELECT FID FROM " + type.getAlias() + " WHERE FMASTERID = ?", new Object[] {modelId},
                ResultSet::next);
    }

    /** The number of extensions of this model made by the given developer. */
    public static int getParalleExtCountByIsv(String modelId, String isv) {
        return DB.query(DBRoute.meta, "SELECT COUNT(*) FROM " + PDMEntityDesignMeta.TABLE + " WHERE FMASTERID = ? AND FISV = ?",
                new Object[] {modelId, isv}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public static String getBizAppIdByModelId(String modelId) {
        PDMEntityDesignMeta row = loadEntityRow(modelId);
        return row == null ? null : row.getBizappId();
    }

    public static PDMEntityDesignMeta getPDMEntityDesignByNumber(String number) {
        List<PDMEntityDesignMeta> rows = entityRows("WHERE FNUMBER = ?", number);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every stored model's design row, by number; withData also reads each model's XML. */
    public static List<DataModelDesignMeta> getDataModelDesignMeta(boolean withData) {
        List<DataModelDesignMeta> list = new ArrayList<>(entityRows("ORDER BY FNUMBER"));
        if (!withData) {
            list.forEach(row -> row.setDataXml(null));
        }
        return list;
    }

    /** Drops the saved draft of a model, so the designer shows the submitted (or just restored) model. */
    public static void deleteModelById(String id) {
        DB.execute(DBRoute.meta, "DELETE FROM " + DRAFT_TABLE + " WHERE FID = ?", new Object[] {id});
    }

    /** Deletes a model: its design and diagram rows, its draft and its data dictionary. */
    public static void deleteDataModel(String id) {
        for (String table : new String[] {PDMEntityDesignMeta.TABLE, PDMDiagramDesignMeta.TABLE, DRAFT_TABLE}) {
            DB.execute(DBRoute.meta, "DELETE FROM " + table + " WHERE FID = ?", new Object[] {id});
        }
        DB.execute(DBRoute.meta, "DELETE FROM " + DICTIONARY_TABLE + " WHERE FMODELID = ?", new Object[] {id});
    }

    /**
     * Re-parents the elements of an extension copy to the model id: the packages of a model, the diagrams of a
     * diagram metadata that hung on the model it was copied from (its MasterId); the metadata takes the id too.
     */
    public static void resetParentId(DataModelMetadata metadata, String id) {
        String oldId = metadata.getMasterId();
        metadata.setId(id);
        if (metadata instanceof PDMEntityMetadata) {
            for (DMPackageAp pkg : ((PDMEntityMetadata) metadata).getPackageAps()) {
                pkg.setParentId(id);
            }
        } else if (metadata instanceof PDMDiagramMetadata) {
            for (PhysicalDiagram diagram : ((PDMDiagramMetadata) metadata).getPhysicalDiagramAps()) {
                if (diagram.getParentId() == null || diagram.getParentId().equals(oldId)) {
                    diagram.setParentId(id);
                }
            }
        }
    }

    /** Rewrites the data dictionary of the models: one row per table and per column, with name and comment. */
    public static void genDictionary(List<PDMEntityMetadata> models) {
        for (PDMEntityMetadata model : models) {
            DB.execute(DBRoute.meta, "DELETE FROM " + DICTIONARY_TABLE + " WHERE FMODELID = ?", new Object[] {model.getId()});
            String sql = "INSERT INTO " + DICTIONARY_TABLE
                    + " (FID, FMODELID, FMODELNUMBER, FTABLENAME, FCOLUMNNAME, FNAME, FCOMMENT) VALUES (?, ?, ?, ?, ?, ?, ?)";
            for (DMPackageAp pkg : model.getPackageAps()) {
                for (TableAp table : pkg.getTableAps()) {
                    DB.execute(DBRoute.meta, sql, new Object[] {DB.genStringId(DICTIONARY_TABLE), model.getId(),
                        model.getNumber(), table.getTableName(), "", text(table.getName()), nz(table.getDescription())});
                    for (ColumnAp col : table.getColumns()) {
                        DB.execute(DBRoute.meta, sql, new Object[] {DB.genStringId(DICTIONARY_TABLE), model.getId(),
                            model.getNumber(), table.getTableName(), col.getColumnName(), text(col.getName()),
                            nz(col.getDescription())});
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ rows (used by the reader, writer, deploy)

    static PDMEntityDesignMeta loadEntityRow(String id) {
        List<PDMEntityDesignMeta> rows = entityRows("WHERE FID = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static PDMDiagramDesignMeta loadDiagramRow(String id) {
        return DB.query(DBRoute.meta, "SELECT " + COLUMNS + " FROM " + PDMDiagramDesignMeta.TABLE + " WHERE FID = ?",
                new Object[] {id}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    PDMDiagramDesignMeta row = new PDMDiagramDesignMeta();
                    readRow(rs, row);
                    return row;
                });
    }

    private static List<PDMEntityDesignMeta> entityRows(String where, Object... params) {
        return DB.query(DBRoute.meta, "SELECT " + COLUMNS + ", FPRODUCTVER, FINDUSTRY FROM " + PDMEntityDesignMeta.TABLE
                + " " + where, params, rs -> {
                    List<PDMEntityDesignMeta> rows = new ArrayList<>();
                    while (rs.next()) {
                        PDMEntityDesignMeta row = new PDMEntityDesignMeta();
                        readRow(rs, row);
                        row.setProductVer(rs.getString("FPRODUCTVER"));
                        row.setIndustry(rs.getLong("FINDUSTRY"));
                        rows.add(row);
                    }
                    return rows;
                });
    }

    private static void readRow(ResultSet rs, DataModelDesignMeta row) throws Exception {
        row.setId(rs.getString("FID"));
        row.setNumber(rs.getString("FNUMBER"));
        row.setName(rs.getString("FNAME"));
        row.setIsv(rs.getString("FISV"));
        row.setBizappId(rs.getString("FBIZAPPID"));
        row.setMasterId(rs.getString("FMASTERID"));
        row.setType(rs.getString("FTYPE"));
        row.setProduct(rs.getString("FPRODUCT"));
        row.setCreator(rs.getLong("FCREATORID"));
        row.setCreatedDate(rs.getTimestamp("FCREATEDATE"));
        row.setModifierId(rs.getLong("FMODIFIERID"));
        row.setModifyDate(rs.getTimestamp("FMODIFYDATE"));
        row.setVersion(rs.getLong("FVERSION"));
        row.setDataXml(rs.getString("FDATA"));
        row.setDescription(rs.getString("FDESCRIPTION"));
    }

    /** Stores a submitted design row (model or diagram), replacing the one with the same id. */
    static void saveRow(DataModelDesignMeta meta) {
        String table = meta instanceof PDMEntityDesignMeta ? PDMEntityDesignMeta.TABLE : PDMDiagramDesignMeta.TABLE;
        DB.execute(DBRoute.meta, "DELETE FROM " + table + " WHERE FID = ?", new Object[] {meta.getId()});
        List<Object> params = new ArrayList<>();
        params.add(meta.getId());
        params.add(meta.getNumber());
        params.add(nz(meta.getName()));
        params.add(nz(meta.getIsv()));
        params.add(nz(meta.getBizappId()));
        params.add(nz(meta.getMasterId()));
        params.add(meta.getType() == null || meta.getType().isEmpty() ? "0" : meta.getType());
        params.add(nz(meta.getProduct()));
        params.add(meta.getCreator());
        params.add(ts(meta.getCreatedDate()));
        params.add(meta.getModifierId());
        params.add(ts(meta.getModifyDate()));
        params.add(meta.getVersion());
        params.add(meta.getDataXml());
        params.add(nz(meta.getDescription()));
        String columns = COLUMNS;
        if (meta instanceof PDMEntityDesignMeta) {
            columns += ", FPRODUCTVER, FINDUSTRY";
            params.add(nz(((PDMEntityDesignMeta) meta).getProductVer()));
            params.add(((PDMEntityDesignMeta) meta).getIndustry());
        }
        String marks = String.join(", ", java.util.Collections.nCopies(params.size(), "?"));
        DB.execute(DBRoute.meta, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", params.toArray());
    }

    /** Stores a draft of the model (or of its diagram) apart from the submitted rows. */
    static void saveDraft(DataModelDesignMeta meta) {
        String category = (meta instanceof PDMDiagramDesignMeta ? DMMetaCategory.MDiagram : DMMetaCategory.MDataModel).name();
        DB.execute(DBRoute.meta, "DELETE FROM " + DRAFT_TABLE + " WHERE FID = ? AND FCATEGORY = ?",
                new Object[] {meta.getId(), category});
        DB.execute(DBRoute.meta, "INSERT INTO " + DRAFT_TABLE + " (FID, FCATEGORY, FDATA) VALUES (?, ?, ?)",
                new Object[] {meta.getId(), category, meta.getDataXml()});
    }

    static String loadDraftXml(String id, DMMetaCategory category) {
        return DB.query(DBRoute.meta, "SELECT FDATA FROM " + DRAFT_TABLE + " WHERE FID = ? AND FCATEGORY = ?",
                new Object[] {id, category.name()}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The submitted model of a design row, with the diagram of its diagram row (none: no diagram). */
    static PDMEntityMetadata loadModel(PDMEntityDesignMeta row) {
        PDMEntityMetadata model = toEntityMetadata(row, parseXml(row.getDataXml()));
        PDMDiagramDesignMeta diagramRow = loadDiagramRow(row.getId());
        model.setPdmDiagramMetadata(diagramRow == null || diagramRow.getDataXml() == null ? null
                : (PDMDiagramMetadata) parseXml(diagramRow.getDataXml()));
        return model;
    }

    static Object parseXml(String xml) {
        return DataEntitySerializer.fromXmlString(xml, null, BINDER::bindToType);
    }

    /** The model of a row's XML, with the row's header (the row wins where they differ). */
    static PDMEntityMetadata toEntityMetadata(DataModelDesignMeta row, Object parsed) {
        PDMEntityMetadata model = (PDMEntityMetadata) parsed;
        model.setId(row.getId());
        model.setNumber(row.getNumber());
        model.setIsv(row.getIsv());
        model.setBizappId(row.getBizappId());
        model.setMasterId(blankToNull(row.getMasterId()));
        model.setProduct(row.getProduct());
        model.setVersion(row.getVersion());
        if (row.getName() != null && !row.getName().equals(text(model.getName()))) {
            model.setName(new LocaleString(row.getName()));
        }
        if (blankToNull(row.getDescription()) != null && !row.getDescription().equals(text(model.getDescription()))) {
            model.setDescription(new LocaleString(row.getDescription()));
        }
        return model;
    }

    private static String text(LocaleString s) {
        return s == null ? "" : nz(s.getLocaleValue());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    private static Timestamp ts(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
