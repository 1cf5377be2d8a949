/*
 * Lists the operation kinds an EventRow can be tagged with, including UNKOWN.
 */
package cn.solnolin.dblistener.core.model;

/**
 * 操作类型
 */
public enum OperateType {
    CREATE,
    UPDATE,
    ALTER,
    DELETE,
    INSERT,
    READ,
    DROP,
    TRUNCATE,
    UNKOWN
}
