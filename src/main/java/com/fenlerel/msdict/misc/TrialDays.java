/*
 * Works out how many trial days apply to this install. The install day comes from the billing
 * manager when an instance exists, otherwise from the package's first install time. A trial
 * setting string is either a plain number or a dash-separated list of threshold_days entries with
 * a def fallback, matched against that day. A matched threshold is logged as a date.
 */
package com.fenlerel.msdict.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fenlerel.msdict.activation.BillingManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrialDays{
	public static int getInstalledDays(Context ctx) {
		int installedDays = 0;
		if( BillingManager.getInstance() != null){
			installedDays = BillingManager.getInstance().getInstallDay();
		}
		else {
			PackageManager pm = ctx.getPackageManager();
			String packageName = ctx.getPackageName();
			int flags = 0;
			PackageInfo packageInfo;
			try {
				packageInfo = pm.getPackageInfo(packageName, flags);
				long firstInstallTime  = packageInfo.firstInstallTime;
				// This gives whole days since the epoch, not days since install; integer division
				// drops the partial day. If the package lookup fails, the result stays 0.
				installedDays = (int)((firstInstallTime)/(1000*60*60*24));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		
		
		return installedDays;
	}
	

	public static int getTrialDays(Context ctx, String trialDays) {	
		Log.i("trial", "trial_days - " + trialDays);
		return resolveTrialDays(getInstalledDays(ctx), trialDays);		
	}
	
	 public static int resolveTrialDays(int installedDays, String appTrialDays) 
	 {	
		 	// Any string containing def is parsed as a list; otherwise it must be a plain integer
		 	// or Integer.valueOf throws NumberFormatException. A null string throws at contains.
		 	if(appTrialDays.contains("def")) {
		 		return findDefaultTrialDays(installedDays, appTrialDays);
		 	}
		 	else {
		 		return Integer.valueOf(appTrialDays);
		 	}		 	 
	 }
	 
	 /*
	  * Parses entries like "10_7-def_14": uses the days of the first entry whose
	  * threshold is reached, otherwise the "def" entry, otherwise 0
	  */
	 private static int findDefaultTrialDays(int first_install_days, String appTrialDays)	 {
		 			 
		 		 boolean isFound = false;		  	 
	 			 String[] arr = appTrialDays.split("-");
	 			 int trialDays = 0;
	 			 
		    	 // Entries are checked in string order and the first reached threshold wins, not
		    	 // the largest: with 12 installed days, "10_7-5_3" gives 7 and "5_3-10_7" gives 3.
		    	 for(String a: arr) {				    		 
		    		 a = a.trim();
		    		 
		    		 String[] arr2 = a.split("_");
		    		 String trialFirsInstallDays = arr2[0].trim();
		    		 
		    		 if("def".equals(trialFirsInstallDays)) {
		    			  continue;
		    		 }
		    		 int trial_first_int_days = Integer.valueOf(trialFirsInstallDays);
		    		 
		    		if(first_install_days>=trial_first_int_days) {
		    			 // A matched entry needs a part after the underscore, or arr2[1] is out of
		    			 // bounds.
		    			 String trial_days = arr2[1].trim();
		    			 trialDays = Integer.valueOf(trial_days);
		    			 isFound = true;
		    			 logTrialDate(trial_first_int_days);
		    			 break;
		    		}
		    	 }
		    	 
		    	 // This pass runs only when no threshold matched. With "10_7-def_14" and 5
		    	 // installed days it returns 14, and without a def entry the result stays 0.
		    	 if(!isFound) {
		 	    	 for(String a: arr) {				    		 
				    		 a = a.trim();
				    		 String[] arr2 = a.split("_");
				    		 String trialFirsInstallDays = arr2[0].trim();
				    		
				    		 if("def".equals(trialFirsInstallDays)) {
				    			 String trial_days = arr2[1].trim();
				    			 trialDays = Integer.valueOf(trial_days);		    		
				    			 		    			
				    			 break;
				    		 }		    		
		    		 }
		    	 }
		    	 
		   return trialDays;
	 }

	 
	 /*
	  * Converts number of days to milliseconds
	  */
	 public static long daysToMillis(int days){
		// The long literals make the product long from the first step; 30 days gives 2,592,000,000
		// ms, above the int maximum.
		return days*1000L*60L*60L*24L;
	 }
	 
	 /**
	  * Logs the date that lies the given number of days after the epoch
	  */
	 private static void logTrialDate(int days) {
		Date date = new Date(daysToMillis(days));
		// Formats in the default time zone, so the logged day can shift by one between zones.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		String dateString = formatter.format(date);
		
		android.util.Log.i("trial", "trial_date - " + dateString);
	 }
	 

}
