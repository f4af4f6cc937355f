/*
 * Lets the user edit the profile held in app's user data. The fields are filled from app.user, the
 * password field is left empty, and Save posts the new values with the action "edit_profile". The
 * request also carries the credentials stored before the edit, and on success the stored mobile is
 * replaced. The stored password is replaced only when a new one was typed, after which the screen
 * closes. A reply with the error flag shows the server's message and keeps the screen open.
 */
package ir.valvaro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    Activity c=this;
    EditText txtName,txtMobile,txtPhone,txtPass,txtAddress;
    FloatingActionButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("ویرایش پروفایل");

        config();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void config(){
        txtName=findViewById(R.id.txt_name);
        txtMobile=findViewById(R.id.txt_mobile);
        txtPhone=findViewById(R.id.txt_phone);
        txtPass=findViewById(R.id.txt_pass);
        txtAddress=findViewById(R.id.txt_address);
        btnSave=findViewById(R.id.btn_save);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        loadProfile();
    }

    /**
     * The password field is not filled, so it stays empty unless the user types a new password.
     */
    private void loadProfile(){
        txtName.setText(app.user("name"));
        txtMobile.setText(app.user("mobile"));
        txtPhone.setText(app.user("phone"));
        txtAddress.setText(app.user("address"));
    }

    private void save(){
        // The stored credentials authenticate the request and are sent apart from the edited
        // mobile and pass, so changing the mobile still logs in with the old value.
        String login_mobile=app.getMeta(c,"mobile");
        String login_pass=app.getMeta(c,"pass");

        String name=txtName.getText().toString();
        String mobile=txtMobile.getText().toString();
        String phone=txtPhone.getText().toString();
        String pass=txtPass.getText().toString();
        String address=txtAddress.getText().toString();

        Dialog prg=app.waiting(c);
        prg.show();

        AndroidNetworking.post(app.api_url)
                .addBodyParameter("ac","edit_profile")
                .addBodyParameter("login_mobile",login_mobile)
                .addBodyParameter("login_pass",login_pass)
                .addBodyParameter("name",name)
                .addBodyParameter("mobile",mobile)
                .addBodyParameter("phone",phone)
                .addBodyParameter("pass",pass)
                .addBodyParameter("address",address)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                prg.dismiss();
                try{
                    if(response.optBoolean("error")){
                        app.alert(c,response.getString("message"));
                    }
                    else{
                        // The whole reply object becomes app.user_data, so later app.user lookups
                        // read from it directly.
                        app.user_data=response;
                        // Updated so that later requests, and the silent login in StartActivity,
                        // use the edited mobile.
                        app.setMeta(c,"mobile",mobile);
                        // An empty password field means no change, so the saved password is kept;
                        // for example, editing only the address leaves it as before.
                        if(!pass.equals("")){
                            app.setMeta(c,"pass",pass);
                        }

                        finish();
                    }
                }
                catch(Exception e){
                    prg.dismiss();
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
