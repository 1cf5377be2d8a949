/*
 * Mutable per-column record carried by an EventRow: name, type and value, plus the length, scale,
 * nullability and primary-key flag that schema events fill. In row-change events the comment field
 * carries the value's type instead of a comment, and MysqlParserTest shows that this type decides
 * whether getSql quotes a value, for example int values unquoted and string values quoted.
 */
package cn.solnolin.dblistener.core.model.transform;

/**
 * 列事件
 */
public class EventColumn {

    //字段名
    private String name;
    //字段类型
    private String type;
    //字段值
    private Object value;
    //字段注释(DML时为值类型)
    private String comment;
    //长度
    private Integer length;
    //小数位
    private Integer scale;
    //是否可空
    private Boolean nullable;
    //是否主键
    private Boolean primary;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Typed as Object so it can hold a number, a string or null; in MysqlParserTest a null value,
     * like an empty string, is written as SQL null.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * Boxed, so null until set; the MySQL integration test reads it through assertTrue and
     * assertFalse, which unbox it.
     */
    public Boolean getPrimary() {
        return primary;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    /**
     * String concatenation renders any unset field as the text null, so printing a partly filled
     * column never throws.
     */
    @Override
    public String toString() {
        return "EventColumn{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", value=" + value +
                ", comment='" + comment + '\'' +
                ", length=" + length +
                ", scale=" + scale +
                ", nullable=" + nullable +
                ", primary=" + primary +
                '}';
    }
}
