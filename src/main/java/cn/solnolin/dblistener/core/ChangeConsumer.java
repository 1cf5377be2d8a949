/*
 * Receives batches of Debezium change events as JSON text, turns each one into an EventRow and
 * hands a copy of it to every registered EventListener. handleBatch runs the batch on the supplied
 * executor and waits for it, then marks each event processed and the batch finished. dealRecord
 * skips blank values, events lacking a database or table, and excluded tables, then sends
 * schema-change events to ddlParse and row events to dataParse. dataParse builds the before and
 * after columns from the event's own schema through getTypes and getEventColumns, and adds SQL
 * from the parser for the database type. ddlParse normalises the DDL text and, for CREATE, reads
 * column metadata from tableChanges.
 */
package cn.solnolin.dblistener.core;

import cn.solnolin.dblistener.core.model.DbType;
import cn.solnolin.dblistener.core.model.OperateType;
import cn.solnolin.dblistener.core.model.source.ColumnRecord;
import cn.solnolin.dblistener.core.model.source.ColumnTypeRecord;
import cn.solnolin.dblistener.core.model.source.TableRecord;
import cn.solnolin.dblistener.core.model.transform.EventColumn;
import cn.solnolin.dblistener.core.model.transform.EventRow;
import cn.solnolin.dblistener.core.sqlparse.MysqlParser;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description 变更消费者 ，用于数据变动之后的回调
 */
public class ChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<String, String>> {

    private static Logger log = Logger.getLogger(ChangeConsumer.class.toString());

    //操作映射
    final static Map<String, OperateType> opMap = new HashMap<String, OperateType>() {
        {
            // Row-event op codes and the lowercased first word of a DDL statement both resolve
            // through this one map. A row op with no entry yields null, while ddlParse falls back
            // to UNKOWN through getOrDefault.
            put("c", OperateType.INSERT);
            put("r", OperateType.READ);
            put("d", OperateType.DELETE);
            put("u", OperateType.UPDATE);
            put("create", OperateType.CREATE);
            put("drop", OperateType.DROP);
            put("truncate", OperateType.TRUNCATE);
            put("alter", OperateType.ALTER);
            put("UNKOWN", OperateType.ALTER);
        }
    };


    //数据库解析器
    final static Map<DbType, SqlParser> sqlParserMap = new HashMap<DbType, SqlParser>() {
        {
            // Both Mysql and Postgres resolve to a MysqlParser. The instances are static, so every
            // consumer and thread shares them.
            put(DbType.Mysql, new MysqlParser());
            put(DbType.Postgres, new MysqlParser());
        }

    };

    /**
     * Selects the SqlParser in dataParse; a type with no entry in sqlParserMap makes that lookup
     * return null.
     */
    private DbType type;


    /**
     * Runs each batch's dispatch away from the engine thread, though handleBatch still blocks
     * until that work is done.
     */
    private Executor executor;

    //需要排除的表(黑名单)
    private Pattern excludedPattern;

    //需要排除的表
    private List<String> tablesExclude = new ArrayList<>();

    /**
     * A copy of the constructor's list, so later changes to the caller's list don't change who
     * gets events.
     */
    private List<EventListener> listeners = new ArrayList<>();

    /**
     * Each exclusion entry becomes a start-anchored alternative, so ["db1.t_", "db2.log"] compiles
     * to (^db1.t_)|(^db2.log). Entries are regex text, so a '.' matches any character. With a null
     * list no pattern is compiled and nothing is excluded. An empty list compiles an empty
     * pattern, but dealRecord skips the check when the list is empty.
     */
    public ChangeConsumer(DbType type, List<EventListener> listeners, List<String> tablesExclude, Executor executor) {
        this.type = type;
        this.executor = executor;
        this.listeners.addAll(listeners);
        List<String> regexs = new ArrayList<>();
        //正则表达式
        if (tablesExclude != null) {
            this.tablesExclude.addAll(tablesExclude);
            for (String s : tablesExclude) {
                regexs.add("(^" + s + ")");
            }
            excludedPattern = Pattern.compile(String.join("|", regexs));
        }

    }

    /**
     * All events of a batch run in order inside one executor task, and join holds the engine
     * thread until that task ends. If a listener throws, join rethrows it wrapped in a
     * CompletionException, so neither marking loop below runs.
     */
    @Override
    public void handleBatch(List<ChangeEvent<String, String>> list, DebeziumEngine.RecordCommitter<ChangeEvent<String, String>> recordCommitter) throws InterruptedException {
        //在处理线程中按顺序处理完本批次，再提交偏移量；处理失败时抛出异常，由引擎停止并回调错误，偏移量不提交
        CompletableFuture.runAsync(() -> {
            for (ChangeEvent<String, String> changeEvent : list) {
                boolean needContinue = dealRecord(changeEvent);
                // dealRecord returns true on every path, so the loop ends early only through an
                // exception.
                if (!needContinue) {
                    break;
                }
            }
        }, executor).join();
        // Skipped events (blank, excluded, without a table) are marked too, so the stored offset
        // moves past them as well.
        for (ChangeEvent<String, String> changeEvent : list) {
            recordCommitter.markProcessed(changeEvent);
        }
        // Tells the engine the whole batch is done, which lets it commit the offsets marked above.
        recordCommitter.markBatchFinished();

    }

    /**
     * 处理一条记录
     */
    public boolean dealRecord(ChangeEvent<String, String> changeEvent) {
        // Expects the JSON converter envelope with schemas enabled: a top-level schema and
        // payload, with payload.source carrying db and table. Null or blank values, such as
        // tombstones, carry no change and are passed over.
        String value = changeEvent.value();
        if (value == null || "".equals(value) || "".equals(value.trim())) {
            return true;
        }
        JSONObject record = JSON.parseObject(value);
        JSONObject payload = record.getJSONObject("payload");
        JSONObject source = payload.getJSONObject("source");

        String database = source.getString("db");
        // Events whose source names no database or table, such as server-level events, are skipped
        // but still count as handled.
        if (database == null) {
            return true;
        }

        String table = source.getString("table");
        if (table == null) {
            return true;
        }
        // Locale.ROOT keeps the result independent of the JVM locale. 'Shop.Orders' is tested as
        // 'shop.orders', so exclusion entries only match when written in lowercase.
        database = database.toLowerCase(Locale.ROOT);
        table = table.toLowerCase(Locale.ROOT);

        //黑名单
        if (tablesExclude != null && tablesExclude.size() > 0 && isExcluded(database + "." + table)) {
            return true;
        }

        JSONObject schema = record.getJSONObject("schema");
        String name = schema.getString("name");

        //根据schema/name来判断是DDL语句还是DML语句
        if (name.endsWith("SchemaChangeValue")) {
            ddlParse(database, table, payload);
        } else {
            // Row events take the schema along because column types come from its field
            // definitions, not from the values.
            dataParse(database, table, payload, schema);
        }
        return true;
    }

    /**
     * The envelope schema's 'before' and 'after' entries each list the row's columns, and those
     * lists set the order and types of the event columns. For an INSERT or READ the before object
     * is null, so bColumns gets names and types but no values. For a DELETE the same holds for
     * aColumns.
     */
    private void dataParse(String database, String table, JSONObject payload, JSONObject schema) {
        JSONArray schemaFields = schema.getJSONArray("fields");

        //前置列
        List<ColumnTypeRecord> beforeTypes = getTypes(schemaFields, "before");
        //后置列
        List<ColumnTypeRecord> afterTypes = getTypes(schemaFields, "after");


        String op = payload.getString("op");
        JSONObject jsonbefore = payload.getJSONObject("before");
        JSONObject jsonafter = payload.getJSONObject("after");

        List<EventColumn> bColumns = getEventColumns(jsonbefore, beforeTypes);
        List<EventColumn> aColumns = getEventColumns(jsonafter, afterTypes);

        // An op code that is not in opMap leaves operate null. getSql then returns an empty
        // string, and no listener method matches below.
        EventRow eventRow = EventRow.builder().ddl(false).database(database).table(table)
                .operate(opMap.get(op)).befores(bColumns).afters(aColumns).build();

        //生成sql
        eventRow.setSql(sqlParserMap.get(type).getSql(database, table, eventRow));

        //业务处理
        for (EventListener listener : listeners) {

            // Each listener gets its own clone, so changes one listener makes to its row are not
            // seen by the next. How deep the copy goes depends on EventRow.clone. If cloning
            // fails, only that listener is skipped.
            EventRow clone = null;
            try {
                clone = eventRow.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                continue;
            }

            // Only the four row operations are dispatched here; DDL operations go through
            // ddlParse.
            if (OperateType.DELETE == clone.getOperate()) {
                listener.onDelete(clone);
            } else if (OperateType.INSERT == clone.getOperate()) {
                listener.onInsert(clone);
            } else if (OperateType.READ == clone.getOperate()) {
                listener.onRead(clone);
            } else if (OperateType.UPDATE == clone.getOperate()) {
                listener.onUpdate(clone);
            }
        }

    }

    /**
     * Builds one EventColumn per schema field, in schema order. When json is null, each column
     * keeps only its name and type, with no value or comment.
     */
    private List<EventColumn> getEventColumns(JSONObject json, List<ColumnTypeRecord> types) {
        List<EventColumn> columns = new ArrayList<>();

        int size = types.size();
        for (int i = 0; i < size; i++) {
            ColumnTypeRecord typeRecord = types.get(i);
            EventColumn column = new EventColumn();
            column.setName(typeRecord.getField());
            column.setType(typeRecord.getType());

            if (json != null) {
                Object value = json.get(typeRecord.getField());
                //时间类型
                if ("io.debezium.time.Date".equals(typeRecord.getName())) {
                    value = toDate(value);
                    column.setType("date");
                } else if ("io.debezium.time.Timestamp".equals(typeRecord.getName())) {
                    value = toDateTime(value);
                    column.setType("datetime");
                } else if ("io.debezium.data.Json".equals(typeRecord.getName())) {
                    column.setType("json");
                }

                // The comment holds a simplified type label. For example, 'int32' gets 'int', a
                // Date column (now type 'date') gets 'string', and an unmatched type such as
                // 'string' is copied unchanged.
                if (column.getType().startsWith("int")) {
                    column.setComment("int");
                } else if (column.getType().startsWith("long")) {
                    column.setComment("long");
                } else if (column.getType().equals("datetime")) {
                    column.setComment("string");
                } else if (column.getType().equals("date")) {
                    column.setComment("string");
                } else if (column.getType().equals("float")) {
                    column.setComment("double");
                } else if (column.getType().equals("json")) {
                    column.setComment("json");
                } else {
                    column.setComment(column.getType());
                }
                column.setValue(value);
            }
            columns.add(column);
        }

        return columns;
    }


    /**
     * find() on start-anchored alternatives matches a prefix. With the single entry 'db1.user',
     * both 'db1.user' and 'db1.user_log' are excluded, because nothing anchors the end.
     */
    private boolean isExcluded(String dbtable) {
        if (excludedPattern == null) {
            return false;
        }
        return excludedPattern.matcher(dbtable).find();
    }

    /**
     * The value is the int day count of io.debezium.time.Date, added to 1970-01-01: 0 gives
     * "1970-01-01" and 1 gives "1970-01-02". The cast only unboxes an Integer.
     */
    private String toDate(Object value) {
        if (value == null) {
            return null;
        }
        int days = (int) value;
        LocalDate localDate = LocalDate.EPOCH;
        localDate = localDate.plusDays(days);
        return localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * Reads epoch milliseconds as a UTC time at second precision, dropping the milliseconds:
     * 86400000 gives "1970-01-02 00:00:00". The (long) cast only unboxes a Long, so an Integer
     * value is answered with null rather than a ClassCastException.
     */
    private String toDateTime(Object value) {
        if (value == null || value instanceof Integer) {
            return null;
        }
        long valueLong = (long) value;
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(valueLong), ZoneId.of("UTC"));
        return localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * ddl语句解析
     *
     * @param database
     * @param table
     * @param payload
     */
    private void ddlParse(String database, String table, JSONObject payload) {
        // Lowercased, trimmed and stripped of backticks, so `Shop`.`Orders` and shop.orders
        // compare equal in the contains check below.
        String ddl = (payload.getString("ddl") + "").toLowerCase(Locale.ROOT).trim();
        ddl = ddl.replace("`", "");
        String allTableName = database + "." + table;
        // Example in database shop: 'alter table orders add orders_no int' becomes 'alter table
        // shop.orders add orders_no int'. '_' is a word character, so orders_no has no word
        // boundary after 'orders'. The quoting keeps regex or replacement characters in the names
        // literal.
        if (!ddl.contains(allTableName)) {
            //只替换第一个完整的表名，不改动包含表名的列名
            ddl = ddl.replaceFirst("\\b" + Pattern.quote(table) + "\\b", Matcher.quoteReplacement(allTableName));
        }

        int spaceIndex = ddl.indexOf(" ");
        // The first word picks the operation: 'create table ...' gives CREATE, and a first word
        // not in opMap, such as 'rename', gives UNKOWN.
        OperateType op = opMap.getOrDefault(ddl.substring(0, spaceIndex), OperateType.UNKOWN);

        // Only statements starting with these four keywords produce an event; any other DDL
        // reaches no listener.
        if (ddl.startsWith("create") || ddl.startsWith("drop") || ddl.startsWith("alter") || ddl.startsWith("truncate")) {

            List<EventColumn> aColumns = new ArrayList<>();

            JSONArray tableChanges = payload.getJSONArray("tableChanges");
            // Column metadata is read only for CREATE, and only from the first tableChanges entry.
            // For other statements, or when tableChanges is missing or empty, afters stays empty.
            if (tableChanges != null && tableChanges.size() > 0) {
                JSONObject jsonObject = tableChanges.getJSONObject(0);
                if (OperateType.CREATE.equals(op)) {
                    // Only the first 'table ' is rewritten, so the SQL given to listeners can run
                    // against a database where the table already exists.
                    if (!ddl.contains("table if not exists ")) {
                        ddl = ddl.replaceFirst("table ", "table if not exists ");
                    }
                    JSONObject tableJson = jsonObject.getJSONObject("table");
                    TableRecord tableRecord = JSON.to(TableRecord.class, tableJson);
                    List<ColumnRecord> columns = tableRecord.getColumns();
                    int size = columns.size();
                    for (int i = 0; i < size; i++) {
                        ColumnRecord columnRecord = columns.get(i);
                        // Type names are lowercased, and 'timestamp' is reported as 'datetime',
                        // the same name getEventColumns uses for Timestamp values.
                        String type = columnRecord.getTypeName().toLowerCase(Locale.ROOT);
                        EventColumn column = new EventColumn();
                        column.setName(columnRecord.getName());
                        if ("timestamp".equals(type)) {
                            type = "datetime";
                        }
                        column.setType(type);
                        column.setLength(columnRecord.getLength());
                        column.setScale(columnRecord.getScale());
                        column.setComment(columnRecord.getComment());
                        // Nullability comes from the column's optional flag. primary is true only
                        // when the exact column name appears in the table's primary-key list.
                        column.setNullable(columnRecord.getOptional());
                        if (tableRecord.getPrimaryKeyColumnNames().contains(column.getName())) {
                            column.setPrimary(true);
                        } else {
                            column.setPrimary(false);
                        }
                        aColumns.add(column);
                    }

                }

            }

            // DDL events carry the normalised statement as their sql and, for CREATE, the column
            // definitions as afters; befores is left unset.
            EventRow eventRow = EventRow.builder().ddl(true)
                    .database(database).table(table).operate(op).sql(ddl).afters(aColumns).build();


            // As with row events, each listener gets its own clone. An UNKOWN operation reaches no
            // listener method.
            for (EventListener listener : listeners) {
                EventRow clone = null;
                try {
                    clone = eventRow.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    continue;
                }
                if (OperateType.CREATE == clone.getOperate()) {
                    listener.onCreate(clone);
                } else if (OperateType.ALTER == clone.getOperate()) {
                    listener.onAlter(clone);
                } else if (OperateType.TRUNCATE == clone.getOperate()) {
                    listener.onTruncate(clone);
                } else if (OperateType.DROP == clone.getOperate()) {
                    listener.onDrop(clone);
                }

            }

        }
    }

    /**
     * Finds the envelope field named scope ('before' or 'after') and maps its nested field list to
     * ColumnTypeRecord. Returns null when the schema has no field of that name.
     */
    private List<ColumnTypeRecord> getTypes(JSONArray schemaFields, String scope) {
        List<ColumnTypeRecord> types = null;
        for (Object schemaField : schemaFields) {
            JSONObject jsonField = (JSONObject) schemaField;
            String field = jsonField.getString("field");
            if (scope.equals(field)) {
                JSONArray fields = jsonField.getJSONArray("fields");
                types = fields.toList(ColumnTypeRecord.class);
                break;
            }
        }
        return types;
    }

}
