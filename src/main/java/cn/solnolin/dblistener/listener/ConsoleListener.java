/*
 * Handles each of its eight listener callbacks the same way: it logs the row's operation inside 【】
 * brackets followed by the row's toString, at INFO level through java.util.logging.
 */
package cn.solnolin.dblistener.listener;

import cn.solnolin.dblistener.core.EventListener;
import cn.solnolin.dblistener.core.model.transform.EventRow;

import java.util.logging.Logger;

/**
 * 控制台监听器
 */
public class ConsoleListener implements EventListener {
    /**
     * The logger name comes from Class.toString, so it carries a leading "class " before the
     * qualified class name.
     */
    private static Logger log = Logger.getLogger(ConsoleListener.class.toString());

    @Override
    public void onInsert(EventRow eventRow) {
        // Example: an insert row logs as 【INSERT】EventRow{operate=INSERT, database='...', ...}.
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onUpdate(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onDelete(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onRead(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onAlter(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onTruncate(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onDrop(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }

    @Override
    public void onCreate(EventRow eventRow) {
        log.info("【" + eventRow.getOperate() + "】" + eventRow.toString());
    }
}
