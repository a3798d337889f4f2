package com.selvatix.core.manager.checker;

import com.selvatix.core.manager.domain.GameItem;

/**
 * 下载检查的监听类<br/>
 * <p>
 */
public interface OnCheckListener {

    /**
     *  检查的准备
     */
    public void onPrepare();

    /**
     *  检查成功
     *  
     * @param item 检查的元素
     */
    public void onSuccess(GameItem item);

    /**
     *  检查失败
     *  
     * @param item 检查的元素
     * @param status 检查失败的状态 
     */
    public void onError(GameItem item, CheckErrorStatus status);

}
