/*
 * Stand-in for the platform's kd.bos.db.DBType: the kinds of database a connection can be (the compare's
 * DBMetaManager picks its reader and JDBC driver by it).
 */
package kd.bos.db;

public enum DBType {
    Oracle, PostgreSQL, DM, MySQL, SQLServer, Vastbase, YasDB, OceanBase_Oracle
}
