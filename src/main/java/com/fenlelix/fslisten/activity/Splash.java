/*
 * Gates app launch on free storage and on processing of the URLs JSON file before opening Home.
 * With less than the minimum free on the data partition, it shows a non-cancelable dialog whose
 * button finishes the activity, and nothing else is started. Otherwise it registers a local
 * receiver for the force-update action and asks the download manager to process the file. When
 * that call returns false, it also registers a receiver for the download-complete broadcast. The
 * download listener or that receiver calls moveToNextActivity, while a force-update broadcast sets
 * mForceUpdateShown, which stops a null download result from opening Home.
 */
package com.fenlelix.fslisten.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.fenlelix.fslisten.R;
import com.fenlelix.fslisten.analytics.OmnitureWrapper;
import com.fenlelix.fslisten.networking.FenleLixDownloadManager;
import com.fenlelix.fslisten.networking.model.VersionManager;

import java.io.File;

/**
 * This is the entry point for the app. should check version, and handle all neccessary checks and logic BEFORE
 * the user interacts with the app.
 */
public class Splash extends Activity
{
  /**
   * Compared with the free bytes divided by 1,000,000, not by 1,048,576.
   */
  private static final int MINIMUM_FREE_SPACE_IN_MB = 100;
  private LocalBroadcastManager mLocalBroadcastManager;
  private boolean mForceUpdateShown;

  private BroadcastReceiver mJSONDownloadBroadcastReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      moveToNextActivity();
      // Unregisters itself so a repeated broadcast does not open Home again; onDestroy tries once
      // more and ignores the resulting exception.
      unregisterReceiver(this);
    }
  };

  FenleLixDownloadManager.IFenleLixDownloadListener mDownloaderListener = new FenleLixDownloadManager.IFenleLixDownloadListener()
  {
    @Override
    public void downloaded(Object results)
    {
      // A null result means the download gave nothing; Home is opened all the same unless the
      // force-update dialog, whose broadcast arrives first, is showing.
      if (results != null || !mForceUpdateShown)
        moveToNextActivity();
    }
  };

  private BroadcastReceiver mForceUpdateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      mForceUpdateShown = true;
      Bundle extras = intent.getExtras();
      String message; 
      // Uses the broadcast's messageExtra text, falling back to the default string resource when
      // the extras or that key are missing.
      if(extras != null && (message = extras.getString("messageExtra")) != null)
        VersionManager.showForceUpdateMessage(Splash.this, message);
      else
      {
        message = getString(R.string.default_version_update_messafe);
        VersionManager.showForceUpdateMessage(Splash.this, message);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.splash);

    if (validateFreeSpace())
    {
      OmnitureWrapper.setContext(getApplicationContext());
      mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
      mLocalBroadcastManager.registerReceiver(mForceUpdateReceiver, new IntentFilter("version.force.update.action"));

      // On a false return, the activity also waits for the download-complete broadcast before
      // moving on.
      if (!FenleLixDownloadManager.getInstance().startProcessingUrlsJsonFile(mDownloaderListener))
        registerReceiver(mJSONDownloadBroadcastReceiver, new IntentFilter("com.fenlelix.download.url.action"));
    }
  }

  private boolean validateFreeSpace()
  {
    boolean hasEnoughSpace = true;
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    // For example, 25,000 available blocks of 4,096 bytes make 102,400,000 bytes, which gives 102,
    // just above the limit.
    long availableSpaceInMB = (availableBlocks * blockSize) / 1000000;
    if (availableSpaceInMB < MINIMUM_FREE_SPACE_IN_MB)
    {
      // Not cancelable, so Close is the only way out, and it finishes the activity.
      new AlertDialog.Builder(this).setTitle(R.string.no_free_space_launch_title)
          .setMessage(getString(R.string.no_free_space_launch_message)).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
          {
            @SuppressLint("DefaultLocale")
            public void onClick(DialogInterface dialog, int whichButton)
            {
              dialog.dismiss();
              finish();
            }
          }).setCancelable(false).show();
      hasEnoughSpace = false;
    }
    return hasEnoughSpace;
  }


  @Override
  protected void onResume()
  {
    super.onResume();
    OmnitureWrapper.resume(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    OmnitureWrapper.pause(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (mJSONDownloadBroadcastReceiver != null)
    {
      // The receiver may already be unregistered, or may never have been registered; the exception
      // this raises is ignored.
      try
      {
        unregisterReceiver(mJSONDownloadBroadcastReceiver);
      }
      catch (Exception e)
      {
      }
    }
    
    if (mLocalBroadcastManager != null) {
      try {
        mLocalBroadcastManager.unregisterReceiver(mForceUpdateReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void moveToNextActivity()
  {
    Intent i = new Intent(this, Home.class);
    startActivity(i);
    overridePendingTransition(R.anim.animation_toright_in, R.anim.animation_toright_out);
    // Finishing the splash keeps it off the back stack, so Back from Home does not return here.
    finish();
  }
}
