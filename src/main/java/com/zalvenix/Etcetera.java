/*
 * Bridges Android plugin code to a Unity host. The constructor uses reflection to look up
 * UnityPlayer's static currentActivity field and its static UnitySendMessage method once, and
 * later calls use them to get the current Activity and to send string messages to a fixed game
 * object. When that lookup fails, getActivity returns the static _activity field, and messages are
 * shown as a Toast and logged instead. Helpers check whether a package is installed, query the
 * installer, read a referrer file from app storage, and run work on the UI thread, reporting
 * exceptions back through UnitySendMessage.
 */
package com.zalvenix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Etcetera {

	/**
	 * Name of the Unity game object that receives every message sent through UnitySendMessage.
	 */
	protected static final String MANAGER_NAME = "EbgEtcetera";
	protected static final String TAG = "EtceteraPlugin";
	/**
	 * Fallback returned by getActivity when the reflected field is missing or reading it throws;
	 * nothing in this class assigns it.
	 */
	public static Activity _activity;

	private static Etcetera _instance;
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;

	/**
	 * Creates the instance on first call, so the constructor's reflection lookups run at that
	 * point.
	 */
	public static Etcetera instance() {
		if (_instance == null)
			_instance = new Etcetera();
		return _instance;
	}

	public Etcetera() 
	{
		try 
		{
			// If this lookup throws, neither the field nor the method is set, so getActivity uses
			// _activity and UnitySendMessage falls back to a Toast.
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");

			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", 
                String.class, String.class, String.class);

		} catch (ClassNotFoundException e) 
		{	
			Log.i(TAG,"could not find UnityPlayer class: " + e.getMessage());
		}
		catch (NoSuchFieldException e)
		{
			Log.i(TAG,"could not find currentActivity field: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.i(TAG,"unkown exception occurred locating getActivity(): " + e.getMessage());
		}
	
	}

	protected Activity getActivity()
	{
		if (_unityPlayerActivityField != null) 
		{
			try 
			{
				// The field is static, so Field.get ignores the object argument passed here.
				Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
				// A null Activity is still returned as is; it is not replaced by _activity.
				if (activity == null) 
					Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
				return activity;
			}
			catch (Exception e) 
			{
				Log.i(TAG, "error getting currentActivity: " + e.getMessage());
			}
		}	

		return _activity;	
	}

	protected void UnitySendMessage(String methodName, String message) 
	{
		// An empty string stands in for a missing message, so the message argument is never
		// null.
		if (message == null) message = "";

		if (_unitySendMessageMethod != null) 
		{
			try 
			{
				// The method is static, so the receiver is null; the arguments are the game object
				// name, the method name and the message.
				_unitySendMessageMethod.invoke(null, MANAGER_NAME, methodName, message);
			} 
			catch (IllegalArgumentException e) 
			{
				Log.i(TAG,"could not find UnitySendMessage method: " + e.getMessage());
			} 
			catch (IllegalAccessException e) 
			{	
				Log.i(TAG,"could not find UnitySendMessage method: " + e.getMessage());
			} 
			catch (InvocationTargetException e) 
			{
				Log.i(TAG,"could not find UnitySendMessage method: " + e.getMessage());
			}			
		}
		else // no UnitySendMessage available: show and log the message instead
		{
			Toast.makeText(getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_LONG).show();
			Log.i(TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + methodName + ", " + message);
		}
	}

    public boolean isFacebookInstalled()
    {
        boolean installed = false;
        try {
            // This call throws NameNotFoundException when the package is absent, so reaching the
            // next line means it is installed.
            getActivity().getPackageManager().getApplicationInfo ("com.facebook.katana", 0);
            installed = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
        return installed;
    }

    public String getInstaller(String appPackageName)
    {
        String installerPackageName = null;
        try
        {
            // Any exception leaves the result null, the same value as when no installer is
            // recorded.
            installerPackageName = getActivity().getPackageManager().getInstallerPackageName(appPackageName);
        }
        catch(Exception e)
        {
        }
        return installerPackageName;
    }

    public String getInstallReferrer()
    {
        try
        {
            FileInputStream is = getActivity().openFileInput("iref");
            byte[] buffer = new byte[8 * 1024]; // Cap at 8 KB.
            // A single read of up to 8192 bytes; if available() still reports bytes afterwards,
            // the file counts as too large and nothing is returned.
            int readLen = is.read(buffer, 0, buffer.length);
            if (is.available() > 0) {
                Log.w(TAG, "Too much campaign data, ignoring it.");
                is.close();
                return null;
            }
            is.close();
            if (readLen <= 0) {
                Log.w(TAG, "Campaign file is empty.");
                return null;
            }
            // Bytes are decoded with the platform default charset.
            String referrer = new String(buffer, 0, readLen);
            Log.i(TAG, "Campaign found: " + referrer);
            return referrer;
        }
        catch (FileNotFoundException e)
        {
            // No campaign information.
            Log.i(TAG, "No campaign data found.");
            return null;
        }
        catch (IOException e)
        {
            // Cannot read campaign file.
            Log.w(TAG, "Error reading campaign data.");
            return null;
        }
    }

    protected void runSafelyOnUiThread(final Runnable runnable)
    {
    	// With no callback name, exceptions are only logged.
    	runSafelyOnUiThread(runnable, null);
    }

    protected void runSafelyOnUiThread(final Runnable runnable, final String callbackMessage)
    {
    	getActivity().runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
	    		try {
					runnable.run();
				}
				catch (Exception e)
				{
					// For example, with callbackMessage "onFail", Unity's onFail method receives
					// the exception text, or "" when that text is null.
					if (callbackMessage != null)
						UnitySendMessage(callbackMessage, e.getMessage());

					Log.e(TAG, "Exception running command on UI thread: "+e.getMessage());
				}
			}
		});
    }
};
