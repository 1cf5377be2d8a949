/*
 * Carries the outcome of MysqlParser's JSON check: whether the value parsed as a JSON object, and
 * the text to write out.
 */
package cn.solnolin.dblistener.core.sqlparse;

/**
 * JSON解析结果
 */
class JSONJudge {
    private String content;
    private Boolean json;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Boolean getJson() {
        return json;
    }

    public void setJson(Boolean json) {
        this.json = json;
    }
}
