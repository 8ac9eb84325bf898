/*
 * Static helpers called from the game engine side. They copy text to the clipboard on the UI
 * thread, format and parse ISO 8601 strings around whole-second int Unix times, read the app's
 * version name, and start intents that open the store page, a URL, or a share sheet for a PNG. The
 * methods keep no state; those that need the activity fetch it from Cocos2dxHelper on each call.
 */
package jp.obraro;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.obraro.game.cutinbattle.R;
import jp.obraro.utils.DateTime;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SystemUtils {
	private static final String TAG = "SystemUtils";
	
	public static void copyTextToClipboard(final String text) {
		
		// The clipboard work is posted to the UI thread, so this method returns before the copy
		// happens; errors are only printed.
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Activity activity = Cocos2dxHelper.getActivity();
					ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (cm == null) {
						return;
					}
					// The package name is used as the clip label.
					ClipData clip = ClipData.newPlainText(activity.getPackageName(), text);
					cm.setPrimaryClip(clip);
					Log.i(activity.getPackageName(), "cripped:" + text);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
    /**
     * デフォルトタイムゾーンでの ISO8601 時刻文字を取得する.
     * <br>様式 "yyyy-MM-dd'T'HH:mm:ss+hh:mm".
     * @param unixtime 取得したい時刻
     * @return デフォルトタイムゾーンでの ISO8601 時刻文字
     */
    public static String getIso8601StringTimeZoneDefault(final int unixtime) {
    	final DateTime dt = new DateTime();
    	// Multiplying by 1000L widens to long first, so the millisecond value can't overflow int.
    	dt.setTimeInMillis(unixtime * 1000L);
    	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    	final StringBuilder s = new StringBuilder(dt.toString(format, TimeZone.getDefault()));
        // タイムゾーンを含めた日時文字列を生成(YYYY-MM-DD'T'HH:MM:SS+09:00)
    	s.insert(22, ":");
    	return s.toString();
    }
    
   //UTC の日時文字をミリ秒迄求める
    public static String getIso8601StringTimeZoneUTC(final int unixtime) {
    	final DateTime dt = new DateTime();
    	// Formatted in UTC with a literal Z suffix; since the input is whole seconds, the
    	// milliseconds part is .000.
    	dt.setTimeInMillis(unixtime * 1000L);
    	return dt.toString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH),
    			TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * デフォルトタイムゾーンのオフセットを取得する.
     * <br>単位：秒
     * @return デフォルトタイムゾーンのオフセット
     */
    public static int getTimeZoneDefaultOffset() {
    	// getRawOffset leaves out daylight saving, so this is the standard offset in seconds, e.g.
    	// 32400 for a +09:00 zone.
    	final int zoneoff = TimeZone.getDefault().getRawOffset();
    	return (int)(zoneoff / 1000L);
    }
    
    /**
     * ISO8601 からのunixtimeを取り出す.
     * <br>ISO8601 表記の文字列からunixtimeを取り出す。解析できなければ 0 を返す。
     * @param str ISO8601表記
     * @return 取得されたunixtime
     */
    public static int getUnixTimeFromIso8601String(final String str) {
		// Tries four patterns in order: with milliseconds and a literal Z, without milliseconds,
		// then both with a numeric offset. Each parser defaults to UTC, which the literal-Z forms
		// rely on, while a numeric offset in the text takes precedence. Null or unparseable input
		// falls through to the last catch and returns 0.
		try {                          
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			final Date date = sdf.parse(str);
			// Integer division drops the milliseconds, and the long seconds value is narrowed to
			// int.
			return (int)(date.getTime()/1000L);
		} catch(Exception e) {
			try {                          
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				final Date date = sdf.parse(str);
				return (int)(date.getTime()/1000L);           
		   } catch(Exception e2) {
				try {                          
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					final Date date = sdf.parse(str);
					return (int)(date.getTime()/1000L);           
			   } catch(Exception e3) {
					try {                          
						final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						final Date date = sdf.parse(str);
						return (int)(date.getTime()/1000L);		           
				   } catch(Exception e4) {
					   return 0;
				   }
			   }
		   }
		}       
	}
	
	public static String getVersionName() {
		// Stays empty if the package lookup fails.
		String versionName = "";
		try {
			Activity activity = Cocos2dxHelper.getActivity();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	public static void openMarketAppDetailPage() {
		Activity activity = Cocos2dxHelper.getActivity();
		PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the store page is not opened, and nothing is reported to the
			// caller.
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageInfo.packageName));
		activity.startActivity(intent);
	}
	
	public static void openUrl(final String url) {
		Activity activity = Cocos2dxHelper.getActivity();
		// Sent as a plain view intent, so whichever app handles the URL's scheme opens it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	
	public static void shareImageWithTwitter(final String text, final String imagePath) {
		Activity activity = Cocos2dxHelper.getActivity();
		
        try {
        	// The authority must match a FileProvider declared for the app, and the file must lie
        	// in one of its configured paths. Otherwise getUriForFile throws and the catch below
        	// shows the toast.
        	Uri fileUrl = FileProvider.getUriForFile(activity, "jp.obraro.game.cutinbattle.fileprovider", new File(imagePath));
            PackageManager packManager = activity.getPackageManager();
            // Lists every activity that accepts an image/png send; the loop keeps those whose
            // lower-cased package name contains "twitter".
            List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/png"), 0);
            List<Intent> shareIntentList = new ArrayList<Intent>();

            for (ResolveInfo resInfo : resolvedInfoList) {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png");
                if (resInfo.activityInfo.packageName.toLowerCase().contains("twitter")) {
                	intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUrl);
                    // Setting the package makes each intent target exactly one app.
                    intent.setPackage(resInfo.activityInfo.packageName);
                    shareIntentList.add(intent);
                }
            }


            if (!shareIntentList.isEmpty()) {
                // The first match becomes the chooser's main target and the rest are added as
                // initial intents, so every match is shown; three matches give one main target
                // plus two extras.
                Intent chooserIntent = Intent.createChooser(shareIntentList.remove(0), activity.getString(R.string.twitter_client_chooser_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new Parcelable[shareIntentList.size()]));
                activity.startActivity(chooserIntent);
            } else {
            	Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png");
            	intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_STREAM, fileUrl);
            	activity.startActivity(intent);

            }
        } catch (Exception e) {
    		// Any failure while building or starting the intents ends here with this toast.
    		Toast.makeText(activity, R.string.msg_not_found_twitter_clients, Toast.LENGTH_LONG).show();
        }
	}


}
