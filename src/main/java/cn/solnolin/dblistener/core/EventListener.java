package cn.solnolin.dblistener.core;

import cn.solnolin.dblistener.core.model.transform.EventRow;

public interface EventListener {

    /**
     * 新增数据事件
     * @param columns
     */
    void onInsert(EventRow columns);

    /**
     * 更新数据事件
     * @param columns
     */
    void onUpdate(EventRow columns);

    /**
     * 删除数据事件
     */
    void onDelete(EventRow columns);

    /**
     * 查询数据事件
     */
    void onRead(EventRow columns);

    /**
     * alter 语句
     * @param columns
     */
    void onAlter(EventRow columns);

    /**
     * truncate 语句
     * @param columns
     */
    void onTruncate(EventRow columns);

    /**
     * drop 语句
     * @param columns
     */
    void onDrop(EventRow columns);


    /**
     * create 语句
     * @param columns
     */
    void onCreate(EventRow columns);



}
