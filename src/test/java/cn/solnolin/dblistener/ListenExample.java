/*
 * Command-line example that builds a listener engine from seven positional arguments and prints
 * every event to the console through ConsoleListener.
 */
package cn.solnolin.dblistener;

import cn.solnolin.dblistener.core.ListenEngine;
import cn.solnolin.dblistener.core.model.DbType;
import cn.solnolin.dblistener.listener.ConsoleListener;

import java.util.Arrays;

/**
 * 示例：监听一张表并在控制台打印每个事件
 * 参数：类型(Mysql|Postgres) 主机 端口 用户名 密码 数据库 表(库.表 或 模式.表)
 */
public class ListenExample {

    public static void main(String[] args) {
        // args[0] must match a DbType constant exactly or valueOf throws, and the port is parsed
        // with Integer.valueOf; the one database and one table are wrapped as single-element lists
        // before start(true) runs the engine.
        ListenEngine.builder()
                .type(DbType.valueOf(args[0]))
                .host(args[1])
                .port(Integer.valueOf(args[2]))
                .username(args[3])
                .password(args[4])
                .databases(Arrays.asList(args[5]))
                .tables(Arrays.asList(args[6]))
                .listener(new ConsoleListener())
                .build()
                .start(true);
    }
}
