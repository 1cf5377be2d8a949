/*
 * Collects connection and tuning settings through its Builder and turns them into embedded
 * Debezium engines that feed a ChangeConsumer. create builds one engine from createConfig for a
 * given list of databases. It attaches a consumer that shares this object's listeners, exclusion
 * list and executor, and registers a shutdown hook that closes the engine. run blocks the caller,
 * either running one engine for all databases or, in multiply mode, one engine per database; start
 * does the same on a new pool and returns at once unless told to block. createConfig derives the
 * engine name and storage file names from the type, databases and tables, so the same settings
 * find the same offsets after a restart.
 */
package cn.solnolin.dblistener.core;

import cn.solnolin.dblistener.core.model.DbType;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.format.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ListenEngine implements Runnable {

    private static Logger log = Logger.getLogger(ListenEngine.class.toString());

    /**
     * The executor that runs ChangeConsumer dispatch. Every engine created by this object shares
     * it, so in multiply mode all databases compete for its threads.
     */
    private Executor executor;

    /**
     * Sent as max.queue.size, the number of records Debezium buffers ahead of the consumer. The
     * connector expects it to be larger than max.batch.size, as the defaults 8192 and 2048 are.
     */
    private Integer parseQueueSize;

    /**
     * Sent as max.batch.size, the most records one handleBatch call receives.
     */
    private Integer maxBatchSize;
    //解析器线程数
    private Integer parseThreadSize;

    //处理器线程数
    private Integer processThreadSize;

    private DbType type;

    private String driver;

    private String host;

    private Integer port;

    private String username;

    private String password;

    /**
     * Database names. They are joined for a single engine, or split one per engine in multiply
     * mode; start also sizes its pool by this list.
     */
    private List<String> databases;

    /**
     * When null, table.include.list is not set and every table of the chosen databases is
     * captured. The list's hash is part of the engine name.
     */
    private List<String> tables;

    private List<String> tablesExclude;

    /**
     * true sets snapshot.mode to initial, so existing rows are first delivered as READ events;
     * false sets no_data.
     */
    private Boolean initialize;

    /**
     * When true, each database gets its own engine, consumer and thread.
     */
    private Boolean multiply;

    private List<EventListener> listeners = new ArrayList<>();


    /**
     * Connector class for each DbType. A type missing here leaves a null value, which
     * Properties.setProperty rejects with a NullPointerException.
     */
    final Map<DbType, String> connectorMap = new HashMap<DbType, String>() {
        {
            put(DbType.Mysql, "io.debezium.connector.mysql.MySqlConnector");
            put(DbType.Postgres, "io.debezium.connector.postgresql.PostgresConnector");
        }
    };

    /**
     * listeners are copied into a new list, while databases, tables and tablesExclude keep the
     * builder's list references. Without a supplied executor, a fixed pool of processThreadSize
     * threads is created, which needs a positive value.
     */
    public ListenEngine(Builder builder) {
        this.parseQueueSize = builder.parseQueueSize;
        this.maxBatchSize = builder.maxBatchSize;
        this.parseThreadSize = builder.parseThreadSize;
        this.processThreadSize = builder.processThreadSize;
        this.type = builder.type;
        this.host = builder.host;
        this.port = builder.port;
        this.username = builder.username;
        this.password = builder.password;
        this.databases = builder.databases;
        this.tables = builder.tables;
        this.tablesExclude = builder.tablesExclude;
        this.listeners.addAll(builder.listeners);
        if (builder.executor == null) {
            //初始化处理器
            this.executor = Executors.newFixedThreadPool(processThreadSize);
        } else {
            this.executor = builder.executor;
        }
        this.initialize = builder.initialize;
        this.driver = builder.driver;
        this.multiply = builder.multiply;
    }

    public static Builder builder() {
        return new Builder();
    }


    /**
     * Defaults are a queue of 8192, batches of 2048, two parse and two process threads, an initial
     * snapshot and a single engine. type, host, port, username, password and databases have no
     * default. host, username and password go into Properties, which rejects null.
     */
    public static class Builder {
        private Integer parseQueueSize = 8192;
        private Integer maxBatchSize = 2048;
        private Integer parseThreadSize = 2;
        private Integer processThreadSize = 2;
        private DbType type;
        private String driver;
        private String host;
        private Integer port;
        private String username;
        private String password;
        private List<String> databases;
        private List<String> tables;
        private List<String> tablesExclude;
        private List<EventListener> listeners = new ArrayList<>();
        private Executor executor;
        private Boolean initialize = true;
        private Boolean multiply = false;



        public Builder multiply(Boolean multiply) {
            this.multiply = multiply;
            return this;
        }


        public Builder driver(String driver) {
            this.driver = driver;
            return this;
        }


        public Builder initialize(Boolean initialize) {
            this.initialize = initialize;
            return this;
        }

        public Builder executor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder tablesExclude(List<String> tablesExclude) {
            this.tablesExclude = tablesExclude;
            return this;
        }


        /**
         * Appends to the list. listener and listeners can be mixed, and all added listeners are
         * kept in call order.
         */
        public Builder listener(EventListener listener) {
            this.listeners.add(listener);
            return this;
        }

        public Builder listeners(List<? extends EventListener> listeners) {
            this.listeners.addAll(listeners);
            return this;
        }


        public Builder parseQueueSize(Integer parseQueueSize) {
            this.parseQueueSize = parseQueueSize;
            return this;
        }

        public Builder maxBatchSize(Integer maxBatchSize) {
            this.maxBatchSize = maxBatchSize;
            return this;
        }

        public Builder parseThreadSize(Integer parseThreadSize) {
            this.parseThreadSize = parseThreadSize;
            return this;
        }

        public Builder processThreadSize(Integer processThreadSize) {
            this.processThreadSize = processThreadSize;
            return this;
        }

        public Builder type(DbType type) {
            this.type = type;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder databases(List<String> databases) {
            this.databases = databases;
            return this;
        }

        public Builder tables(List<String> tables) {
            this.tables = tables;
            return this;
        }

        public ListenEngine build() {
            return new ListenEngine(this);
        }

    }

    /**
     * Each call builds a new consumer and engine; nothing runs until the engine is run or given to
     * an executor. The completion callback only logs the engine's final message.
     */
    public DebeziumEngine<ChangeEvent<String, String>> create(List<String> databases){
        DebeziumEngine<ChangeEvent<String, String>> engine = DebeziumEngine.create(Json.class)
                .using(createConfig(databases))
                .notifying(new ChangeConsumer(type, listeners, tablesExclude, executor))
                .using((success, msg, error) -> {
                    log.severe("【DBListener】=>监听错误：" + msg);
                }).build();

        // Each engine adds its own shutdown hook, so JVM exit closes every engine created here,
        // including ones never started.
        closeOnExit(engine);
        return engine;
    }

    private void closeOnExit(DebeziumEngine<ChangeEvent<String, String>> engine){
        //结束退出
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                engine.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
    }


    //启动
    @Override
    public void run() {
        if (multiply) {
            //每个库的引擎在各自线程中运行，阻塞到全部结束
            start(true);
        }else {
            // Without multiply, the single engine runs on the calling thread, so run returns only
            // when that engine stops.
            DebeziumEngine<ChangeEvent<String, String>> changeEngine = create(databases);
            changeEngine.run();
        }

    }

    //启动 按需订阅库数量开启同等数量的监听器,不阻塞
    public void start() {
        start(false);
    }

    //当多数据监听时则开启同等数量的线程实现数据库隔离
    public void start(boolean blocked) {
        // The pool has one thread per database, so databases must hold at least one entry. In
        // single-engine mode only one of those threads is used.
        ExecutorService executor = Executors.newFixedThreadPool(databases.size());
        if (multiply) {
            for (String database : databases) {
                DebeziumEngine<ChangeEvent<String, String>> changeEngine = create(Arrays.asList(database));
                executor.execute(changeEngine);
            }
        }else {
            DebeziumEngine<ChangeEvent<String, String>> changeEngine = create(databases);
            executor.execute(changeEngine);
        }
        //引擎全部结束后线程池随之结束
        executor.shutdown();

        //是否阻塞
        if(blocked){
            try {
                // Integer.MAX_VALUE days is an effectively unbounded wait. On interrupt the stack
                // trace is printed and start returns while the engines keep running.
                executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the Debezium properties for one engine. databases is that engine's own list, which in
     * multiply mode is a single name rather than the whole field.
     */
    public Properties createConfig(List<String> databases) {
        Properties props = new Properties();

        //是否需要初始化全量数据+处理
        props.setProperty("snapshot.mode", initialize ? "initial" : "no_data");

        //解析线程数
        props.setProperty("record.processing.threads", this.parseThreadSize + "");
        // Snapshot threads use the same count as record processing.
        props.setProperty("snapshot.max.threads", this.parseThreadSize + "");

        // ORDERED has the engine hand records to the consumer in source order, even with several
        // processing threads.
        props.setProperty("record.processing.order", "ORDERED");

        //解析缓存队列大小
        props.setProperty("max.queue.size", this.parseQueueSize + "");
        //在调用消费者之前最大缓存批次大小
        props.setProperty("max.batch.size", this.maxBatchSize + "");

        // Rows fetched per round trip while reading snapshot tables.
        props.setProperty("snapshot.fetch.size", "512");
        props.setProperty("min.row.count.to.stream.results", "0");

        // The snapshot takes no table locks.
        props.setProperty("snapshot.locking.mode", "none");
        //名称固定，重启后按名称找到已保存的偏移量；监听的表不同则名称不同，以免沿用不含这些表结构的历史
        String name = "dblistener-" + type + "-" + String.join("-", databases) + "-" + Integer.toHexString(Objects.hashCode(tables));
        // With databases [shop, crm] and tables null, the name ends in "-shop-crm-0", because
        // Objects.hashCode(null) is 0. The list hash depends on order, so [a, b] and [b, a] give
        // different names.
        props.setProperty("name", name);
        // The random suffix runs from 0 to 98. It keeps the metric names of engines in one process
        // apart only by chance.
        props.setProperty("metrics.group-prefix", "dblistener-metric-" + new Random().nextInt(99));


        props.setProperty("connector.class", connectorMap.get(this.type));
        // Offsets are kept in a file through the Kafka Connect file-backed offset store.
        props.setProperty("offset.storage", "org.apache.kafka.connect.storage.FileOffsetBackingStore");

        //需将此配置映射到一个挂载目录
        props.setProperty("offset.storage.file.filename", "/path/to/storage/" + name + "-offsets.dat");
        // A value of 0 makes the engine flush offsets at each commit opportunity instead of on a
        // timer.
        props.setProperty("offset.flush.interval.ms", "0");

        // Properties keeps only the last value set for a key, so 200 replaces the 0 set earlier.
        props.setProperty("min.row.count.to.stream.results", "200");
        // The snapshot reads the smallest tables first.
        props.setProperty("snapshot.tables.order.by.row.count", "ascending");
        // Built-in system tables are not captured.
        props.setProperty("table.ignore.builtin", "true");

        props.setProperty("database.hostname", host);
        props.setProperty("database.port", port + "");
        props.setProperty("database.user", username);
        props.setProperty("database.password", password);

        // Used when no driver class was given to the builder.
        props.setProperty("database.jdbc.driver",driver==null?"com.mysql.cj.jdbc.Driver":driver);

        // The string "30438" followed by a random number from 0 to 98, for example "304385" or
        // "3043898", so the id differs between starts.
        props.setProperty("database.server.id", "30438" + new Random().nextInt(99));
        // A random single digit from 0 to 8 is appended.
        props.setProperty("database.server.name", "hserver" + new Random().nextInt(9));

        // Unlike the schema history file below, which is named per engine, this path is the same
        // for every engine.
        props.setProperty("database.history", "io.debezium.relational.history.FileDatabaseHistory");
        props.setProperty("database.history.file.filename", "/path/to/storage/dbhistory.dat");

        //Postgres 每个引擎只连接一个库
        if (DbType.Postgres == type) {
            // The joined list becomes the dbname: [a] gives "a" and [a, b] gives "a,b". MySQL
            // filters through the include list instead.
            props.setProperty("database.dbname", String.join(",", databases));
        } else {
            props.setProperty("database.include.list", String.join(",", databases));
        }
        //未指定表时监听库中所有表
        if (tables != null) {
            // Joined with commas in the connector's own table-filter format.
            props.setProperty("table.include.list", String.join(",", tables));
        }

        // Needed for ChangeConsumer.ddlParse, which only receives DDL when schema changes are
        // emitted.
        props.setProperty("include.schema.changes", "true");
        props.setProperty("include.schema.comments", "true");
        // Unsigned bigints arrive as long values, and decimals as doubles, which are not exact for
        // every decimal value.
        props.setProperty("bigint.unsigned.handling.mode", "long");

        props.setProperty("decimal.handling.mode", "double");
        // Time columns are encoded at microsecond precision.
        props.setProperty("time.precision.mode", "adaptive_time_microseconds");

        // Binary columns are delivered as bytes.
        props.setProperty("binary.handling.mode", "bytes");

        //每个引擎的前缀不同，否则同一进程内多个引擎的监控指标冲突
        props.setProperty("topic.prefix", "dblistener-connector-" + String.join("-", databases));

        // Each JSON value then carries the schema section that ChangeConsumer reads for field
        // types and for telling DDL events from row events.
        props.setProperty("schemas.enable", "true");

        // Schema history records DDL only for captured tables and databases.
        props.setProperty("schema.history.internal.store.only.captured.tables.ddl", "true");
        props.setProperty("schema.history.internal.store.only.captured.databases.ddl", "true");

        //需将此配置映射到一个挂载目录
        props.setProperty("schema.history.internal", "io.debezium.storage.file.history.FileSchemaHistory");
        // The schema history file is named after the engine, so each engine keeps its own table
        // structures.
        props.setProperty("schema.history.internal.file.filename", "/path/to/storage/" + name + "-schemahistory.dat");
        return props;
    }
}
