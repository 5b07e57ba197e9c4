/*
 * Serves as the app-wide Application: it publishes itself through a static accessor, starts the
 * notification service and DHotelService when created, keeps one Vibrator for short buzzes, and
 * holds public fields for article, product and promotion data plus a favorites-jump type shared
 * between screens.
 */
package com.weldelio.web;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.weldelio.web.model.Article;
import com.weldelio.web.model.Commodity;
import com.weldelio.web.model.ProductInfo;
import com.weldelio.web.model.SalesPromotionList;
import com.weldelio.web.util.ThreadSafePackageManager;
import com.weldelio.web.util.Utils;

import org.android.dyd.msg.NotificationService;

public class DHotelApplication extends Application {
	
	private static final String TAG = "DHotelApplication";
	
	/**
	 * Set in the constructor, so getContext returns it even before onCreate runs.
	 */
	private static DHotelApplication instance;
	
	
	public final static String PREFS_NAME = "DHotelService";
	
	private static ThreadSafePackageManager packageManager;
	
	public static Boolean ISRUNNING=false;
	
	
	   public Article article;
	   public ProductInfo product;
	   public Commodity commodity;
	   public SalesPromotionList mSalesPromotionList;
	   private boolean ranOnce = false;
	   public int favoritestype=0;//收藏跳转区分
	   
	/** device-global vibrate control */
	private static Vibrator vibrator;
	
	public static Context getContext() {
		return instance;
	}
	
	/**
	 * Builds the wrapper from the application's package manager on first call and reuses it
	 * afterwards; needs instance already constructed.
	 */
	public static ThreadSafePackageManager getSafePackageManager() {
	    if (packageManager == null) {
	      packageManager = new ThreadSafePackageManager(getContext().getPackageManager());
	    }
	    return packageManager;
	}
	
	public DHotelApplication() {
		instance = this;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        
        if (!ranOnce) {
        	launchService();
        	ranOnce = true;
        }
    }
	
	private void launchService() {
		Utils.Log(TAG, "launchService");
		Intent intent = NotificationService.getIntent();
		startService(intent);
		startService(new Intent(this, DHotelService.class));
	}
	
	/**
	 * Vibrates for 100 ms; requires onCreate to have set vibrator first.
	 */
	public static void doVibrator() {
		vibrator.vibrate(100);
	}

}
