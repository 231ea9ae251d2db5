/*
 * Reads and updates rows of the model version log table T_DM_PDMMODELVERSION on the meta database
 * route. One method loads a single log entry by id. One collects every entry id of a model and
 * deletes them through the ORM writer for DataModelLogData. One flags the newest entry of a model
 * as committed. All three methods are static and share no state.
 */
package kd.bos.designer.plugin.log;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * @desc 实体模型日志dao
 */
public class DataModelLogDao {
    public static DataModelLog getDataModelLog(Long id) {
        String sql = "SELECT FVERSION, FDATA_TAG,FMODELNUMBER FROM T_DM_PDMMODELVERSION WHERE FID = ?";
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":fid", Types.BIGINT, id)};
        // Only the first matching row is read, and null comes back when no row has this id, so
        // callers must check for null.
        return DB.query(DBRoute.meta, sql, params, rs -> {
            if (rs.next()) {
                DataModelLog log = new DataModelLog();
                log.setXml(rs.getString("FDATA_TAG"));
                log.setVersion(rs.getLong("FVERSION"));
                log.setNumber(rs.getString("FMODELNUMBER"));
                return log;
            }
            return null;
        });
    }

    /**
     * 删除数据模型下的日志
     */
    public static void deleteDataModelLog(String modelId) {
        String sql = "SELECT FID FROM T_DM_PDMMODELVERSION WHERE FMODELID = ?";
        SqlParameter[] parameters = new SqlParameter[]{new SqlParameter(":FMODELID", Types.VARCHAR, modelId)};
        List<Long> idList = DB.query(DBRoute.meta, sql, parameters, rs -> {
            List<Long> ids = new ArrayList<>(10);
            while (rs.next()) {
                long fid = rs.getLong("FID");
                ids.add(Long.valueOf(fid));
            }
            return ids;
        });
        // The writer is called only when ids were found, so a model with no log entries makes this
        // a no-op.
        if (!idList.isEmpty()) {
            IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DataModelLogData.class);
            BusinessDataWriter.delete(dataEntityType, idList.toArray());
        }
    }

    /**
     * 对最新的提交设置提交状态
     */
    public static void updateGitCommitStatus(String modelId) {
        // Ordering by FOPERATETIME descending and taking TOP 1 picks the most recently operated
        // entry of the model.
        String sql = "SELECT TOP 1 FID FROM T_DM_PDMMODELVERSION WHERE FMODELID = ? ORDER BY FOPERATETIME DESC";
        SqlParameter[] parameters = new SqlParameter[]{new SqlParameter(":FMODELID", Types.VARCHAR, modelId)};
        Long id = DB.query(DBRoute.meta, sql, parameters, rs -> {
            if (rs.next()) {
                return Long.valueOf(rs.getLong("FID"));
            }
            return null;
        });
        // When the model has no log entries, nothing is updated.
        if (id != null) {
            String updateSql = "UPDATE T_DM_PDMMODELVERSION SET FCOMMIT = '1' WHERE FID = ?";
            SqlParameter[] updateParams = new SqlParameter[]{new SqlParameter(":FID", Types.BIGINT, id)};
            DB.execute(DBRoute.meta, updateSql, updateParams);
        }
    }
}
