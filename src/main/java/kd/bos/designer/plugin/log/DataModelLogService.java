package kd.bos.designer.plugin.log;

/**
 * @desc 实体模型设计时日志
 */
public interface DataModelLogService {
    /**
     * 保存实体模型日志
     */
    void addDataModelLog(DataModelLogData dataModelLogData);

    /**
     * 保存实体模型日志
     *
     * @param modelId  实体模型id
     * @param modelNumber 实体模型编号，可空
     * @param submit 是否提交
     */
    void addDataModelLog(String modelId, String modelNumber, String submit, String description);
}
