/*
 * Shows an HID device check and upgrade screen as an overlay window and returns the outcome.
 * onCreate adds the inflated layout to a system-alert window, sets up logcat and CSV disk logging,
 * and reads the MCU and touch flags and firmware paths from the launching intent's extras.
 * onResume creates one HidUpgrade bound to this activity. Public getters and UI methods expose
 * that state to code holding the activity: they show the check text, the touch info and packet
 * progress. sendResult reports the result code back and by broadcast, then finishes. onDestroy
 * stops the HidUpgrade receiver and threads and removes the overlay.
 */
package com.renvivex.hidupgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogcatLogStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.renvivex.hidupgrade.items.HidUpgrade;

public class HidCheckActivity extends Activity implements OnClickListener {

	private TextView mInfoTextView;
	private TextView mTipTextView;
	private TextView mTouchTextView;
	private Button mCheckButton;
	private Button mFinishButton;
	private ProgressBar mProgress;
	private HidUpgrade mHidUpgrade;
	private WindowManager mWindowManager;
	private View mRootView;
	/**
	 * The flags default to false and the paths to empty strings until onCreate reads the launching
	 * extras.
	 */
	private boolean isUpgradeMCU = false;
	private boolean isUpgradeTOUCH = false;
	private String mAppMCUPath = "";
	private String mAppMCUMD5Path = "";
	private String mAppTOUCHPath = "";
	private String mVersion = "1.0.0";
	
	/**
	 * Static, so the value is shared by every instance of the activity; while it is false,
	 * onKeyDown swallows the back key.
	 */
	public static boolean isEnableBackKey = false;

	OnClickListener mFinishListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back is consumed by returning true, so the overlay stays open; any other key, or back
		// once enabled, gets the default handling.
		if(KeyEvent.KEYCODE_BACK == keyCode && !isEnableBackKey){
			Log.d("HidCheckActivity","KEYCODE_BACK push! ignore!!!");
		}
		else{
        return super.onKeyDown(keyCode, event);
		}
        return true; 
    } 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("HidUpgrade","version "+mVersion);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initLogger();
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// The parent is null because the view is attached through WindowManager rather than
		// setContentView.
		mRootView = getLayoutInflater().inflate(R.layout.activity_touchpanelcheck, null);
		mInfoTextView = mRootView.findViewById(R.id.info_show_textview);
		mTipTextView = mRootView.findViewById(R.id.tip_textview);
		mTouchTextView = mRootView.findViewById(R.id.touch_textView);
		mCheckButton = mRootView.findViewById(R.id.recheck_button);
		mCheckButton.setOnClickListener(this);
		mFinishButton = mRootView.findViewById(R.id.finish_button);
		mFinishButton.setOnClickListener(mFinishListener);
		mProgress = mRootView.findViewById(R.id.upgarde);
		// TYPE_SYSTEM_ALERT makes the root view its own system-level window, which onDestroy
		// removes.
		mWindowManager.addView(mRootView, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			isUpgradeMCU = bundle.getBoolean("MCU");
			isUpgradeTOUCH = bundle.getBoolean("TOUCH");
			mAppTOUCHPath = bundle.getString("TOUCH_FILE_PATH");
			mAppMCUPath = bundle.getString("MCU_FILE_PATH");
			mAppMCUMD5Path = bundle.getString("MCU_MD5_FILE_PATH");
			// An MD5 path without "MCU" in it is blanked to empty; with no extras the catch leaves
			// every field at its default, and with only MCU_MD5_FILE_PATH absent the earlier
			// fields are set and this one stays null.
			if(!mAppMCUMD5Path.contains("MCU"))
				mAppMCUMD5Path = "";
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		Logger.d("onCreate");
	}
	
	/**
	 * Logger adapters are static, so each onCreate replaces the logcat and CSV disk pair.
	 */
	private void initLogger() {
		Logger.clearLogAdapters();
		FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
				.showThreadInfo(false) 
				.methodCount(0) 				
				.methodOffset(7) 					
				.logStrategy(new LogcatLogStrategy()) 
				.tag("dzy")  					
				.build();
		Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
		
		FormatStrategy formatStrategy2 = CsvFormatStrategy.newBuilder()
				.tag("upgrade")     
				.build();
		Logger.addLogAdapter(new DiskLogAdapter(formatStrategy2));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d("onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("onResume");
		// Created only on the first resume; later resumes reuse the same instance.
		if(null == mHidUpgrade){
			mHidUpgrade = new HidUpgrade(this);
		}
	}
	
	/**
	 * Returns a new HidUpgrade without replacing mHidUpgrade, so onDestroy cleans up only the
	 * instance created in onResume.
	 */
	public HidUpgrade createHidUpgradeForRetryUpgrade(){
		return new HidUpgrade(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d("onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d("onDestroy");
		if(mHidUpgrade!=null){
			mHidUpgrade.unRegisterReceiver();
			mHidUpgrade.stopTouchThread();
			mHidUpgrade.stopUpgradeThread();
			mHidUpgrade.stopMcuThread();
			mHidUpgrade.stopCheck();
		}
		if(mRootView!=null)
			mWindowManager.removeView(mRootView);
	}

	public void resetUI(){
		mInfoTextView.setText(R.string.checking);
		mTipTextView.setVisibility(View.VISIBLE);
		mCheckButton.setVisibility(View.INVISIBLE);
		mFinishButton.setVisibility(View.INVISIBLE);
	}
	
	public void showResult(String check_result){
		mInfoTextView.setText(check_result);
		mTipTextView.setVisibility(View.GONE);
		mCheckButton.setVisibility(View.INVISIBLE);
		mFinishButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The launching intent gets result code 1 with "result"; the same bundle, with the MCU and
	 * TOUCH flags added, is then broadcast before the activity finishes.
	 */
	public void sendResult(int check_result){
		Logger.d("upgrade succeed!! , send broadcast");
		//back result
        Intent intent = getIntent();
        Bundle data = new Bundle();
        data.putInt("result", check_result);
        intent.putExtras(data);
        setResult(1, intent);
        
        Intent broadcastIntent = new Intent("com.renvivex.hidupgrade.RESULT"); 
		data.putBoolean("MCU", isUpgradeMCU);
		data.putBoolean("TOUCH", isUpgradeTOUCH);
		broadcastIntent.putExtras(data);
        sendBroadcast(broadcastIntent);
        finish();
	}
	
	public void showTouchInfo(String touchinfo){
		mTouchTextView.setText(touchinfo);
	}
	
	public void changeBarView(int TotalSendPkts){
		mProgress.setProgress(TotalSendPkts);
	}
	
	/**
	 * Paired with changeBarView: after setBarMax(200), changeBarView(50) fills a quarter of the
	 * bar.
	 */
	public void setBarMax(int TotalPktNum){
		mProgress.setMax(TotalPktNum);
	}
	
	@Override
	public void onClick(View v) {
		mInfoTextView.setText(R.string.checking);
		mTipTextView.setVisibility(View.VISIBLE);
		mCheckButton.setVisibility(View.INVISIBLE);
        // Uses the HidUpgrade created in onResume; the finish button keeps its current visibility
        // here, unlike in resetUI.
        mHidUpgrade.startFindDevice();
	}

	public boolean isUpgradeMCU (){
		return isUpgradeMCU;
	}
	
	public boolean isUpgradeTOUCH(){
		return isUpgradeTOUCH;
	}
	
	public String getMCUFilePath(){
		return mAppMCUPath;
	}
	
	public String getMCUMD5FilePath(){
		return mAppMCUMD5Path;
	}
	
	public String getTOUCHFilePath(){
		return mAppTOUCHPath;
	}
}
