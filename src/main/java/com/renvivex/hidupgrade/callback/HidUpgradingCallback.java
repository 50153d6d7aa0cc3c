package com.renvivex.hidupgrade.callback;

/**
 * HidUpgrading过程回调接口，监听HidUpgrading过程.
 */
public interface HidUpgradingCallback {

	/**
	 * 开始执行HidUpgrading命令.
	 */
	public abstract void onStart();

	/**
	 * 开始执行HidUpgrading的下一项.
	 */
	void onNextItem(int itemIndex);

	/**
	 * HidUpgrading结束时的回调.
	 */
	void end(int UpgradingState);

	/**
	 * 执行HidUpgrading状态变化时的回调
	 * 
	 * @param UpgradingState
	 *            需要改变的错误类型.
	 * @param errorsResult
	 *            需要显示的错误相关中文描述.
	 * @param Result
	 *            需要显示的HidUpgrading 过程描述信息.
	 */
	void onStateChanged(CheckingState UpgradingState, String errorsResult, String Result);

	/**
	 * A separate type from HidCheckingCallback.CheckingState with the same constants. A value of
	 * one cannot be passed where the other is expected.
	 */
	enum CheckingState {
		ERROR, CHECKING, END, UNKONW
	}
	
}
