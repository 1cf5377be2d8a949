/*
 * Turns a row EventRow into SQL text according to its operation. INSERT and READ both become
 * insert statements, DELETE and UPDATE use their own builders, and any other operation, including
 * null, gives an empty string. ChangeConsumer calls getSql with the lowercased database and table
 * names.
 */
package cn.solnolin.dblistener.core;

import cn.solnolin.dblistener.core.model.OperateType;
import cn.solnolin.dblistener.core.model.transform.EventRow;

/**
 * @Description sql 解析
 */
public interface SqlParser  {
    default String getSql(String dataBase,String table, EventRow eventRow) {
        String sql = "";
        if (OperateType.INSERT == eventRow.getOperate()) {
            sql = toInsertSql(dataBase,table, eventRow);
        } else if (OperateType.DELETE == eventRow.getOperate()) {
            sql = toDeleteSql(dataBase,table, eventRow);
        } else if (OperateType.UPDATE == eventRow.getOperate()) {
            sql = toUpdateSql(dataBase,table, eventRow);
        } else if (OperateType.READ == eventRow.getOperate()) {
            sql = toInsertSql(dataBase,table, eventRow);
        }
        return sql;
    }

    String toInsertSql(String dataBase,String table, EventRow eventRow);

    String toDeleteSql(String dataBase,String table, EventRow eventRow);

    String toUpdateSql(String dataBase,String table, EventRow eventRow);
}
