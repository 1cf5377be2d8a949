package cn.solnolin.dblistener.core;

import cn.solnolin.dblistener.core.model.transform.EventRow;

/**
 * Callbacks are run in batch order on the consumer's executor, and each call gets its own clone of
 * the row. A thrown exception stops the batch before its offsets are committed.
 */
public interface EventListener {

    /**
     * 新增数据事件
     * @param eventRow
     */
    void onInsert(EventRow eventRow);

    /**
     * 更新数据事件
     * @param eventRow
     */
    void onUpdate(EventRow eventRow);

    /**
     * 删除数据事件
     */
    void onDelete(EventRow eventRow);

    /**
     * 查询数据事件
     */
    void onRead(EventRow eventRow);

    /**
     * alter 语句
     * @param eventRow
     */
    void onAlter(EventRow eventRow);

    /**
     * truncate 语句
     * @param eventRow
     */
    void onTruncate(EventRow eventRow);

    /**
     * drop 语句
     * @param eventRow
     */
    void onDrop(EventRow eventRow);


    /**
     * create 语句
     * @param eventRow
     */
    void onCreate(EventRow eventRow);



}
