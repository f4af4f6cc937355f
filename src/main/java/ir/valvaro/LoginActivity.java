/*
 * Signs the user in by posting the typed mobile and password with the action "login". If the reply
 * sets no error flag, the client object and price array are stored in app's static fields and the
 * credentials are saved. The activity then opens MainActivity and closes itself. A reply with the
 * error flag shows the server's message instead, while network or parse failures show app's
 * disconnect message.
 */
package ir.valvaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    Activity c=this;
    EditText txtMobile,txtPass;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setTitle("ورود به برنامه");

        config();
    }

    private void config(){
        txtMobile=findViewById(R.id.txt_mobile);
        txtPass=findViewById(R.id.txt_pass);
        btnLogin=findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Focus starts on the mobile field so the keyboard targets it first.
        txtMobile.requestFocus();
    }

    private void login(){
        String mobile=txtMobile.getText().toString();
        String pass=txtPass.getText().toString();

        Dialog prg=app.waiting(c);
        prg.show();

        AndroidNetworking.post(app.api_url)
            .addBodyParameter("ac","login")
            .addBodyParameter("login_mobile",mobile)
            .addBodyParameter("login_pass",pass)
            .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                prg.dismiss();
                try{
                    // optBoolean yields false when "error" is absent, so a reply without that key
                    // is treated as a success.
                    if(response.optBoolean("error")){
                        app.alert(c,response.getString("message"));
                    }
                    else{
                        app.user_data=response.getJSONObject("client");
                        app.prices=response.getJSONArray("prices");

                        // Saved only after both JSON reads succeed, so a reply missing "client" or
                        // "prices" leaves the stored credentials unchanged.
                        app.setMeta(c,"mobile",mobile);
                        app.setMeta(c,"pass",pass);

                        startActivity(new Intent(c,MainActivity.class));

                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                }
                catch(Exception e){
                    app.disconnectMessage(c);
                }
            }

            @Override
            public void onError(ANError error) {
                prg.dismiss();
                app.disconnectMessage(c);
            }
        });
    }
}
