/*
 * Base Activity that hosts a KDView supplied by the subclass and forwards lifecycle calls to
 * CoreApplication. It maps the hardware Back, Search and Menu keys to integer-array input events
 * for CoreApplication.sendEvent. onCreate force-stops any job with the subclass's ID before
 * building the view and registering as current. startJob and stopJobIfNeed are paired through
 * isStarted, so the job is stopped at most once.
 */
package ru.yandex.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Window;

import ru.yandex.KD;

import unnamed.ActivityLayoutRunnable;
import unnamed.BetaUpdateChecker;

public abstract class KDActivity extends Activity
{
	/**
	 * Set in onCreate; every later lifecycle method assumes it is non-null.
	 */
	public KDView window;
	
	boolean isPaused;
	boolean isStarted;
	
	/**
	 * Together these make a Menu event fire once per physical press, on key-up after a matching
	 * key-down.
	 */
	private boolean isMenuKeyPressed;
	private boolean isMenuKeyReleased;
	
	public KDActivity()
	{
		isPaused = false;
		isStarted = false;
		
		isMenuKeyPressed = false;
		isMenuKeyReleased = true;
	}
	
	protected abstract int getJobID();
	protected abstract KDView createKDWindow(Application application);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CoreApplication.forceStopJob(getJobID());
		// Must be called before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		isMenuKeyPressed = false;
		isMenuKeyReleased = true;
	
		window = createKDWindow(getApplication());
		CoreApplication.setCurrent(this, window);
		
		setContentView(window);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		CoreApplication.setCurrent(this, window);
		CoreApplication.onActivityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		CoreApplication.onActivityStop(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Delays relayout by 250 ms after a configuration change.
		window.postDelayed(new ActivityLayoutRunnable(this), 250);
	}
	
	private void stopJobIfNeed()
	{
		if (isStarted) {
			isStarted = false;
			CoreApplication.stopJob(getJobID());
		}
	}
	
	void startJob()
	{
		isStarted = true;
		CoreApplication.startJob(getJobID(), this);
	}
	
	@Override
	protected void onDestroy()
	{
		stopJobIfNeed();
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		CoreApplication.setCurrent(this, window);
		
		isPaused = false;
		// The surface view resumes before super.onResume; onPause reverses this order.
		window.getSurfaceView().onResume();
		super.onResume();
		CoreApplication.onActivityResume(this);
		
		{
			String betaName = CoreApplication.getCoreApplicationParams().getAppBetaName();
			String betaBuildBranch = CoreApplication.getAppBuildIdBranch();
			// Throws NumberFormatException if the build version is not numeric.
			int betaBuildVer = Integer.parseInt(CoreApplication.getAppBuildIdVer());
			// Applies only to a non-empty beta name that contains neither "master" nor "release",
			// with a non-empty branch and a positive build version.
			if(betaName != null && betaName.length() > 0 && betaBuildBranch != null && betaBuildBranch.length() > 0 && !betaName.contains("master") && !betaName.contains("release") && betaBuildVer > 0)
			{
				Object[] args = { this, betaName, CoreApplication.getAppBuildIdBranch(), betaBuildVer };
				new BetaUpdateChecker();
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		isPaused = true;
		CoreApplication.onActivityPause(this);
		window.getSurfaceView().onPause();
		super.onPause();
	}
	
	@Override
	public void onLowMemory()
	{
		CoreApplication.sendEvent(new int[] { KD.KD_EVENT_MEMORY_WARNING_YAN });
		super.onLowMemory();
	}
	
	/**
	 * Notifies the pause, stops the job if started, then finishes the activity.
	 */
	public void onStopRequired()
	{
		CoreApplication.onActivityPause(this);
		stopJobIfNeed();
		finish();
	}
	
	/**
	 * Does not call super, so Back does not finish the activity; the event array holds the type,
	 * the key and 1.
	 */
	public void onBackPressed()
	{
		CoreApplication.sendEvent(new int[] { KD.KD_EVENT_INPUT, KD.KD_INPUT_HWKEYS_BACK_YAN, 1 });
	}
	
	public boolean onSearchRequested()
	{
		// Clearing the flag keeps the following Menu key-up from also sending a Menu event;
		// returning false suppresses the system search UI.
		isMenuKeyPressed = false;
		CoreApplication.sendEvent(new int[] { KD.KD_EVENT_INPUT, KD.KD_INPUT_HWKEYS_FIND_YAN, 1 });
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Auto-repeated key-downs while Menu is held do not re-arm the press.
		if (keyCode == KeyEvent.KEYCODE_MENU && isMenuKeyReleased) {
			isMenuKeyReleased = false;
			isMenuKeyPressed = true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before API level 5 the framework does not call onBackPressed, so Back is handled
			// here.
			if (CoreApplication.SDK_INT < 5) {
				onBackPressed();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			isMenuKeyReleased = true;
			if (isMenuKeyPressed) {
				isMenuKeyPressed = false;
				window.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				CoreApplication.sendEvent(new int[] { KD.KD_EVENT_INPUT, KD.KD_INPUT_HWKEYS_MENU_YAN, 1 });
				return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
