/*
 * Unit tests pinning the SQL that MysqlParser.getSql builds from an EventRow for a given database
 * and table. Each test assembles rows from EventColumn values whose comment holds the value type,
 * as in row events, and compares the whole output string. Together they fix the quoting of
 * strings, keywords and JSON, the rendering of nulls and empty strings, escaping, and which
 * columns an update sets and keys on.
 */
package cn.solnolin.dblistener.core.sqlparse;

import cn.solnolin.dblistener.core.model.OperateType;
import cn.solnolin.dblistener.core.model.transform.EventColumn;
import cn.solnolin.dblistener.core.model.transform.EventRow;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MysqlParser 生成SQL的规则
 */
class MysqlParserTest {

    private final MysqlParser parser = new MysqlParser();

    //DML事件中 comment 为值类型
    private static EventColumn column(String name, Object value, String comment) {
        EventColumn column = new EventColumn();
        column.setName(name);
        column.setValue(value);
        column.setComment(comment);
        return column;
    }

    private static EventRow row(OperateType operate, List<EventColumn> befores, List<EventColumn> afters) {
        // Only operate, befores and afters are set; other EventRow fields are left to the builder.
        return EventRow.builder().operate(operate).befores(befores).afters(afters).build();
    }

    @Test
    void insertQuotesStringsAndKeywordsAndWritesNulls() {
        // A READ row is written as an insert: string values are single-quoted, the keyword column
        // order gets backticks, null and empty string both become null, and both the json value
        // and the JSON-looking string are written without spaces.
        EventRow row = row(OperateType.READ, null, Arrays.asList(column("id", 1, "int"),
                column("order", "x'y", "string"), column("note", null, "string"), column("memo", "", "string"),
                column("info", "{ \"a\" : 1 }", "json"), column("ext", "{\"b\": 2}", "string")));
        assertEquals("insert into db.t(id,`order`,note,memo,info,ext) values (1,'x\\'y',null,null,'{\"a\":1}','{\"b\":2}')",
                parser.getSql("db", "t", row));
    }

    @Test
    void updateSetsOnlyChangedColumnsWhereId() {
        // Only columns whose before and after values differ are set, so id and empty are skipped
        // and gone becomes null; the where clause keys on id and quotes it because it is typed
        // string.
        EventRow row = row(OperateType.UPDATE,
                Arrays.asList(column("id", "k1", "string"), column("order", "a", "string"),
                        column("price", 1.0, "double"), column("gone", "x", "string"), column("empty", null, "string")),
                Arrays.asList(column("id", "k1", "string"), column("order", "b", "string"),
                        column("price", 2.0, "double"), column("gone", null, "string"), column("empty", null, "string")));
        assertEquals("update db.t set `order`='b',price=2.0,gone=null where id='k1'", parser.getSql("db", "t", row));
    }

    @Test
    void deleteQuotesOnlyStringIds() {
        // The key column is named ID here, yet the where clause writes lowercase id, and the int 7
        // stays unquoted.
        assertEquals("delete from db.t where id=7",
                parser.getSql("db", "t", row(OperateType.DELETE, Arrays.asList(column("ID", 7, "int")), null)));
        assertEquals("delete from db.t where id='k1'",
                parser.getSql("db", "t", row(OperateType.DELETE, Arrays.asList(column("id", "k1", "string")), null)));
    }

    @Test
    void escapesQuotesAndBackslashesOnce() {
        // A quote becomes backslash-quote and a backslash is doubled exactly once, so the value
        // a'b\c is written as 'a\'b\\c'.
        assertEquals("delete from db.t where id='a\\'b\\\\c'",
                parser.getSql("db", "t", row(OperateType.DELETE, Arrays.asList(column("id", "a'b\\c", "string")), null)));
        EventRow row = row(OperateType.UPDATE, Arrays.asList(column("id", "a'b", "string"), column("note", "x", "string")),
                Arrays.asList(column("id", "a'b", "string"), column("note", "line\\nnext", "string")));
        // The after value holds a literal backslash before n, which is doubled rather than read as
        // a newline, and the where clause escapes the quote in the key.
        assertEquals("update db.t set note='line\\\\nnext' where id='a\\'b'", parser.getSql("db", "t", row));
    }

    @Test
    void updateQuotesJsonAndNeedsNoBeforeRowOrChange() {
        EventRow json = row(OperateType.UPDATE, Arrays.asList(column("id", 1, "int"), column("info", "{\"a\":1}", "json")),
                Arrays.asList(column("id", 1, "int"), column("info", "{\"a\": 2}", "json")));
        // The changed JSON value is written without spaces and quoted.
        assertEquals("update db.t set info='{\"a\":2}' where id=1", parser.getSql("db", "t", json));
        //变更前的行为空(Postgres未设置REPLICA IDENTITY FULL)
        EventRow noBefore = row(OperateType.UPDATE, Arrays.asList(column("id", null, null), column("name", null, null)),
                Arrays.asList(column("id", 1, "int"), column("name", "x", "string")));
        // When all before values are null, every after column counts as changed, so id itself
        // appears in the set list and only the prefix is checked; an update where nothing differs
        // returns an empty string.
        assertTrue(parser.getSql("db", "t", noBefore).startsWith("update db.t set id=1,name='x' where"));
        //没有列变化
        assertEquals("", parser.getSql("db", "t", row(OperateType.UPDATE, Arrays.asList(column("id", 1, "int")), Arrays.asList(column("id", 1, "int")))));
    }
}
