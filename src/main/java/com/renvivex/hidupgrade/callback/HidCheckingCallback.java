/*
 * Declares the listener for a checking run: start, each next item, state changes, and an end
 * carrying a result bitmap and a message.
 */
package com.renvivex.hidupgrade.callback;

/**
 * HidChecking过程回调接口，监听HidChecking过程.
 */
public interface HidCheckingCallback {

	/**
	 * 开始执行HidChecking命令.
	 */
	public abstract void onStart();

	/**
	 * 开始执行HidChecking的下一项.
	 */
	void onNextItem(int itemIndex);

	/**
	 * HidChecking结束时的回调.
	 */
	void end(int resultBitmap,String message);

	/**
	 * 执行HidChecking状态变化时的回调
	 * 
	 * @param checkingState
	 *            需要改变的错误类型.
	 */
	void onStateChanged(CheckingState checkingState);

	enum CheckingState {
		ERROR, CHECKING, END, UNKONW
	}
	
}
