/*
 * Shared values for the web API layer: the base URL that WebAPIHelper puts in front of each
 * request path, the integer request codes 51 to 66 that WebAPIHelper compares to pick a reply
 * target, and two mutable statics, a device id and the retry popup.
 */
package com.seldemex.in.webapihelper;

import android.widget.PopupWindow;

public class Constant {
	
	/**
	 * The system property "BasicUrl", when set, points the app at another server, such as the
	 * stand-in on this machine.
	 */
	public static final String BasicUrl= System.getProperty("BasicUrl", "https://api.clipshare.example/music_app/services/");
	
	public static final int LoadFile = 51;
	public static final int Choosecategory = 52;
	public static final int SimilarFile = 53;
	public static final int LoadRecentFile = 54;
	public static final int LoadPopularFile = 55;
	public static final int call_Random = 56;
	public static final int check_version = 57;
	public static final int LoadMostDownload = 58;
	public static final int GetRating= 59;
	public static final int SetRating= 60;
	public static final int SetRatingStar= 61;
	public static final int LoadTodayFile= 62;
	public static final int LoadYesterdayFile= 63;
	public static final int LoadWeekFile= 64;
	public static final int LoadMonthFile= 65;
	public static  String device_id="";
	public static final int uploadvideo=66;
	
	/**
	 * Shared by every WebAPIHelper instance; it stays null until the first retry popup is built,
	 * and a new one is built only when none is showing.
	 */
	public static PopupWindow popupWindow_retry=null;
}
