/*
 * Names the three database kinds the listener code tells apart.
 */
package cn.solnolin.dblistener.core.model;

/**
 * 数据库类型
 */
public enum DbType {
    Mysql,
    Postgres,
    Doris
}
