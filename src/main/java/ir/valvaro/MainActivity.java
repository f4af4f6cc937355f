/*
 * Lists the entries of the shared app.prices array, one text row each, and wires two buttons that
 * open InvoicesActivity and ProfileActivity. The rows are copied once in onCreate, so later
 * changes to app.prices show only when the activity is created again.
 */
package ir.valvaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Lets the anonymous listeners below pass the activity as a Context; inside them, this would
     * mean the listener.
     */
    Activity c=this;
    ListView listPrices;
    Button btnInvoices,btnProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle("لیست قیمت");

        config();
    }

    private void config(){
        listPrices=findViewById(R.id.list_prices);
        btnInvoices=findViewById(R.id.btn_invoices);
        btnProfile=findViewById(R.id.btn_profile);

        List<String> items=new ArrayList<>();
        for(int i=0;i<app.prices.length();i++){
            JSONObject price=app.prices.optJSONObject(i);
            // optString gives an empty string for a missing key, so an entry without a price still
            // gets a row with an empty price.
            items.add(price.optString("title")+": "+price.optString("price")+" تومان");
        }
        listPrices.setAdapter(new ArrayAdapter<>(c,android.R.layout.simple_list_item_1,items));

        btnInvoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(c,InvoicesActivity.class));
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(c,ProfileActivity.class));
            }
        });
    }
}
