/*
 * Static state shared across screens (the API base address, the logged-in user's JSON, the price
 * list and new_version), with helpers for saved string settings and common dialogs.
 */
package ir.valvaro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class app {
    // the API's address; a setting that points at this machine
    public static String api_url="http://localhost:8080/";

    public static JSONObject user_data=new JSONObject();
    public static JSONArray prices=new JSONArray();
    public static int new_version;

    public static String getMeta(Context c,String key){
        // Reads the private "meta" preferences file; a key that was never set gives an empty
        // string.
        return c.getSharedPreferences("meta",Context.MODE_PRIVATE).getString(key,"");
    }

    public static void setMeta(Context c,String key,String value){
        c.getSharedPreferences("meta",Context.MODE_PRIVATE).edit().putString(key,value).apply();
    }

    public static Dialog waiting(Context c){
        Dialog dialog=new Dialog(c);
        dialog.setContentView(new ProgressBar(c));
        // Back presses and outside taps can't close it; the caller must show it and dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static void alert(Context c,String message){
        new AlertDialog.Builder(c).setMessage(message).setPositiveButton("تایید",null).show();
    }

    public static void disconnectMessage(Context c){
        alert(c,"ارتباط با سرور برقرار نشد، اتصال اینترنت را بررسی کنید");
    }

    public static int currentVersion(){
        return BuildConfig.VERSION_CODE;
    }

    public static String user(String key){
        // Gives an empty string if user_data has no such key.
        return user_data.optString(key);
    }
}
