/*
 * Shows the signed-in user's invoices in a vertical list, with the total debit in a label above
 * it. The stored mobile and password are posted with the action "invoices", and the JSON array
 * that comes back is turned into InvoiceItem objects. Those objects go into invoiceItems, a list
 * the adapter shares with the activity. Tapping a row posts a second request for that invoice's id
 * and shows the raw reply in an alert. Both requests show a waiting dialog and dismiss it on
 * success and on error.
 */
package ir.valvaro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoicesActivity extends AppCompatActivity {
    /**
     * Kept as an Activity reference so the anonymous network listeners can pass it to app helpers
     * where this would point at the listener.
     */
    Activity c = this;
    RecyclerView invoiceList;
    /**
     * The adapter is given this same list instance, so adding to it and then notifying the adapter
     * is how rows appear.
     */
    List<InvoiceItem> invoiceItems = new ArrayList<>();
    InvoiceAdapter invoiceAdapter;
    TextView lblDebit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("فاکتورهای من");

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

    private void config() {
        lblDebit=findViewById(R.id.lbl_debit);

        invoiceList = findViewById(R.id.list_invoices);

        invoiceAdapter = new InvoiceAdapter(invoiceItems, this);

        invoiceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        invoiceList.setItemAnimator(new DefaultItemAnimator());
        // Fixed size tells RecyclerView that adapter changes never resize the list view itself, so
        // it can skip a full layout pass on each update.
        invoiceList.setHasFixedSize(true);
        invoiceList.setAdapter(invoiceAdapter);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        // Spacing is read in pixels from a dimension resource, so the gap between rows scales with
        // screen density.
        invoiceList.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        // Loading starts only once the adapter is attached, so the notify call in the response has
        // a view to refresh.
        loadInvoices();
    }

    private void loadInvoices() {
        // Credentials come from the same keys that LoginActivity and ProfileActivity write with
        // app.setMeta.
        String mobile = app.getMeta(c, "mobile");
        String pass = app.getMeta(c, "pass");

        Dialog prg = app.waiting(c);
        prg.show();

        AndroidNetworking.post(app.api_url)
                .addBodyParameter("ac", "invoices")
                .addBodyParameter("login_mobile", mobile)
                .addBodyParameter("login_pass", pass)
                .build().getAsJSONArray(new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                prg.dismiss();
                try {
                    // element 0 holds the invoice list, element 1 the total debit
                    for(int i=0;i<response.getJSONArray(0).length();i++){
                        JSONObject jsonobject=response.getJSONArray(0).getJSONObject(i);

                        // Every field is read with getString, so a missing key throws and jumps to
                        // the catch block before the label and the notify call run.
                        invoiceItems.add(new InvoiceItem(jsonobject.getString("id"),
                                jsonobject.getString("register"),
                                jsonobject.getString("total"),
                                jsonobject.getString("discount"),
                                jsonobject.getString("payment"),
                                jsonobject.getString("debit")
                        ));
                    }

                    lblDebit.setText("مجموع بدهی: "+response.getString(1)+"تومان");

                    // One notify is enough because the list only grows here and the adapter reads
                    // sizes straight from the shared list.
                    invoiceAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Catches JSON errors from a reply whose shape differs from the expected
                    // two-element array and shows the exception message.
                    app.alert(c, e.getMessage());
                }
            }

            @Override
            public void onError(ANError e) {
                prg.dismiss();
                app.alert(c, e.getMessage());
            }
        });
    }

    /**
     * Fetches one invoice by id with the action "invoice" and shows whatever string the server
     * returns, with no parsing.
     */
    private void details(InvoiceItem item) {
        String mobile = app.getMeta(c, "mobile");
        String pass = app.getMeta(c, "pass");

        Dialog prg = app.waiting(c);
        prg.show();

        AndroidNetworking.post(app.api_url)
                .addBodyParameter("ac", "invoice")
                .addBodyParameter("login_mobile", mobile)
                .addBodyParameter("login_pass", pass)
                .addBodyParameter("id", item.getId())
                .build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                prg.dismiss();
                app.alert(c, response);
            }

            @Override
            public void onError(ANError e) {
                prg.dismiss();
                app.alert(c, e.getMessage());
            }
        });
    }

    /**
     * Inner class that holds one invoice row, with every value kept as the string received from
     * the server.
     */
    public class InvoiceItem {
        String id, register, total, discount, payment, debit;

        public InvoiceItem(String id, String register, String total, String discount, String payment, String debit) {
            this.id = id;
            this.register = register;
            this.total = total;
            this.discount = discount;
            this.payment = payment;
            this.debit = debit;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRegister() {
            return register;
        }

        public void setRegister(String register) {
            this.register = register;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getPayment() {
            return payment;
        }

        public void setPayment(String payment) {
            this.payment = payment;
        }

        public String getDebit() {
            return debit;
        }

        public void setDebit(String debit) {
            this.debit = debit;
        }
    }

    /**
     * Binds InvoiceItem rows to the invoice_item layout; as an inner class it can call the
     * activity's details method.
     */
    public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.MyViewHolder> {
        List<InvoiceItem> itemList;
        Context context;

        public InvoiceAdapter(List<InvoiceItem> itemList, Context context) {
            this.itemList = itemList;
            this.context = context;
        }

        @Override
        public InvoiceAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invoice_item, parent, false);

            return new InvoiceAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(InvoiceAdapter.MyViewHolder holder, int position) {
            InvoiceItem item = itemList.get(position);

            holder.lblId.setText("سفارش " + item.getId());
            holder.lblRegister.setText(item.getRegister());
            holder.lblTotal.setText("مبلغ کل " + item.getTotal() + " تومان");
            holder.lblDiscount.setText("تخفیف " + item.getDiscount() + " تومان");
            holder.lblPayment.setText("پرداختی " + item.getPayment() + " تومان");
            holder.lblDebit.setText("مانده " + item.getDebit() + " تومان");

            // The listener is set again on each bind, so a recycled holder always opens the item
            // now shown in it, not an earlier one.
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    details(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView lblId, lblRegister, lblTotal, lblDiscount,lblPayment,lblDebit;
            public LinearLayout item;

            public MyViewHolder(View view) {
                super(view);
                item = view.findViewById(R.id.item);
                lblId = view.findViewById(R.id.lbl_id);
                lblRegister = view.findViewById(R.id.lbl_register);
                lblTotal = view.findViewById(R.id.lbl_total);
                lblDiscount = view.findViewById(R.id.lbl_discount);
                lblPayment = view.findViewById(R.id.lbl_payment);
                // Looked up inside the row view, so this is the row's own debit label and not the
                // activity's total label with the same id.
                lblDebit = view.findViewById(R.id.lbl_debit);
            }
        }
    }
}
