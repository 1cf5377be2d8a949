/*
 * Holds one captured row change: the operation, database, table, SQL text, a DDL flag, and the
 * column lists before and after the change. A row is filled either through its setters or through
 * the nested Builder, whose build copies every field it holds onto a fresh EventRow. MysqlParser
 * reads the before and after lists to write statements, and ConsoleListener logs the toString
 * form. clone and toString work on the same seven fields.
 */
package cn.solnolin.dblistener.core.model.transform;

import cn.solnolin.dblistener.core.model.OperateType;

import java.util.List;

/**
 * 行事件
 */
public class EventRow implements Cloneable{

    //操作类型
    private OperateType operate;
    //所属数据库
    private String database;
    //数据表
    private String table;
    //SQL语句
    private String sql;
    //是否DDL
    private Boolean ddl=false;
    //变更前的字段
    private List<EventColumn> befores;
    //变更后的字段
    private List<EventColumn> afters;

    public OperateType getOperate() {
        return operate;
    }

    public void setOperate(OperateType operate) {
        this.operate = operate;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * A row made with new and never touched returns false, but one from Builder.build returns null
     * when ddl(...) was not called, because build copies the builder's unset null over the
     * default.
     */
    public Boolean getDdl() {
        return ddl;
    }

    public void setDdl(Boolean ddl) {
        this.ddl = ddl;
    }

    public List<EventColumn> getBefores() {
        return befores;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show through this
     * row; setAfters behaves the same.
     */
    public void setBefores(List<EventColumn> befores) {
        this.befores = befores;
    }

    public List<EventColumn> getAfters() {
        return afters;
    }

    public void setAfters(List<EventColumn> afters) {
        this.afters = afters;
    }

    @Override
    public EventRow clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: the clone shares the befores and afters lists, and
        // their EventColumn objects, with this row.
        EventRow clone = (EventRow) super.clone();
        return clone;
    }

    @Override
    public String toString() {
        // The column lists print through their own toString; ConsoleListener logs this text for
        // every event.
        return "EventRow{" +
                "operate=" + operate +
                ", database='" + database + '\'' +
                ", table='" + table + '\'' +
                ", sql='" + sql + '\'' +
                ", ddl=" + ddl +
                ", befores=" + befores +
                ", afters=" + afters +
                '}';
    }

    public static Builder builder(){
        return new Builder();
    }

    public static class Builder{
        private OperateType operate;
        private String database;
        private String table;
        private String sql;
        /**
         * Stays null unless ddl(...) is called, unlike EventRow's own default of false.
         */
        private Boolean ddl;
        private List<EventColumn> befores;
        private List<EventColumn> afters;

        public Builder(){

        }
        public Builder operate(OperateType operate) {
            this.operate = operate;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public Builder sql(String sql) {
            this.sql = sql;
            return this;
        }

        public Builder ddl(Boolean ddl) {
            this.ddl = ddl;
            return this;
        }

        public Builder befores(List<EventColumn> befores) {
            this.befores = befores;
            return this;
        }

        public Builder afters(List<EventColumn> afters) {
            this.afters = afters;
            return this;
        }

        /**
         * Each call makes a new row, but rows built from the same builder share the same list
         * references.
         */
        public EventRow build(){
            EventRow eventRow = new EventRow();
            eventRow.setOperate(operate);
            eventRow.setDatabase(database);
            eventRow.setTable(table);
            eventRow.setSql(sql);
            eventRow.setDdl(ddl);
            eventRow.setBefores(befores);
            eventRow.setAfters(afters);
            return eventRow;
        }
    }
}
