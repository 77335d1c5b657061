/*
 * Handles crash reporting in two ways. The activity shows a non-cancelable, indeterminate progress
 * dialog and hands that dialog, with itself, to a SaveCrashTask that it executes. The static
 * saveBug writes a description, the device model and the native build id into a new timestamped
 * .ycr file under a fixed tombs directory, after pruning old reports.
 */
package ru.yandex.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import unnamed.SaveCrashTask;
import unnamed.YcrFilter;

/**
 * Report issues helper
 */
@SuppressWarnings("all")
public final class CrashHandler extends Activity
{
    private static final String LOG_TAG = "CrashHandler";
    
    
    private static final String SUFFIX = ".ycr";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setTitle("Saving crash...");
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.show();
        (new SaveCrashTask(this, dlg)).execute();
    }
    
    public static void saveBug(String description) { 
    	try {
	    	File tombs = new File("/sdcard/yandexnavi/tombs/");
	    	tombs.mkdirs();
	    	// mkdirs may fail, or the path may be taken by a plain file; in either case nothing is
	    	// written.
	    	if (tombs.isDirectory() == false)  {
	    		return;
	    	}
        
	    	YcrFilter ycrFilter = new YcrFilter();
	    	ArrayList<File> files = new ArrayList<File>();
	    	for (File ycrFile : tombs.listFiles(ycrFilter)) {
	    		if (ycrFile.isFile()) {
        			files.add(ycrFile);
        		}
	    	}
	    	// At most one file, the oldest, is removed per call, and only when more than ten are
	    	// present. With eleven files, one is deleted and the new one is added, leaving eleven.
	    	if (files.size() > 10) {
	        	File oldestFile = files.get(0);
	    		for (File curFile : files) {
	    			if (curFile.lastModified() < oldestFile.lastModified()) {
	    				oldestFile = curFile;
	    			}
	    		}
	    		oldestFile.delete();
	    	}
	    	// The name is the current epoch milliseconds plus .ycr, so two saves in the same
	    	// millisecond share a file name.
	    	String fileName = String.valueOf(   System.currentTimeMillis()   ) + SUFFIX;
	    	File newFile = new File(tombs.getAbsolutePath() + "/" + fileName);
	    	PrintStream st = new PrintStream(newFile);
	        String model = "model = " + Build.MODEL;
	        String appVersion = "appVersion = " + CoreApplication.getAppBuildIdFromNative();
	        st.println(description + "\n" + model + "\n" + appVersion);
	        st.close();
    	} catch (Exception e) {
    		return;
		}

    }
}
