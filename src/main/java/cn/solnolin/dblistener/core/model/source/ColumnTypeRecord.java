/*
 * Plain holder for one field's type entry in a row event's schema: the field name, its type and a
 * separate logical type name, each null until its setter is called.
 */
package cn.solnolin.dblistener.core.model.source;

/**
 * 行事件schema中的字段类型
 */
public class ColumnTypeRecord {

    //字段名
    private String field;
    //字段类型
    private String type;
    //逻辑类型名
    private String name;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
