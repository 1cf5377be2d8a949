/*
 * Test listener that stores each callback as a pair of callback name and row in a thread-safe
 * list, so engine threads can append while the test thread polls. Tests call await or awaitSql to
 * block until a matching event appears, and call forget before building an engine to remove that
 * engine's saved state so that it starts afresh.
 */
package cn.solnolin.dblistener;

import cn.solnolin.dblistener.core.EventListener;
import cn.solnolin.dblistener.core.model.transform.EventRow;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * 测试用监听器：按回调名记录收到的事件
 */
class RecordingListener implements EventListener {

    /**
     * CopyOnWriteArrayList lets await iterate a snapshot while callbacks add from other threads
     * without ConcurrentModificationException; entries are never removed, so an event already
     * matched is found again by later waits.
     */
    final List<Map.Entry<String, EventRow>> events = new CopyOnWriteArrayList<>();

    //等待某回调收到满足条件的事件(事件在其他线程到达)
    EventRow await(String callback, Predicate<EventRow> match) throws InterruptedException {
        // Polls every 200 ms for up to 120000 ms and scans all events from the start on each pass;
        // the first match in arrival order is returned, and a timeout throws AssertionError
        // listing everything received.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<String, EventRow> event : events) {
                if (event.getKey().equals(callback) && match.test(event.getValue())) {
                    return event.getValue();
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError(callback + " 未收到期望的事件，已收到：" + events);
    }

    //删除名称以该前缀开头的引擎保存的偏移量和结构历史，使其重新初始化
    static void forget(String engineName) throws IOException {
        // Does nothing when the directory is missing; otherwise it deletes every file matching the
        // glob of the engine name plus a dash and any suffix.
        Path storage = Paths.get("/path/to/storage");
        if (Files.isDirectory(storage)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(storage, engineName + "-*")) {
                for (Path file : files) {
                    Files.delete(file);
                }
            }
        }
    }

    //等待某回调收到该SQL
    EventRow awaitSql(String callback, String sql) throws InterruptedException {
        // Matches only by exact equality with the rebuilt SQL, so spacing and number formatting
        // must agree.
        return await(callback, row -> sql.equals(row.getSql()));
    }

    /**
     * Entries keep arrival order, and the same callback may be recorded any number of times.
     */
    private void record(String callback, EventRow row) {
        events.add(new AbstractMap.SimpleEntry<>(callback, row));
    }

    @Override
    public void onInsert(EventRow row) {
        record("onInsert", row);
    }

    @Override
    public void onUpdate(EventRow row) {
        record("onUpdate", row);
    }

    @Override
    public void onDelete(EventRow row) {
        record("onDelete", row);
    }

    @Override
    public void onRead(EventRow row) {
        record("onRead", row);
    }

    @Override
    public void onAlter(EventRow row) {
        record("onAlter", row);
    }

    @Override
    public void onTruncate(EventRow row) {
        record("onTruncate", row);
    }

    @Override
    public void onDrop(EventRow row) {
        record("onDrop", row);
    }

    @Override
    public void onCreate(EventRow row) {
        record("onCreate", row);
    }
}
