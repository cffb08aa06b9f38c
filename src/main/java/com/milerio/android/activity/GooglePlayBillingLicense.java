/*
 * Lets the user buy a license from a list of Google Play Billing products. onCreate fills the list
 * with product ids and starts a background thread that queries their names, prices and
 * descriptions; the thread reports back through the static PRODUCT_HANDLER, which acts only while
 * the activity is resumed. Tapping a product starts the base class acquisition, whose validation
 * step launches the purchase flow. The purchase result arrives in onActivityResult, is kept in
 * fields, and is acted on in the next onResume, either by validating the license again or by
 * reporting the failure.
 */
package com.milerio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.GooglePlayBilling;
import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.BillingLicense;
import com.milerio.android.license.LicenseInfo;
import com.milerio.license.ILicense;

import java.util.HashMap;

/**
 * License acquisition using Google Play Billing products.
 */
public class GooglePlayBillingLicense extends AbstractLicenseAcquisition implements AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener {

    /**
     * Set true at the start of onResume and false in onCreate and onPause; PRODUCT_HANDLER drops
     * any message that arrives while it is false, so no dialog or list refresh is started for an
     * activity that is not resumed.
     */
    private boolean isResumed;

    private static final int DLG_DETAILS_FAILED = 2;
    private static final int DLG_PLAY_SERVICE = 3;

    /**
     * Passed to startPurchaseFlow; onActivityResult handles only results carrying this code.
     */
    private static final int REQUEST_INBILLING = 9999;

    /**
     * Shared by all instances; each message carries its activity in obj, so the thread in
     * ProductAdapter.setItems reaches the instance that started it. The two DLG_ codes open the
     * dialog with the same id.
     */
    static final Handler PRODUCT_HANDLER = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final GooglePlayBillingLicense activity = (GooglePlayBillingLicense) msg.obj;
            if (activity.isResumed) {
                switch (msg.what) {
                    case MSG_DETAILS_FOUND:
                        // The Product objects were already filled in place by ProductUpdater, so a
                        // change notification is enough to redraw the rows with the fetched names
                        // and prices.
                        ProductAdapter adapter = (ProductAdapter) activity.productsView.getAdapter();
                        adapter.notifyDataSetChanged();
                        // Called with false only after the details arrived; onCreate forced the
                        // progress view visible until then.
                        activity.updateTaskUI(false);
                        break;

                    case DLG_DETAILS_FAILED:
                        activity.showDialog(DLG_DETAILS_FAILED);
                        break;

                    case DLG_PLAY_SERVICE:
                        activity.showDialog(DLG_PLAY_SERVICE);
                        break;
                }
            }
        }
    };

    private ListView productsView;
    private LicenseInfo license;
    private static final int MSG_DETAILS_FOUND = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.commons_billing_license);

        final View userView = super.findViewById(R.id.billing_license_form);
        final View progressView = super.findViewById(R.id.billing_license_acquisition);

        final TApplication application = (TApplication) super.getApplication();

        final ProductAdapter adapter = new ProductAdapter(this);
        this.productsView = (ListView) super.findViewById(R.id.billling_license_products);
        this.productsView.setOnItemClickListener(this);
        this.productsView.setAdapter(adapter);

        // Query details in background and continue with the standard flow.
        this.license = ((TApplication) super.getApplication()).getLicenseInfo();
        adapter.setItems(application.getGooglePlayBillingProducts(null), this.license.getBillingLicense());

        // Force progress visibility.
        userView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        super.onCreateFinished(savedInstanceState, userView, progressView);

        // Messages reaching the handler before the first onResume are ignored.
        this.isResumed = false;
    }

    @Override
    protected void onResume() {
        this.isResumed = true;
        super.onResume();

        // A non-null message means onActivityResult saw a purchase result since the last resume.
        if (this.purchaseFlowResultMessage != null) {
            // Compared by reference, so only the constant stored by onActivityResult selects
            // validation; when the finishPurchaseFlow listener has replaced it with its detail,
            // the failure is reported instead.
            if (this.purchaseFlowResultMessage == GooglePlayBillingLicense.PURCHASE_FLOW_SUCCESS) {
                // The outcome of the new validation goes to the base class handler.
                this.license.setValidationListener(this.handler);
                this.license.validate();
            } else {
                // Reported directly with the listener's result code and detail and no error,
                // without a new validation.
                this.onLicenseValidated(this.license.getLicenseType(), this.purchaseFlowResultCode, this.purchaseFlowResultMessage,
                        null);
            }
        }
        // Cleared so the same purchase result is not handled again on a later resume.
        this.purchaseFlowResultMessage = null;
    }

    @Override
    protected void onPause() {
        this.isResumed = false;
        super.onPause();

        // Dispose connection only when no more running, e.g wait showing product details.
        if (!super.isAcquisitionRunning()) {
            BillingLicense billingLicense = this.license.getBillingLicense();
            if (billingLicense != null) {
                billingLicense.dispose();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        final TApplication application = (TApplication) super.getApplication();
        switch (id) {
            // Both dialogs cannot be cancelled, and their only button, handled by onClick,
            // finishes the activity.
            case DLG_DETAILS_FAILED:
                dlg = new AlertDialog.Builder(this)
                .setTitle(application.getTitle())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setMessage(R.string.commons_error_no_internet)
                .setPositiveButton(android.R.string.ok, this)
                .create();
                break;

            case DLG_PLAY_SERVICE:
                dlg = new AlertDialog.Builder(this)
                .setTitle(application.getTitle())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setMessage(R.string.commons_billing_license_msg_unsupported_google_play_service)
                .setPositiveButton(android.R.string.ok, this)
                .create();
                break;

            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order in which setItems added the product ids.
        Product product = (Product) this.productsView.getAdapter().getItem(position);
        // The product id serves as the activation key; the key that executeLicenseValidation
        // receives is forwarded to startPurchaseFlow as the item to buy.
        this.startLicenseAcquisition(product.id);
    }

    @Override
    protected boolean executeLicenseValidation(LicenseInfo license, String activationKey, ILicense.ValidationListener listener) throws Exception {
        // REQUEST_INBILLING makes the purchase result come back through onActivityResult.
        return license.getBillingLicense().startPurchaseFlow(activationKey, this, REQUEST_INBILLING, listener);
    }

    /**
     * Stored in purchaseFlowResultMessage when a purchase result arrives; onResume recognises it
     * by reference.
     */
    private static final String PURCHASE_FLOW_SUCCESS = "ok";
    private String purchaseFlowResultMessage;

    /**
     * Written only by the finishPurchaseFlow listener, which sets it to 2.
     */
    private int purchaseFlowResultCode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_INBILLING) {

            // The result is processed in onResume().
            this.purchaseFlowResultMessage = PURCHASE_FLOW_SUCCESS;

            BillingLicense billingLicense = this.license.getBillingLicense();

            ILicense.ValidationListener listener = new ILicense.ValidationListener() {

                @Override
                public void onValidation(ILicense<?> license, String detail, Throwable error) {
                    GooglePlayBillingLicense.this.purchaseFlowResultCode = 2;
                    // The detail replaces the success marker and sends onResume down the failure
                    // path; if detail is null, onResume finds no message and neither validates nor
                    // reports.
                    GooglePlayBillingLicense.this.purchaseFlowResultMessage = detail;
                }
            };

            billingLicense.finishPurchaseFlow(resultCode, data, listener);
        }
    }

    @Override
    protected String getDialogMessage(int licenseType, int result, String detail, Throwable error) {
        final int msgId;
        // Result 0 shows the fixed success text instead of the given detail; any other result is
        // logged with its error and the detail itself is returned, which may be null.
        if (result == 0) {
            msgId = R.string.commons_billing_license_msg_success;
            detail = super.getString(msgId);
        } else {
            this.logger.error("License validation failed: " + detail, error);
        }

        return detail;
    }

    private static final char PRODUCT_SEPARATOR = '(';

    private static class ProductUpdater implements GooglePlayBilling.OnItemDetailListener {

        private HashMap<String, Product> products;

        ProductUpdater(HashMap<String, Product> products) {
            this.products = products;
        }

        @Override
        public void onItemDetail(String itemId, String name, String description, String price) {
            // Details for ids not given to setItems are ignored.
            Product product = this.products.get(itemId);
            if (product != null) {
                // Example: 'Pro license (My App)' becomes 'Pro license ' with the trailing space
                // kept; a name without '(' or starting with it stays whole.
                int pos = name.indexOf(PRODUCT_SEPARATOR);
                product.name = pos > 0 ? name.substring(0, pos) : name;
                product.description = description;
                product.price = price;
            }
        }
    };

    private class ProductAdapter extends ArrayAdapter<Product> {

        ProductAdapter(Context context) {
            super(context, R.layout.commons_billing_license_product, R.id.commons_billing_license_product_name);
        }

        void setItems(final String[] productIds, final BillingLicense license) {
            // Maps ids to the same Product objects that are added to the list, so the listener
            // updates rows by id. With a duplicate id both rows are added, but only the last
            // Product stays in the map and receives details.
            HashMap<String, Product> products = new HashMap<String, Product>();
            for (String productId : productIds) {
                Product product = new Product(productId);
                products.put(productId, product);
                // Rows show at once, with the id as name, until details arrive.
                super.add(product);
            }
            final ProductUpdater listener = new ProductUpdater(products);

            // The query runs off the main thread, and each outcome, including any Throwable, posts
            // a message for PRODUCT_HANDLER.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Without a billing license no query is made and the unsupported-service
                    // dialog follows.
                    if (license == null) {
                        GooglePlayBillingLicense.PRODUCT_HANDLER.obtainMessage(DLG_PLAY_SERVICE, GooglePlayBillingLicense.this)
                                .sendToTarget();
                    } else {
                        try {
                            license.queryLicenseDetails(productIds, listener);
                            GooglePlayBillingLicense.PRODUCT_HANDLER.obtainMessage(MSG_DETAILS_FOUND, GooglePlayBillingLicense.this)
                                    .sendToTarget();
                        } catch (Throwable ex) {
                            TApplication.error("Error while querying item detail", ex);
                            GooglePlayBillingLicense.PRODUCT_HANDLER.obtainMessage(DLG_DETAILS_FAILED,
                                    GooglePlayBillingLicense.this).sendToTarget();
                        }
                    }
                }
            }, "Items detail query").start();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view writes toString into the name field, which is then overwritten with
            // the fetched fields.
            View res = super.getView(position, convertView, parent);
            Product product = super.getItem(position);

            ((TextView) res.findViewById(R.id.commons_billing_license_product_name)).setText(product.name);
            ((TextView) res.findViewById(R.id.commons_billing_license_product_price)).setText(product.price);
            ((TextView) res.findViewById(R.id.commons_billing_license_product_descr)).setText(product.description);

            return res;
        }
    }

    private class Product {

        private String id;
        private String name;
        private String description;
        private String price;

        /**
         * Name starts as the id and description and price as empty strings until ProductUpdater
         * replaces them.
         */
        public Product(String id) {
            this.id = id;
            this.name = id;
            this.description = "";
            this.price = "";
        }
    }
}
