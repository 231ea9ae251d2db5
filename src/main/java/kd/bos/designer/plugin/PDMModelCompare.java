/*
 * Compares two physical data models with PDMCompare and turns the resulting SQL scripts into named
 * files grouped by model number. Each comparePDModel overload builds or receives the current and
 * base PDModel, runs the comparison, then passes the script map to outSqlMap. outSqlMap builds
 * each file name from getFilePrefix, using the version read by getVer. The compareStrategy field,
 * set before comparing, decides whether that prefix carries a timestamp or a two-week bucket
 * number.
 */
package kd.bos.designer.plugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.datamodel.pdm.utils.PDMCompare;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class PDMModelCompare {

    private static final Log logger = LogFactory.getLog(PDMModelCompare.class);

    static final String COMPARE_ITERATION = "iteration";
    static final String COMPARE_SINGLE = "single";

    /**
     * Defaults to the iteration strategy; any value other than COMPARE_SINGLE also produces
     * timestamped prefixes.
     */
    String compareStrategy = COMPARE_ITERATION;

    public void setCompareStrategy(String compareStrategy) {
        this.compareStrategy = compareStrategy;
    }


    /**
     * 根据元数据获取sql数据
     *
     * @throws Exception
     */

    public Map<String, Map<String, String>> comparePDModel(PDMEntityMetadata pdmMetadata)
            throws Exception {
        String id = pdmMetadata.getId();
        IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
        // The base side is loaded through the reader under the same id and the MDataModel
        // category, while the passed-in metadata is used as the current side.
        PDMEntityMetadata baseMeta = (PDMEntityMetadata) reader.loadBaseMeta(id,
                DMMetaCategory.MDataModel);
        PDModel dataModel = pdmMetadata.buildDataModel();
        PDModel baseDataModel = baseMeta.buildDataModel();
        PDMCompare pdmCompare = new PDMCompare();
        // The current model goes first and the base model second; every overload keeps this order.
        pdmCompare.compare(dataModel, baseDataModel);
        Map<String, String> sqlMap = pdmCompare.getSqlScript();
        String modelNumber = dataModel.getNumber();
        return outSqlMap(sqlMap, modelNumber);

    }

    /**
     * 根据元数据获取sql数据
     */

    public Map<String, Map<String, String>> comparePDModel(PDMEntityMetadata lastEntityMeta,
                                                           PDMEntityMetadata currentEntityMeta) {
        PDModel dataModel = currentEntityMeta.buildDataModel();
        PDModel baseDataModel = lastEntityMeta.buildDataModel();
        Map<String, String> sqlMap = new HashMap<>();
        try {
            PDMCompare pdmCompare = new PDMCompare();
            pdmCompare.compare(dataModel, baseDataModel);
            sqlMap = pdmCompare.getSqlScript();
        } catch (Exception e) {
            logger.error("build sql error ", e);
            throw e;
        }
        String modelNumber = dataModel.getNumber();
        return outSqlMap(sqlMap, modelNumber);
    }

    /**
     * 获取sql信息
     *
     * @return 包含比较结果的sqlMap
     */
    public Map<String, Map<String, String>> comparePDModel(PDModel dataModel, PDModel dataBaseModel) {
        Map<String, String> sqlMap = new HashMap<>(2);
        try {
            PDMCompare pdmCompare = new PDMCompare();
            pdmCompare.compare(dataModel, dataBaseModel);
            sqlMap = pdmCompare.getSqlScript();
        } catch (Exception e) {
            logger.error("build sql error ", e);
            throw e;
        }
        String modelNumber = dataModel.getNumber();

        return outSqlMap(sqlMap, modelNumber);
    }


    public Map<String, Map<String, String>> outSqlMap(Map<String, String> sqlMap, String modelNumber) {
        // Example: version 1.5, model m1 and script key ddl under the single strategy in week 23
        // give kd_1.5.11_m1_ddl.sql. getVer queries the database on each call.
        String prefix = getFilePrefix(getVer()) + "_" + modelNumber + "_";
        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<String, String> entry : sqlMap.entrySet()) {
            String sql = entry.getValue();
            // Blank scripts are dropped, so no name is produced for an empty script.
            if (StringUtils.isNotBlank(sql)) {
                String key = prefix + entry.getKey() + ".sql";
                map.put(key, sql);
            }
        }
        Map<String, Map<String, String>> sqlParameter = new HashMap<>(8);
        // The result is empty when every script was blank; otherwise it holds one entry keyed by
        // the model number.
        if (!map.isEmpty()) {
            sqlParameter.put(modelNumber, map);
        }
        return sqlParameter;
    }

    /**
     * "single" uses half the week of year as suffix, otherwise a timestamp.
     */
    @NotNull
    protected String getFilePrefix(String ver) {
        String prefix;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar calen = Calendar.getInstance();
        if (COMPARE_SINGLE.equals(compareStrategy)) {
            // Integer division pairs weeks, so weeks 22 and 23 both give 11 and runs within that
            // pair share one prefix; the timestamp branch instead changes every millisecond.
            int week = calen.get(Calendar.WEEK_OF_YEAR);
            prefix = "kd_" + ver + "." + week / 2;
        } else {
            String date = sdf.format(new Date());
            prefix = "kd_" + ver + "_" + date;
        }
        return prefix;
    }

    private String getVer() {
        // Reads the first row's fvalue for the kd_developversion parameter; a missing row or a
        // blank value falls back to 1.5.
        return DB.query(DBRoute.base, "select fvalue from t_svc_customparam where fnumber = 'kd_developversion'", rs -> {
            if (rs.next()) {
                String val = rs.getString(1);
                if (StringUtils.isNotBlank(val)) {
                    return val;
                }
            }
            return "1.5";
        });
    }


}
