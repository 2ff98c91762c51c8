/*
 * Shows the selected watch's nickname and icon, then loads a payment page in a WebView. Child
 * details from the watch settings, the watch id, the user name and the security token are passed
 * as query parameters. Back navigation moves through the WebView's history first and closes the
 * screen only when there is no history left.
 */
package com.weldalia.mykijunior.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class PaymentsActivity extends AppCompatActivity {


    WebView pmWebView;
    ImageView ivIcon,ivBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        // iv_back always closes the screen, while the separate iv_go_back only steps back in page
        // history.
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());

        pmWebView = findViewById(R.id.pmWebView);
        ivIcon = findViewById(R.id.iv_camera);
        ivBack = findViewById(R.id.iv_go_back);


        ((TextView)findViewById(R.id.txt_nickname)).setText(getString(R.string.label_Name_s_payment_settings, Utils.getWatchNickname()));

        // The camera placeholder is shown until the watch icon loads.
        Picasso.get().load(Utils.getWatchIcon()).placeholder(R.drawable.icon_camera_for_circle).into(ivIcon);

        initWebView();
    }

    private void initWebView() {
        pmWebView.setWebViewClient(new WebViewClient());

        // Scripts and DOM storage are enabled, while file access and file-URL cross access are
        // disabled.
        pmWebView.getSettings().setJavaScriptEnabled(true);
        pmWebView.getSettings().setDomStorageEnabled(true);
        pmWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        pmWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        pmWebView.getSettings().setAllowContentAccess(true);
        pmWebView.getSettings().setAllowFileAccess(false);
        // This client replaces the one set above and only logs finished page loads, by path only:
        // the query carries the user name and the security token.
        pmWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.Loge("PaymentWebView", Uri.parse(url).getPath() + " finished loading");
            }

        });

        // Missing settings become empty strings. Any exception is swallowed, so the page may
        // receive a partial object.
        JSONObject object = new JSONObject();
        try{
            object.put("name", Utils.getWatchSettings().optString("name", ""));
            object.put("height", Utils.getWatchSettings().optString("height", ""));
            object.put("weight", Utils.getWatchSettings().optString("weight", ""));
            object.put("image", Utils.getWatchSettings().optString("image", ""));
        }catch (Exception e){}

        // childInfo and xid are URL-encoded; the watch id and the token are appended as they are.
        pmWebView.loadUrl("https://api-test.example/MykiParentApp/?childInfo="+Uri.encode(object.toString())+"&wid="+Utils.getWatchId()+"&xid="+Uri.encode(Utils.getUserName())+"&token="+Utils.getSecurityToken());

        ivBack.setOnClickListener(view -> {
            if (pmWebView.canGoBack()) {
                pmWebView.goBack();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The hardware back button leaves the screen only when the WebView has no page to go back
        // to.
        if (pmWebView.canGoBack()) {
            pmWebView.goBack();
        } else {
            super.onBackPressed();


        }
    }
}
