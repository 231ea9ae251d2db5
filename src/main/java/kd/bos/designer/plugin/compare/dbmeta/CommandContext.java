package kd.bos.designer.plugin.compare.dbmeta;

import kd.bos.db.DBType;

/**
 * The connection information of the database whose schema a DBMetaManager reads
 *
 */
public class CommandContext {
	private DBType dbType;
	private String url;
	private String user;
	private String pwd;

	public CommandContext() {
	}

	public CommandContext(DBType dbType, String url, String user, String pwd) {
		this.dbType = dbType;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
	}

	public DBType getDbType() {
		return dbType;
	}

	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
