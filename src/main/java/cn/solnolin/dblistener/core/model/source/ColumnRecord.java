/*
 * Mutable holder for one column as described in a schema-change event: name, type name, length,
 * scale, comment and whether the column may be null. Every property is a boxed type, so each
 * getter returns null until its setter has been called; TableRecord keeps a list of these.
 */
package cn.solnolin.dblistener.core.model.source;

/**
 * 结构变更事件中的字段
 */
public class ColumnRecord {

    //字段名
    private String name;
    //类型名
    private String typeName;
    //长度
    private Integer length;
    //小数位
    private Integer scale;
    //注释
    private String comment;
    //是否可空
    private Boolean optional;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * This is a boxed Boolean and is null when never set, so a caller that unboxes it must check
     * for null first.
     */
    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }
}
