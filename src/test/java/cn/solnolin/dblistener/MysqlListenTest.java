/*
 * Integration test that drives ListenEngine against a MariaDB server on local port 3306, using
 * JDBC to create fixture databases and then to make changes while RecordingListener collects what
 * the engine delivers on other threads. It clears each engine's saved state, then starts a
 * non-blocking multi-database engine with a table blacklist and a second engine that skips initial
 * data. It then waits for snapshot reads, row changes and schema changes in turn. Assertions
 * compare the rebuilt SQL with exact strings, so column order and value formatting matter.
 */
package cn.solnolin.dblistener;

import cn.solnolin.dblistener.core.ListenEngine;
import cn.solnolin.dblistener.core.model.DbType;
import cn.solnolin.dblistener.core.model.transform.EventColumn;
import cn.solnolin.dblistener.core.model.transform.EventRow;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 通过 ListenEngine 监听 MariaDB(代替 MySQL)，由 .ci/servers 启动
 */
class MysqlListenTest {

    /**
     * Opens a fresh connection on each call with no default database, so every statement must
     * qualify its tables or pick a database with use; statements run in order, and the first
     * failure throws and skips the rest.
     */
    static void exec(String... sqls) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "root");
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Shared builder settings; callers add flags such as tablesExclude, multiply or initialize
     * before build.
     */
    static ListenEngine.Builder engine(List<String> databases, List<String> tables, RecordingListener listener) {
        return ListenEngine.builder().type(DbType.Mysql).host("127.0.0.1").port(3306)
                .username("root").password("root").databases(databases).tables(tables).listener(listener);
    }

    @Test
    void listensToMysql() throws Exception {
        // Drops and recreates the four databases so each run starts from the same state;
        // dbl_a.goods and dbl_c.goods get one row each before any engine starts, which makes those
        // rows snapshot data rather than streamed inserts.
        exec("drop database if exists dbl_a", "drop database if exists dbl_b", "drop database if exists dbl_c", "drop database if exists dbl_d",
                "create database dbl_a", "create database dbl_b", "create database dbl_c", "create database dbl_d",
                "create table dbl_a.goods(id int primary key, name varchar(32), price double, born date, made datetime, info json)",
                "create table dbl_a.skip(id int primary key)",
                "create table dbl_b.goods(id varchar(8) primary key)",
                "create table dbl_c.goods(id int primary key)",
                "create table dbl_d.goods(id int primary key)",
                "insert into dbl_a.goods values (1,'apple',5.5,'2026-01-02','2026-01-02 03:04:05','{\"a\":1}')",
                "insert into dbl_c.goods values (1)");

        // Deletes stored offsets and schema history under the names the engines use, built from
        // type and database, so both engines start over instead of resuming from an earlier run.
        for (String database : Arrays.asList("dbl_a", "dbl_b", "dbl_c", "dbl_d")) {
            RecordingListener.forget("dblistener-Mysql-" + database);
        }
        //多库：每个库一个引擎，不阻塞
        RecordingListener listener = new RecordingListener();
        // Watches four tables in dbl_a and dbl_b but excludes dbl_a.skip; dbl_a.t2 does not exist
        // yet and is listed so that its later create, alter, truncate and drop arrive, and start()
        // returns, letting the test continue at once.
        engine(Arrays.asList("dbl_a", "dbl_b"), Arrays.asList("dbl_a.goods", "dbl_a.skip", "dbl_a.t2", "dbl_b.goods"), listener)
                .tablesExclude(Arrays.asList("dbl_a.skip")).multiply(true).build().start();

        //不初始化全量数据，不指定表，多库在调用线程中运行
        RecordingListener quiet = new RecordingListener();
        // Null tables lets this engine cover every table in dbl_c and dbl_d; the engine is a
        // Runnable, run here on a daemon thread so it cannot keep the JVM alive after the test.
        ListenEngine quietEngine = engine(Arrays.asList("dbl_c", "dbl_d"), null, quiet).initialize(false).multiply(true).build();
        Thread blocked = new Thread(quietEngine);
        blocked.setDaemon(true);
        blocked.start();

        // The row that existed before start comes back as an onRead event, rebuilt as an insert
        // with an explicit column list.
        listener.awaitSql("onRead", "insert into dbl_a.goods(id,name,price,born,made,info) "
                + "values (1,'apple',5.5,'2026-01-02','2026-01-02 03:04:05','{\"a\":1}')");
        // dbl_b.goods had no rows before start, so its snapshot is recognised by the create
        // statement emitted for the table.
        EventRow snapshotCreate = listener.await("onCreate", row -> "dbl_b".equals(row.getDatabase()));
        assertTrue(snapshotCreate.getSql().startsWith("create table if not exists dbl_b.goods ("), snapshotCreate.getSql());

        // All changes run as one batch; use dbl_a is needed because the create of t2 names the
        // table without a database, yet the event later reports it as dbl_a.t2.
        exec("insert into dbl_a.skip values (1)",
                "insert into dbl_a.goods values (2,'pear',3,'2026-02-03','2026-02-03 04:05:06','{\"b\":[1,2]}')",
                "update dbl_a.goods set price=9 where id=1",
                "delete from dbl_a.goods where id=2",
                "insert into dbl_b.goods values ('x1')",
                "use dbl_a", "create table if not exists t2(id int primary key, t2_code varchar(16) not null, amount decimal(10,2))",
                "alter table dbl_a.t2 add column note varchar(8)",
                "truncate table dbl_a.t2",
                "drop table dbl_a.t2");

        //增删改
        listener.awaitSql("onInsert", "insert into dbl_a.goods(id,name,price,born,made,info) "
                + "values (2,'pear',3.0,'2026-02-03','2026-02-03 04:05:06','{\"b\":[1,2]}')");
        // Befores and afters are indexed by table column order, so index 2 is price and index 1 is
        // name; price is a double, which is why the SQL reads price=9.0 although the statement set
        // 9.
        EventRow update = listener.awaitSql("onUpdate", "update dbl_a.goods set price=9.0 where id=1");
        assertEquals("5.5", update.getBefores().get(2).getValue().toString());
        assertEquals("9.0", update.getAfters().get(2).getValue().toString());
        // A delete carries the removed row in befores, so the name of row 2 can still be checked.
        EventRow delete = listener.awaitSql("onDelete", "delete from dbl_a.goods where id=2");
        assertEquals("pear", delete.getBefores().get(1).getValue());
        listener.awaitSql("onInsert", "insert into dbl_b.goods(id) values ('x1')");

        //结构变更
        EventRow create = listener.await("onCreate", row -> "t2".equals(row.getTable()));
        // The rebuilt create keeps the original column text but adds the dbl_a qualifier the
        // statement lacked.
        assertTrue(create.getDdl());
        assertEquals("create table if not exists dbl_a.t2(id int primary key, t2_code varchar(16) not null, amount decimal(10,2))", create.getSql());
        List<EventColumn> columns = create.getAfters();
        // Column metadata from the create: only id is primary, t2_code keeps length 16 and is not
        // nullable, and amount has type decimal with scale 2 and is nullable because it had no
        // constraint.
        assertEquals(Arrays.asList("id", "t2_code", "amount"), Arrays.asList(columns.get(0).getName(), columns.get(1).getName(), columns.get(2).getName()));
        assertTrue(columns.get(0).getPrimary());
        assertFalse(columns.get(1).getPrimary());
        assertEquals(16, columns.get(1).getLength());
        assertFalse(columns.get(1).getNullable());
        assertEquals("decimal", columns.get(2).getType());
        assertEquals(2, columns.get(2).getScale());
        assertTrue(columns.get(2).getNullable());
        // Alter and truncate must match their SQL exactly, while drop below is checked only by
        // prefix, so any text after the table name is allowed.
        listener.awaitSql("onAlter", "alter table dbl_a.t2 add column note varchar(8)");
        listener.awaitSql("onTruncate", "truncate table dbl_a.t2");
        EventRow drop = listener.await("onDrop", row -> "t2".equals(row.getTable()));
        assertTrue(drop.getSql().startsWith("drop table dbl_a.t2"), drop.getSql());

        //黑名单中的表不到达监听器
        assertFalse(listener.events.stream().anyMatch(event -> "skip".equals(event.getValue().getTable())));

        //未初始化时已有数据不到达 onRead，之后的变更照常到达
        quiet.await("onCreate", row -> "dbl_c".equals(row.getDatabase()));
        quiet.await("onCreate", row -> "dbl_d".equals(row.getDatabase()));
        // Inserting only after both creates have arrived keeps these rows out of any snapshot, so
        // they must come as onInsert.
        exec("insert into dbl_c.goods values (2)", "insert into dbl_d.goods values (3)");
        quiet.awaitSql("onInsert", "insert into dbl_c.goods(id) values (2)");
        quiet.awaitSql("onInsert", "insert into dbl_d.goods(id) values (3)");
        // Row 1 in dbl_c.goods existed before start and never produced onRead because
        // initialize(false) was set.
        assertFalse(quiet.events.stream().anyMatch(event -> "onRead".equals(event.getKey())));
    }
}
