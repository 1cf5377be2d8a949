/*
 * Holds a table from a schema-change event as its list of ColumnRecord entries plus the names of
 * its primary-key columns; both setters store the given list itself, and each getter returns null
 * until set.
 */
package cn.solnolin.dblistener.core.model.source;

import java.util.List;

/**
 * 结构变更事件中的表
 */
public class TableRecord {

    //字段
    private List<ColumnRecord> columns;
    //主键字段名
    private List<String> primaryKeyColumnNames;

    public List<ColumnRecord> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnRecord> columns) {
        this.columns = columns;
    }

    public List<String> getPrimaryKeyColumnNames() {
        return primaryKeyColumnNames;
    }

    public void setPrimaryKeyColumnNames(List<String> primaryKeyColumnNames) {
        this.primaryKeyColumnNames = primaryKeyColumnNames;
    }
}
