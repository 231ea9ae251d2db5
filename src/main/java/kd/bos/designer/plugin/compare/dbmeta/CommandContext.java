/*
 * Immutable holder for a database type, connection URL, user and password, all set once in the
 * constructor and read through getters; nothing here validates or opens a connection.
 */
package kd.bos.designer.plugin.compare.dbmeta;

import kd.bos.db.DBType;

/**
 * The connection information of the database whose schema a DBMetaManager reads
 *
 */
public class CommandContext {
	private final DBType dbType;
	private final String url;
	private final String user;
	private final String pwd;

	public CommandContext(DBType dbType, String url, String user, String pwd) {
		this.dbType = dbType;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
	}

	public DBType getDbType() {
		return dbType;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}
}
