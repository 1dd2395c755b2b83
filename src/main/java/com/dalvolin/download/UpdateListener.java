package com.dalvolin.download;

/**
 * 更新界面的监听器
 * 
 */
public interface UpdateListener {
	/**
	 * 更新成功
	 */
	public void onUpdateSuccess();
}
