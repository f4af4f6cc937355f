/*
 * Entry screen that sets a right-to-left layout direction, runs full screen without the action bar
 * and checks for storage-write permission before anything else. Once the permission is granted it
 * logs in silently with the saved credentials, without a waiting dialog. A reply with the error
 * flag sends the user to LoginActivity. Otherwise the client data, prices and latest version
 * number are stored in app, and the version decides between an update prompt and MainActivity. A
 * denied permission brings up a dialog that either asks again or closes the app.
 */
package ir.valvaro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    Activity c=this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Configuration configuration = getResources().getConfiguration();
        // A Persian locale sets the layout direction to right-to-left on the current resource
        // configuration.
        configuration.setLayoutDirection(new Locale("fa"));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().hide();

        checkPermission();
    }

    /**
     * Held as a field so each retry from the denial dialog can pass the same listener to
     * TedPermission.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            checkLogin();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            permissionDenied();
        }
    };

    private void permissionDenied(){
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        View dialogView=c.getLayoutInflater().inflate(R.layout.confirm_view, null);
        builder.setView(dialogView);
        final AlertDialog dialog=builder.create();

        ((TextView)dialogView.findViewById(R.id.lbl_question)).setText("این برنامه بدون دسترسی به کارت حافظه نمی تواند کار کند");

        Button btn_yes=dialogView.findViewById(R.id.btn_yes);
        btn_yes.setText("دسترسی می دهم");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Asking again repeats the TedPermission check, which leads back to either
                // checkLogin or this dialog.
                checkPermission();
            }
        });

        Button btn_no=dialogView.findViewById(R.id.btn_no);
        btn_no.setText("خروج");
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show();
    }

    private void checkPermission(){
        TedPermission.with(c)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    private void checkLogin(){
        String mobile=app.getMeta(c,"mobile");
        String pass=app.getMeta(c,"pass");

        AndroidNetworking.post(app.api_url)
            .addBodyParameter("ac","login")
            .addBodyParameter("login_mobile",mobile)
            .addBodyParameter("login_pass",pass)
            .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // With the error flag set, the saved credentials were rejected or absent, so
                    // the user is sent to the login form instead.
                    if(response.optBoolean("error")){
                        startActivity(new Intent(c,LoginActivity.class));
                        finish();
                    }
                    else{
                        app.user_data=response.getJSONObject("client");
                        app.prices=response.getJSONArray("prices");
                        // getInt throws when "new_version" is missing, which shows an alert and
                        // leaves the user on this screen.
                        app.new_version=response.getInt("new_version");

                        checkForUpdate();
                    }
                }
                catch(Exception e){
                    app.alert(c,e.getMessage());
                }
            }

            @Override
            public void onError(ANError error) {
                app.alert(c,error.getMessage());
            }
        });
    }

    private void checkForUpdate(){
        // Only a strictly higher server version forces the prompt: for example 6 against 5 shows
        // the dialog, while 5 against 5 goes straight to MainActivity.
        if(app.new_version>app.currentVersion()){
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            View dialogView=c.getLayoutInflater().inflate(R.layout.confirm_view, null);
            builder.setView(dialogView);
            final AlertDialog dialog=builder.create();
            // Not cancelable, so Back or a tap outside cannot skip the update choice; both buttons
            // finish the activity.
            dialog.setCancelable(false);

            ((TextView)dialogView.findViewById(R.id.lbl_question)).setText("برای استفاده از برنامه نسخه جدید را نصب کنید");

            Button btn_yes=dialogView.findViewById(R.id.btn_yes);
            btn_yes.setText("دریافت نسخه جدید");
            btn_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The version number is added to the download address as a query string, and
                    // ACTION_VIEW hands that address to whatever app handles it.
                    Intent intent=new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://downloads.example/latest.apk?"+app.new_version));

                    startActivity(intent);

                    finish();
                }
            });

            Button btn_no=dialogView.findViewById(R.id.btn_no);
            btn_no.setText("خروج");
            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            dialog.show();
        }
        else{
            startActivity(new Intent(c,MainActivity.class));
            finish();
        }
    }
}
