/*
 * Turns captured EventRow changes into MySQL insert, delete and update statements as plain strings
 * built by concatenation. Each column's comment serves as a type tag: "string" and "json" values
 * are escaped through formatValue and quoted, with brace-wrapped text first reparsed by isJson,
 * while other values are written as their toString. Column names found in the keywords list are
 * wrapped in backticks. Statements target the dataBase and tableName passed by the caller, not the
 * row's own database and table fields.
 */
package cn.solnolin.dblistener.core.sqlparse;

import cn.solnolin.dblistener.core.SqlParser;
import cn.solnolin.dblistener.core.model.transform.EventColumn;
import cn.solnolin.dblistener.core.model.transform.EventRow;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Mysql的SQL解析器
 */
public class MysqlParser implements SqlParser {
    private static Logger log = Logger.getLogger(MysqlParser.class.toString());
    /**
     * Names are lowercased with Locale.ROOT before lookup, so Order or ORDER also get backticks,
     * e.g. `Order`.
     */
    private static List<String> keywords = new ArrayList<String>() {{
        add("primary");
        add("table");
        add("database");
        add("signal");
        add("create");
        add("update");
        add("insert");
        add("version");
        add("order");
        add("limit");
        add("limit");
        add("left");
        add("right");
        add("join");
    }};

    @Override
    public String toInsertSql(String dataBase, String tableName, EventRow rowData) {
        List<EventColumn> afterColumns = rowData.getAfters();

        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();

        for (int i = 0; i < afterColumns.size(); i++) {
            EventColumn column = afterColumns.get(i);
            String name = column.getName();
            Object value = column.getValue();
            columns.add(keywords.contains(name.toLowerCase(Locale.ROOT)) ? "`" + name + "`" : name);

            String columnComment = column.getComment();
            // Both null and the empty string become the literal null.
            if (value == null || "".equals(value)) {
                values.add("null");
                continue;
            }

            if (columnComment.equals("string")) {
                String valueStr = formatValue(value.toString());

                // Only text that starts with { and ends with } is tried as JSON; if it parses as
                // an object, its re-serialized form is escaped and written instead of the original
                // text.
                if (valueStr.startsWith("{") && valueStr.endsWith("}")) {
                    JSONJudge json = isJson(value);
                    if (json.getJson()) {
                        values.add("'" + formatValue(json.getContent()) + "'");
                    } else {
                        values.add("'" + valueStr + "'");
                    }
                } else {
                    values.add("'" + valueStr + "'");
                }
            } else if (columnComment.equals("json")) {
                // For json-tagged columns the isJson content is used whether or not parsing
                // succeeded; on failure that content is the raw text.
                JSONJudge json = isJson(value);
                values.add("'" + formatValue(json.getContent()) + "'");
            } else {
                // Any other tag writes the value unquoted, as for numbers or booleans.
                values.add(value + "");
            }
        }

        if (columns.size() != values.size()) {
            throw new RuntimeException("Column count doesn't match value count：" + rowData);
        }
        String insertSql = "insert into " + dataBase + "." + tableName +
                "(" + String.join(",", columns) + ") values (" + String.join(",", values) + ")";
        return insertSql;
    }

    /**
     * Parses the value as a fastjson2 JSONObject; on success json is true and content is the
     * object written back out by JSON.toJSONString, and on any exception json is false and content
     * is String.valueOf(value).
     */
    private static JSONJudge isJson(Object value) {
        JSONJudge judge = new JSONJudge();
        //判断不合法json
        if (value == null) {
            judge.setJson(false);
            judge.setContent(value.toString());
        }
        try {
            JSONObject parse = JSONObject.parseObject(String.valueOf(value));
            if (parse != null) {
                judge.setJson(true);
                judge.setContent(JSON.toJSONString(parse));
            }
        } catch (Exception e) {
            judge.setJson(false);
            judge.setContent(String.valueOf(value));
        }
        return judge;
    }

    /**
     * Backslashes are doubled before single quotes are escaped, so the backslash added in front of
     * a quote is not doubled again. Example: a'b\c becomes a\'b\\c.
     */
    private static String formatValue(String value) {
        return value.replace("\\", "\\\\")
                .replace("\\\"", "\\\\\"")
                .replace("'", "\\'");
    }

    @Override
    public String toDeleteSql(String dataBase, String tableName, EventRow rowData) {
        List<EventColumn> befores = rowData.getBefores();
        Object id = null;
        String deleteSql = "";
        for (EventColumn before : befores) {
            if (before.getName().toLowerCase().equals("id")) {
                id = before.getValue();
                break;
            }
        }
        if (id instanceof String) {
            deleteSql = "delete from " + dataBase + "." + tableName + " where id='" + formatValue(id.toString()) + "'";
        } else {
            deleteSql = "delete from " + dataBase + "." + tableName + " where id=" + id;
        }
        return deleteSql;
    }

    @Override
    public String toUpdateSql(String dataBase, String tableName, EventRow rowData) {
        List<EventColumn> beforeColumns = rowData.getBefores();
        List<EventColumn> afterColumns = rowData.getAfters();
        String whereSql = " where";
        List<String> sets = new ArrayList<>();
        for (int i = 0; i < afterColumns.size(); i++) {
            EventColumn bcolumn = beforeColumns.get(i);
            String bname = bcolumn.getName();
            Object bvalue = bcolumn.getValue();

            EventColumn acolumn = afterColumns.get(i);
            String aname = acolumn.getName();
            if (keywords.contains(aname.toLowerCase(Locale.ROOT))) {
                aname = "`" + aname + "`";
            }
            Object avalue = acolumn.getValue();
            // A column null on both sides adds neither a set entry nor a where condition.
            if (avalue == null && bvalue == null)
                continue;
            // The where condition comes from the before-image id, quoted the same way as in
            // toDeleteSql; an unchanged id adds no set entry.
            if (bname.toLowerCase(Locale.ROOT).equals("id")) {
                if (bvalue instanceof String) {
                    whereSql += " id='" + formatValue(bvalue.toString()) + "'";
                } else {
                    whereSql += " id=" + bvalue;
                }
            }

            //变更前的行可能为空(如Postgres未设置REPLICA IDENTITY FULL)，类型取变更后的列
            String columnComment = acolumn.getComment();
            if (columnComment.equals("string") || columnComment.equals("json")) {
                if (avalue == null) {
                    sets.add(aname + "=null");
                } else {
                    // Only changed values are set, compared with equals. Example: before id=7 and
                    // name=a, after id=7 and name=b, both text-tagged, yield update db.t set
                    // name='b' where id=7.
                    if (!avalue.equals(bvalue)) {
                        String valueStr = formatValue(avalue.toString());

                        if (valueStr.startsWith("{") && valueStr.endsWith("}")) {
                            JSONJudge json = isJson(avalue);
                            if (json.getJson()) {
                                sets.add(aname + "='" + formatValue(json.getContent()) + "'");
                            } else {
                                sets.add(aname + "='" + valueStr + "'");
                            }
                        } else {
                            sets.add(aname + "='" + valueStr + "'");
                        }
                    }
                }
            } else {
                if (avalue == null) {
                    // A null after-value is written as the literal null even when the before-value
                    // was already set.
                    sets.add(aname + "=" + avalue);
                } else {
                    if (!avalue.equals(bvalue)) {
                        sets.add(aname + "=" + avalue);
                    }
                }
            }
        }

        //没有列变化时无需执行的语句
        if (sets.isEmpty()) {
            // The return is the empty string rather than null, and any where condition already
            // built is discarded.
            return "";
        }
        String updateSql = "update " + dataBase + "." + tableName + " set " + String.join(",", sets) + whereSql;
        return updateSql;
    }


}
