/*
 * Validation, naming and export helpers for data-model designer metadata. Model ids and form
 * numbers are built from ISV, product, app and model codes, and form numbers also use an
 * extension-form count read from the design-metadata table. The check methods return a map that is
 * empty when the input passes and otherwise holds a localized message under the "message" key.
 * Export builds a per-request directory under the user home, writes SQL scripts or deployed
 * metadata files into its metadata folder, zips that folder, publishes the zip through the
 * temp-file cache as a URL, and then deletes the directory. Other helpers write an app log entry
 * and list writable database instances through MCApiUtil.
 */
package kd.bos.designer.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaDao;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.FileUtils;

/**
 * @description 数据模型工具类
 */
public class DataModelUtils {
  private static final Log logger = LogFactory.getLog(DataModelUtils.class);

  /**
   * Root of the export working directory; every export path built in exportSource starts here.
   */
  private static final String USER_HOME = System.getProperty("user.home");
  private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
  private static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";
  private static final String JSONTYPE = ".json";
  private static final String RESOURCE = "resource";
  private static final String CUSTOM = "custom";
  private static final String UPLOADSOURCE = "uploadsource";
  private static final String IS_DELETE = "is delete";
  private static final String KINGDEE = "kingdee";
  /**
   * Used with Pattern.matches, so the whole string must match; an empty string fails because of
   * the "+" quantifier.
   */
  private static final String LOWER_CASE_NUMBER_REGEX = "[a-z0-9_]+";
  private static final String NUMBER_REGEX = "[a-z0-9A-Z_]+";
  private static final String MESSAGE = "message";
  /**
   * Suggested table name returned by checkTableName when a KINGDEE-developer table lacks the T_
   * prefix.
   */
  public static final String T_TABLE = "T_TABLE";
  private static final String T_TABLE_PREFIX = "T_";
  /**
   * The %s is filled with the upper-cased ISV id, so id "abc" yields the suggestion TK_ABC_TABLE.
   */
  public static final String T_ISV_TABLE = "TK_%s_TABLE";
  private static final String T_ISV_TABLE_PREFIX = "TK_%s_";
  private static final String KING_DEE = "kingdee";
  private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
  private static final String BOS_DATAMODEL_PLUGIN = "bos-datamodel-plugin";
  private static final String CONTENT_TYPE = "Content-type";
  private static final String APPLICATION_JSONANDCHARSET = "application/json;charset=UTF-8";
  private static final String MC_SERVER_URL = "mc.server.url";
  private static final String ERRORCODE = "errorcode";

  /**
   * @description 根据约定规则自动组装模型ID
   *
   * @param isv 开发商id
   * @param product 产品号，为空时默认为cosmic
   * @param appNum 应用编码
   * @param number 模型编码
   * @param createType 创建类型，extend时生成扩展模型ID
   * @return 默认返回：isv_product_appNum_number
   */
  public static String genModelId(String isv, String product, String appNum, String number,
      String createType) {
    // 扩单处理，按createType处理
    if (KINGDEE.equalsIgnoreCase(isv)) {
      // The ISV id is compared case-insensitively, so "Kingdee" and "KINGDEE" both become kd.
      isv = "kd";
    }
    // A blank product falls back to cosmic, so the id always has four underscore-separated parts
    // before any _ext suffix.
    if (StringUtils.isBlank(product)) {
      product = "cosmic";
    }
    // Example: isv "KINGDEE", product null, appNum "fi", number "order", createType "extend" gives
    // "kd_cosmic_fi_order_ext"; any other createType gives "kd_cosmic_fi_order".
    if ("extend".equals(createType)) {
      return String.format("%s_%s_%s_%s_ext", isv, product, appNum, number);
    } else {
      return String.format("%s_%s_%s_%s", isv, product, appNum, number);
    }
  }


  /**
   * @description 单据扩单编码自动修正
   *
   * @param number
   * @param tag
   * @param modelId
   * @return
   */
  public static String autoFormNumber(String number, String tag, String modelId, String masterId) {
    // Counts design rows sharing the master id, or sharing modelId when masterId is blank; a count
    // of 0 leaves the number without a numeric suffix.
    int formCounts = getExtFormCounts(modelId, masterId);
    // Short numbers only get the count appended, e.g. "sal_order" with count 2 becomes
    // "sal_order2".
    if (number.length() <= 25) {
      if (formCounts > 0) {
        number = number + formCounts;
      }
    } else {
      int tag_len = tag.length();
      // Long numbers are cut so that number plus tag is 25 characters: a 30-character number with
      // tag "_ext" keeps its first 21 characters and then "_ext". The tag must be no longer than
      // 25 characters, or substring throws.
      number = number.substring(0, 25 - tag_len) + tag;
      if (formCounts > 0) {
        int i_len = String.valueOf(formCounts).length();
        // Cuts further to make room for the count's digits: with tag "_ext" and count 12, the
        // first 19 characters are kept, then "_ext12", which is 25 characters again.
        number = number.substring(0, 25 - tag_len - i_len) + tag + formCounts;
      }
    }
    return number;
  }

  /**
   * 自动生成ISV编码
   * 
   * @param number
   */
  public static String autoISVNumber(String number) {
    // Prefixes the lower-cased ISV id unless the id is blank or KINGDEE, the number is blank, or
    // the prefix is already there. Example: id "ABC" turns "order" into "abc_order", and
    // "abc_order" stays unchanged.
    String isv = ISVService.getISVInfo().getId();
    if (!KINGDEE.equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv) && StringUtils.isNotBlank(number)
        && !number.startsWith(isv.toLowerCase(Locale.ENGLISH) + "_")) {
      number = isv.toLowerCase(Locale.ENGLISH) + "_" + number;
    }
    return number;
  }


  /**
   * @description 模型ISV编码检验
   *
   * @param number 编码
   * @return 检验错误则会返回这样一个Map，里面包含错误信息{“message”：“xxx有误”}，检验成功返回Map为空
   */
  public static Map<String, Object> numberCheck(String number) {
    Map<String, Object> retMap = new HashMap<>();
    // Number must be non-null; a regex failure returns at once, so the underscore and length rules
    // below only see lowercase, digit and underscore strings.
    boolean flag = Pattern.matches(LOWER_CASE_NUMBER_REGEX, number);
    if (!flag) {
      retMap.put(MESSAGE, ResManager.loadKDString(
          "编码必须由小写字母、数字或下划线组成。", "DevportalUtil_55", BOS_DEVPORTAL_PLUGIN, new Object[0]));
      return retMap;
    }
    // Adds at most one message: the underscore-edge rule is checked first, and the 25-character
    // limit only when that passes.
    checkNumber(number, retMap);
    return retMap;

  }

  /**
   * @description 模型编码检验
   *
   * @param number 编码
   * @return 检验错误则会返回这样一个Map，里面包含错误信息{“message”：“xxx有误”}，检验成功返回Map为空
   */
  public static Map<String, Object> checkNumber(String number, String name) {
    Map<String, Object> retMap = new HashMap<>();
    // Unlike numberCheck, uppercase letters pass and no length limit applies; name is formatted
    // into the message to say which field failed.
    boolean flag = Pattern.matches(NUMBER_REGEX, number);
    if (!flag) {
      retMap.put(MESSAGE, String.format(ResManager.loadKDString("%s必须由字母、数字或下划线组成。",
          "DataModelUtils_0", BOS_DATAMODEL_PLUGIN, new Object[0]), name));
      return retMap;
    }
    // Only the leading or trailing underscore rule is added here, with name substituted into the
    // message.
    checkDataModelNumber(number, retMap, name);
    return retMap;
  }

  /**
   * @description 模型编码检验
   *
   * @param number 编码
   * @return 检验通过返回原编码，否则返回null
   */
  public static String checkNumberAndReturnValue(String number, boolean isLowerCase) {
    // Blank input returns null before any regex runs, so callers get null for both blank and
    // invalid numbers.
    if (StringUtils.isBlank(number)) {
      return null;
    }
    Map<String, Object> res;
    if (isLowerCase) {
      // The name argument is empty because only whether the map is empty matters here, not the
      // message text.
      res = checkLowerCaseNumber(number, "");
    } else {
      res = checkNumber(number, "");
    }
    // The original string is returned unchanged only when the chosen check put nothing into the
    // map.
    return res.isEmpty() ? number : null;
  }

  /**
   * Same flow as checkNumber(String, String) but with the lowercase-only pattern; the map is empty
   * on success.
   */
  public static Map<String, Object> checkLowerCaseNumber(String number, String name) {
    Map<String, Object> retMap = new HashMap<>();
    boolean flag = Pattern.matches(LOWER_CASE_NUMBER_REGEX, number);
    if (!flag) {
      retMap.put(MESSAGE, String.format(ResManager.loadKDString("%s必须由小写字母、数字或下划线组成。",
          "DataModelUtils_2", BOS_DATAMODEL_PLUGIN, new Object[0]), name));
      return retMap;
    }
    checkDataModelNumber(number, retMap, name);
    return retMap;
  }

  /**
   * Puts a message into the caller's map instead of returning one, so it can only add to a map the
   * regex check left empty.
   */
  private static void checkDataModelNumber(String number, Map<String, Object> retMap, String name) {
    // 编码不能以下划线开头或结尾
    if (number.startsWith("_") || number.endsWith("_")) {
      String message = ResManager.loadKDString("%s不能以下划线开头或结尾。",
          "DataModelUtils_3", BOS_DATAMODEL_PLUGIN, new Object[0]);
      retMap.put(MESSAGE, String.format(message, name));
    }
  }


  /**
   * Uses fixed message texts with no field name, unlike checkDataModelNumber.
   */
  private static void checkNumber(String number, Map<String, Object> retMap) {
    if (number.startsWith("_") || number.endsWith("_")) {
      retMap.put(MESSAGE,
          ResManager.loadKDString("编码不能以下划线开头或结尾。",
              "DevportalUtil_56", BOS_DEVPORTAL_PLUGIN, new Object[0]));

    } else if (number.length() > 25) {
      retMap.put(MESSAGE, ResManager.loadKDString("编码长度不能超过25个字符。",
          "DevportalUtil_57", BOS_DEVPORTAL_PLUGIN, new Object[0]));
    }
  }

  /**
   * @description 检查表名
   *
   * @param tableName 表名
   * @return 检验错误则会返回这样一个Map，里面包含错误信息{“message”：“xxx有误”}，检验成功返回Map为空
   */
  public static Map<String, Object> checkTableName(String tableName) {
    Map<String, Object> retMap = new HashMap<>();
    // The id is compared with KINGDEE case-sensitively here, unlike genModelId and autoISVNumber,
    // which ignore case.
    String id = ISVService.getISVInfo().getId();
    // 判断是否是金蝶开发商
    if (KINGDEE.equals(id)) {
      // 非新规则
      if (!tableName.toUpperCase().startsWith(T_TABLE_PREFIX)) {
        String name = ResManager.loadKDString(
            "表名", "TablePlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]);
        String tbName = ResManager.loadKDString(
            "t_{名称}或者T_{名称}", "TablePlugin_13", BOS_DATAMODEL_PLUGIN, new Object[0]);
        String message = String.format(ResManager.loadKDString(
            "表“%1$s”值“%2$s”不符合规范：%3$s。", "TablePlugin_12", BOS_DATAMODEL_PLUGIN,
            new Object[0]), name, tableName, tbName);
        retMap.put(MESSAGE, message);
        // Besides the message, a suggested default table name is returned under "tableName" for
        // the caller to offer.
        retMap.put("tableName", T_TABLE);
        return retMap;
      }
    } else {
      // Example: id "abc" gives prefix "TK_ABC_"; "tk_abc_order" upper-cases to "TK_ABC_ORDER",
      // which passes and yields an empty map, while "t_order" fails.
      String isvTable = String.format(T_ISV_TABLE_PREFIX, id.toUpperCase());
      if (!tableName.toUpperCase().startsWith(isvTable)) {
        String name = ResManager.loadKDString(
            "表名", "TablePlugin_4", BOS_DATAMODEL_PLUGIN, new Object[0]);
        String tbName = String.format(ResManager.loadKDString(
            "tk_%1$s_{名称}或者TK_%2$s_{名称}", "TablePlugin_15", BOS_DATAMODEL_PLUGIN,
            new Object[0]), id, id.toUpperCase());
        String message = String.format(ResManager.loadKDString(
            "表“%1$s”值“%2$s”不符合规范：%3$s。", "TablePlugin_12", BOS_DATAMODEL_PLUGIN,
            new Object[0]), name, tableName, tbName);
        retMap.put(MESSAGE, message);
        // The suggestion uses the same upper-cased id as the prefix check, e.g. TK_ABC_TABLE.
        retMap.put("tableName", String.format(T_ISV_TABLE, id.toUpperCase()));
        return retMap;
      }
    }
    return retMap;
  }

  /**
   * @description 模型编码是否已存在
   *
   * @param number 编码
   * @return 存在返回 true 不存在返回 false
   */
  public static boolean numberExist(String number, String modelId) {
    // Passing the current modelId leaves that model's own row out, so saving an existing model
    // does not count its own number as a duplicate.
    return dataModelFieldCheck("fnumber", number, modelId);
  }

  /**
   * @description 业务应用下是否已存在模型
   *
   * @param bizAppId 业务应用id
   * @param modelId
   * @return 存在返回 true 不存在返回 false
   */
  public static boolean bizAppExist(String bizAppId, String modelId) {
    // Same lookup as numberExist against the fbizappid column: true if another model row points at
    // this business app.
    return dataModelFieldCheck("fbizappid", bizAppId, modelId);
  }

  /**
   * @description 元数据模型是否已生成
   *
   * @param field 字段
   * @param value 值
   * @return true 存在|false 不存在
   */
  private static boolean dataModelFieldCheck(String field, String value, String modelId) {
    // The table name comes from the ORM alias of PDMEntityDesignMeta, and field is formatted
    // straight into the SQL, so callers pass a fixed column name; only value and modelId are bound
    // as parameters.
    IDataEntityType designerMetaType = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class);
    String tableName = designerMetaType.getAlias();
    String sql = "";
    Object[] params;
    // A blank modelId means no row to exclude, so one parameter is bound; otherwise the fid <> ?
    // clause drops the model being edited.
    if (StringUtils.isBlank(modelId)) {
      sql = String.format("select FId from %s where %s = ? ", tableName, field);
      params = new Object[] {value};
    } else {
      sql = String.format("select FId from %s where %s = ? and fid <> ?", tableName, field);
      params = new Object[] {value, modelId};
    }
    // Only whether a first row exists matters; rows are not read or counted.
    ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
      @Override
      public Boolean handle(ResultSet rs) throws Exception {
        if (rs.next()) {
          return true;
        }
        return false;
      }
    };
    return DB.query(DBRoute.meta, sql, params, action);
  }

  /**
   * @description 元数据模型是否已生成
   *
   * @param field 字段
   * @param value 值
   * @return true 存在|false 不存在
   */
  private static boolean dataModelFieldCheck(String field, String value) {
    // Variant without exclusion: true as soon as any design row has the value in the given column.
    IDataEntityType designerMetaType = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class);
    String tableName = designerMetaType.getAlias();
    String sql = String.format("select FId from %s where %s = ? ", tableName, field);
    Object[] params = new Object[] {value};
    ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
      @Override
      public Boolean handle(ResultSet rs) throws Exception {
        if (rs.next()) {
          return true;
        }
        return false;
      }
    };
    return DB.query(DBRoute.meta, sql, params, action);
  }

  /**
   * 获取扩展单计数
   * 
   * @param modelId 模型id
   * @param masterId 模型主id
   * @return
   */
  private static int getExtFormCounts(String modelId, String masterId) {
    // FMASTERID links extension forms to their master, so this counts how many rows already share
    // that master.
    IDataEntityType designerMetaType = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class);
    String tableName = designerMetaType.getAlias();
    String sql = String.format("select count(1) from %s where FMASTERID = ? ", tableName);
    SqlParameter[] params = new SqlParameter[1];
    // A blank masterId falls back to modelId, so the model's own id is used as the master key.
    if (StringUtils.isBlank(masterId)) {
      params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, modelId);
    } else {
      params[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, masterId);
    }

    // count(1) always returns one row; 0 is kept only as the default if no row comes back.
    ResultSetHandler<Integer> action = new ResultSetHandler<Integer>() {
      @Override
      public Integer handle(ResultSet rs) throws SQLException {
        int isvcount = 0;
        if (rs.next()) {
          isvcount = rs.getInt(1);
        }
        return isvcount;
      }
    };
    return DB.query(DBRoute.meta, sql, params, action);
  }


  /**
   * 导出模型源码
   * 
   * @param modelId
   * @param modelNumber
   * @return
   */
  public static Map<String, Object> exportSource(String modelId, String modelNumber) {
    // Exports a model's deployed metadata: the business app is looked up from the model and no SQL
    // map is needed for the "model" type.
    return exportSource(modelId, modelNumber, null, null, "model");
  }

  public static Map<String, Object> exportSource(String modelId, String modelNumber,
      String bizAppId, Map<String, String> sql, String type) {
    Map<String, Object> result = new HashMap<>(16);
    // 查询业务应用
    if (StringUtils.isBlank(bizAppId)) {
      // With no bizAppId given, the app is resolved from the model, so modelId must then identify
      // an existing design row.
      bizAppId = PDMDesignMetaDao.getBizAppIdByModelId(modelId);
    }
    // The app number and version become part of the export path, so the app metadata must be found
    // in the cache.
    AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
    String bizAppNumber = appMeta.getNumber();
    String appVersion = appMeta.getAppElement().getVersion();
    // 元数据导出文件目录
    String appNumberPath = USER_HOME
        + File.separator + DOWNLOADPATH
        + File.separator + bizAppNumber;

    // Hashing the request trace id gives a per-request directory name as a hex string, so
    // concurrent exports of the same app write to separate folders.
    String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();

    // traceId值
    String traceIdPath = appNumberPath
        + File.separator
        + traceIdHash;
    // Resulting layout: user home/KINGDEEDOWNLOAD/appNumber/hash/datamodel/version/main/appNumber;
    // the "datamodel" segment is what zipFile later uses to cut entry names.
    String localPath = traceIdPath
        + File.separator + "datamodel" + File.separator + appVersion + File.separator + "main"
        + File.separator + bizAppNumber;
    List<File> fileList = new ArrayList<>();

    // These run before the try block, so a KDBizException from writing files reaches the caller
    // directly, without a success=false result and without the cleanup in the finally block.
    if ("sql".equals(type)) {
      exportSql(sql, localPath);
    } else {
      // 处理元数据
      expDataModelMetadata(modelId, localPath);
    }
    // 压缩数据
    InputStream in = null;
    try {
      // fileList is still empty here, so the zip holds only the metadata folder under localPath.
      zipFiles(modelNumber, localPath, fileList);
      String downloadFile = FileUtils.cleanString(localPath + File.separator + modelNumber + ".zip");
      // Reads back the zip written by zipFiles; the path is built with the same cleanString and
      // "../" replacement so both steps name the same file.
      Path downloadPath = Paths.get(checkFilePath(downloadFile));

      in = Files.newInputStream(downloadPath);
      // The zip stream is handed to the temp-file cache with a timeout of 5000, and the returned
      // URL is what the caller downloads.
      String urls =
          CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(modelNumber + ".zip", in, 5000);
      result.put("urls", urls);
      result.put("success", true);
    } catch (Exception e) {
      logger.error(e);
      result.put("success", false);
      result.put("msg", String.format("导出元数据失败，ERR：%s", e.getMessage()));
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        // 处理目录
        String filePath = FileUtils.cleanString(traceIdPath);
        File traceIdFile = new File(filePath);
        if (traceIdFile.exists()) {
          // 删除文件
          deleteKd(traceIdFile);
          // 查看 appNumber 下文件夹是否存在
          String checkFilePath = FileUtils.cleanString(appNumberPath);
          File appNumberFile = new File(checkFilePath);
          // The shared app-number directory is removed only when no other request's hash directory
          // is still in it.
          if (appNumberFile.listFiles().length == 0) {
            boolean appNumDelete = appNumberFile.delete();
            if (appNumDelete) {
              logger.debug(appNumberFile + "delete:" + appNumDelete);
            }
          }
        }
      } catch (IOException ioExp) {
        logger.error(ioExp);
      }
    }
    return result;
  }

  /**
   * 导出sql脚本
   *
   * @param sql
   * @param exportPath
   */
  private static void exportSql(Map<String, String> sql, String exportPath) {
    // Each map key is used as a file name and each value as its content, written under
    // exportPath/metadata; the first failure stops the loop and is rethrown as KDBizException.
    for (Map.Entry<String, String> entry : sql.entrySet()) {
      String name = entry.getKey();
      String content = entry.getValue();
      try {
        saveMetaFile(content, name, exportPath);
      } catch (Exception e) {
        logger.error(e);
        throw new KDBizException(e.getMessage());
      }
    }
  }

  /**
   * @description 导出元数据
   * @param modelId
   * @param exportPath 本地下载路径
   */
  private static JSONObject expDataModelMetadata(String modelId, String exportPath) {
    JSONObject checkInMsg = new JSONObject();
    try {
      // Every deploy file returned is written under the metadata folder with its own name and
      // content; an empty or null list writes nothing.
      List<DeployFile> list = DeployPDMMetadataDao.getDataModelDeployFile(modelId);
      if (list != null && list.size() > 0) {
        // 生成json文件
        String pdmMeta = list.get(0).getFileContent();
        String pdmFileName = list.get(0).getFileName();
        saveMetaFile(pdmMeta, pdmFileName, exportPath);

        // Starts at 1 because the first file was written above; the loop writes the remaining
        // files the same way.
        for (int i = 1; i < list.size(); i++) {
          String langFileName = list.get(i).getFileName();
          String langMeta = list.get(i).getFileContent();
          saveMetaFile(langMeta, langFileName, exportPath);
        }
      }
    } catch (Exception e) {
      throw new KDBizException(e.getMessage());
    }

    // The returned JSONObject is always a new empty object.
    return checkInMsg;
  }

  /**
   * @description 生成元数据文件
   * @param pdmMeta 元数据对象
   * @param pdmFileName 文件名
   * @param exportPath 本地下载路径
   */
  private static void saveMetaFile(String pdmMeta, String pdmFileName, String exportPath) {
    // Example: exportPath "/x" and name "m.json" give "/x/metadata/m.json"; the text before the
    // file name, "/x/metadata/", is the directory created below.
    String fullPath = String.format("%s/metadata/%s", exportPath, pdmFileName);
    String[] abovePath = fullPath.split(pdmFileName);
    File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));
    if (!fileAbovePath.exists()) {
      // Creates the missing parent folders so the output stream below can open the file.
      fileAbovePath.mkdirs();
    }

    Path metaFilePath = Paths.get(checkFilePath(FileUtils.cleanString(fullPath)));
    // 生成json文件
    try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(metaFilePath), StandardCharsets.UTF_8)) {
      // Content is written as UTF-8; Files.newOutputStream with no options creates the file or
      // truncates an existing one.
      writer.write(pdmMeta);
    } catch (IOException e) {
      throw new KDBizException(e.getMessage());
    }
  }

  private static void zipFiles(String zipName, String localPath, List<File> fileList) {
    JSONArray files = new JSONArray();
    // Each "../" in the path is replaced before the metadata folder and zip paths are built from
    // it.
    localPath = checkFilePath(localPath);
    // 元数据
    String metadataPath = FileUtils.cleanString(localPath + File.separator + "metadata");
    File metadataFile = new File(metadataPath);
    // Only the metadata folder is added as a root; the zip itself is written to localPath, outside
    // that folder, so it is never added to itself.
    if (metadataFile.exists()) {
      files.add(metadataPath);
    }

    // 单独的文件
    if (fileList != null && fileList.size() > 0) {
      for (File file : fileList) {
        try {
          files.add(file.getCanonicalPath());
        } catch (IOException e) {
          logger.error(e);
        }
      }
    }

    // 文件全路径
    String zipFilePath = FileUtils.cleanString(localPath + File.separator + zipName + ".zip");
    Path customZipPath = Paths.get(zipFilePath);
    // try-with-resources closes the ZipOutputStream, which writes the archive's central directory;
    // an I/O failure is rethrown as KDBizException.
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
      zipFile(files, out, "");
    } catch (IOException e) {
      throw new KDBizException(e.getMessage());
    }
  }

  /**
   * @description 文件压缩
   *
   * @param files 文件列表
   * @param out 写入器
   */
  private static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
    // Walks the list depth-first: directories are expanded into their children's canonical paths
    // and recursed into, and each regular file becomes one zip entry.
    for (int i = 0; i < files.size(); i++) {
      File file = new File((String) files.get(i));
      if (file.isDirectory()) {
        File[] listFiles = file.listFiles();
        JSONArray tempFiles = new JSONArray();
        for (File tempFile : listFiles) {
          try {
            tempFiles.add(tempFile.getCanonicalPath());
          } catch (IOException e) {
            logger.error(e);
          }
        }
        zipFile(tempFiles, out, pathSign);
      } else {
        String path = null;
        try {
          path = file.getCanonicalPath();
        } catch (IOException e) {
          logger.error(e);
        }
        Path zipFilePath = Paths.get(path);
        String fileName = file.getName();
        // t is the start of the entry name inside the canonical path; files for which no rule
        // below sets t stay at -1 and are left out of the zip.
        int t = -1;
        // 数据模型
        if (path != null) {
          // Example: ".../hash/datamodel/1.0/main/app/metadata/m.json" gives the entry
          // "datamodel/1.0/main/app/metadata/m.json".
          if (path.contains("datamodel")) {
            // 获取datamodel所在的下标
            t = path.indexOf("datamodel");
          }
          // 资源管理
          if (path.contains("jar") && path.endsWith(".zip") && !fileName.contains("jar")) {
            // Later rules overwrite t, so when several match, the last matching rule decides the
            // entry's root folder.
            t = path.indexOf("jar");
          }
          // zipFiles always passes an empty pathSign, so for data-model exports only the
          // custom/uploadsource rule below can still change t.
          if (StringUtils.isNotBlank(pathSign)) {
            if (path.contains(pathSign) && !path.contains(JSONTYPE)) {
              t = path.indexOf("webapp");
            } else if (path.contains(JSONTYPE)) {
              t = path.indexOf(pathSign);
            }
          } else {
            if ((path.contains(CUSTOM) || path.contains(UPLOADSOURCE)) && path.endsWith(".zip")
                && !fileName.contains(CUSTOM) && !fileName.contains(UPLOADSOURCE)) {
              t = path.indexOf(RESOURCE);
            }
          }

          if (t != -1) {
            if (path.endsWith(JSONTYPE) && StringUtils.isNotBlank(pathSign)) {
              // For JSON files under pathSign, the pathSign segment and the separator after it are
              // dropped from the entry name.
              path = path.substring(t + pathSign.length() + 1, path.length());
            } else {
              path = path.substring(t, path.length());
            }
            // Zip entry names use '/' as separator, so Windows backslashes are converted.
            if (path.contains("\\")) {
              path = path.replace('\\', '/');
            }

            // Copies the file into the current entry in 1024-byte chunks; any failure aborts the
            // whole zip through KDBizException.
            try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipFilePath))) {
              ZipEntry entry = new ZipEntry(path);
              entry.setMethod(ZipEntry.DEFLATED);
              out.putNextEntry(entry);
              int n = 0;
              byte[] buf = new byte[1024];
              while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
              }
              out.closeEntry();
            } catch (Exception exception) {
              throw new KDBizException(exception.getMessage());
            }
          }
        }
      }
    }
  }

  /*
   * 文件路径检查
   */
  private static String checkFilePath(final String path) {
    // Each "../" becomes "#", so "a/../b" turns into "a/#b" and the resulting path keeps no
    // parent-directory step written as "../".
    return path.replace("../", "#");
  }

  /**
   * Deletes a file or a directory tree; contents go first because File.delete does not remove a
   * non-empty directory. Failed deletions are not logged; only successful ones are, at debug
   * level.
   */
  private static void deleteKd(File file) {
    if (!file.isDirectory()) {
      boolean fileDelete = file.delete();
      if (fileDelete) {
        logger.debug(file + IS_DELETE);
      }
    } else if (file.isDirectory()) {
      File[] fileList = file.listFiles();
      for (int i = 0; i < fileList.length; i++) {
        File delfile = fileList[i];
        if (!delfile.isDirectory()) {
          boolean isDelFile = delfile.delete();
          if (isDelFile) {
            logger.debug(delfile + IS_DELETE);
          }
        } else if (delfile.isDirectory()) {
          deleteKd(fileList[i]);
        }
      }
      // The directory itself is deleted only after all its children have been handled.
      boolean fileDelete = file.delete();
      if (fileDelete) {
        logger.debug(file + IS_DELETE);
      }
    }
  }

  /**
   * @description 添加日志记录
   * @param id 业务对象id
   * @param opName 操作类型
   * @param opDescription 操作内容
   */
  public static void addLog(String id, String opName, String opDescription) {
    // Any failure while building or writing the log entry is caught and logged, so a logging error
    // never reaches the caller's operation.
    try {
      AppLogInfo info = new AppLogInfo();
      info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
      // The business app id comes from the cached app whose number is "modelm"; if none is found,
      // the entry is written without it.
      DynamicObject bizApp =  BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZAPP, new QFilter[]{new QFilter("number", "=", "modelm")});
      if (bizApp != null) {
        info.setBizAppID(bizApp.getString("id"));
      }
      // 业务对象ID
      info.setBizObjID(id);
      // 组织ID
      info.setOrgID(RequestContext.get().getOrgId());
      info.setOpTime(TimeServiceHelper.now());
      // 客户端类型
      info.setClientType(RequestContext.get().getClient());
      info.setClientIP(RequestContext.get().getLoginIP());
      // 操作类型
      info.setOpName(opName);
      // 操作明细
      info.setOpDescription(opDescription);
      LogServiceHelper.addLog(info);
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  /**
   * @description 检查内容是否包含中文引号
   * @param content 待检查内容
   * @return 包含中文引号时返回含错误信息的Map，否则返回空Map
   */
  public static Map<String, Object> isContainsChineseSymbol(String content) {
    Map<String, Object> res = new HashMap<>(1);
    // Blank content returns the empty map, so null is accepted here.
    if (StringUtils.isBlank(content)) {
      return res;
    }
    // Matches any one of the four curly quote characters; e.g. a string containing “ yields the
    // message asking for straight quotes.
    String regex = "[“”‘’]";
    Pattern compile = Pattern.compile(regex);
    boolean containsChineseSymbol = compile.matcher(content).find();
    if (containsChineseSymbol) {
      res.put(MESSAGE, ResManager.loadKDString("请使用英文双引号或者单引号。",
          "DataModelUtils_1", BOS_DATAMODEL_PLUGIN, new Object[0]));
    }
    return res;
  }

  /**
   * 获取数据库部署实例列表
   * 
   * @return
   */
  public static JSONArray getDbInstanceList() {
    Map<String, String> header = new HashMap<>(1);
    header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);

    Map<String, Object> params = new HashMap<>(1);
    params.put("dataCenterId", RequestContext.get().getAccountId());
    // The service is called only when the mc.server.url system property is set; otherwise the
    // result is an empty array.
    String host = System.getProperty(MC_SERVER_URL);
    JSONArray data = new JSONArray();
    if (StringUtils.isNotBlank(host)) {
      try {
        // 实例列表
        String sHttpResponse = MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceListService", "text/json", header, params, 60);
        if (StringUtils.isNotBlank(sHttpResponse)) {
          JSONObject resp = JSONObject.parseObject(sHttpResponse);
          // Only errorcode 100 counts as success; any other code, a blank response or an exception
          // leaves data as the empty array.
          if (resp.getInteger(ERRORCODE) == 100) {
            data = resp.getJSONArray("data");
          }
        }
      } catch (Exception ex) {
        logger.error("getDbInstanceList：" + ex.getMessage(), ex);
      }
    }
    // 去除只读实例
    JSONArray newData = new JSONArray();
    // Example: data [{readonly:false},{readonly:true}] keeps only the first instance; each element
    // must carry a readonly flag.
    for (Object datum : data) {
      if (!(Boolean) ((JSONObject) datum).get("readonly")) {
        newData.add(datum);
      }
    }
    return newData;
  }
}
