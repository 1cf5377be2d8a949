/*
 * Integration test of ListenEngine on a local PostgreSQL server that checks resuming after a
 * listener failure. A first engine runs on its own thread with a listener whose onDelete throws;
 * after the insert and update arrive, the failing delete makes run() return. A second engine with
 * the same settings then resumes from the saved offset, receives the delete again and emits no
 * snapshot reads.
 */
package cn.solnolin.dblistener;

import cn.solnolin.dblistener.core.ListenEngine;
import cn.solnolin.dblistener.core.model.DbType;
import cn.solnolin.dblistener.core.model.transform.EventRow;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * 通过 ListenEngine 监听 PostgreSQL(decoderbufs)，由 .ci/servers 启动
 */
class PostgresListenTest {

    /**
     * Connects to the named database on each call because a PostgreSQL connection is bound to one
     * database; slot and database management run against postgres.
     */
    static void exec(String database, String... sqls) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    @Test
    void listensToPostgres() throws Exception {
        //复制槽属于一个库，先删除上次留下的
        exec("postgres", "select pg_drop_replication_slot(slot_name) from pg_replication_slots where slot_name='debezium'",
                "drop database if exists dbl_pg", "create database dbl_pg");
        // Replica identity full makes PostgreSQL log the whole old row on update and delete, so
        // befores are filled for goods; row 1 is inserted before the engine starts.
        exec("dbl_pg", "create table goods(id int primary key, name varchar(32), price double precision, born date)",
                "alter table goods replica identity full",
                "insert into goods values (1,'apple',5.5,'2026-01-02')");

        RecordingListener.forget("dblistener-Postgres-dbl_pg");

        //监听器处理删除时失败：引擎停止，run() 返回，该事件的偏移量不提交
        RecordingListener listener = new RecordingListener() {
            @Override
            public void onDelete(EventRow row) {
                throw new IllegalStateException("处理失败");
            }
        };
        // The engine is a Runnable; running it on its own thread lets the test observe run()
        // returning through join.
        Thread running = new Thread(engine(listener));
        running.start();

        // The row inserted before start is expected as a snapshot read.
        listener.awaitSql("onRead", "insert into dbl_pg.goods(id,name,price,born) values (1,'apple',5.5,'2026-01-02')");
        //先单独处理一批：快照之后尚未提交流式偏移量时，重启会重新快照
        exec("dbl_pg", "insert into goods values (2,'pear',3,'2026-02-03')");
        // Waiting for this insert before the next batch lets a streaming offset follow the
        // snapshot, so the restart below resumes instead of reading rows again.
        listener.awaitSql("onInsert", "insert into dbl_pg.goods(id,name,price,born) values (2,'pear',3.0,'2026-02-03')");
        exec("dbl_pg", "update goods set price=9 where id=1", "delete from goods where id=2");
        listener.awaitSql("onUpdate", "update dbl_pg.goods set price=9.0 where id=1");
        // Waits up to two minutes for run() to return after onDelete throws; the thread must have
        // ended.
        running.join(120_000);
        assertFalse(running.isAlive());

        //重启后从保存的偏移量继续：不再初始化全量数据，失败的删除再次到达
        RecordingListener restarted = new RecordingListener();
        // Same settings and therefore the same engine name as before, which is how it finds the
        // saved offset; the delete arrives again because its offset was not committed.
        engine(restarted).start();
        restarted.awaitSql("onDelete", "delete from dbl_pg.goods where id=2");
        assertFalse(restarted.events.stream().anyMatch(event -> "onRead".equals(event.getKey())));
    }

    static ListenEngine engine(RecordingListener listener) {
        return ListenEngine.builder().type(DbType.Postgres).host("127.0.0.1").port(5432).username("postgres").password("postgres")
                .databases(Arrays.asList("dbl_pg")).tables(Arrays.asList("public.goods")).listener(listener).build();
    }
}
