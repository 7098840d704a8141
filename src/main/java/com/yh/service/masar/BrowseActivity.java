package com.yh.service.masar;

import android.Manifest;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;

import java.util.Objects;

public class BrowseActivity extends AppCompatActivity {
    private WebView webView; //webview
    private SwipeRefreshLayout swipe; //swipedrefresh layout
    private String sUrl; //url for download
    private String sFileName; //file name for download
    private String sUserAgent; //useragent for download
    private String sMimeType; //mime type for download
    private LinearLayout refreshButton; //refresh button in the error page
    private LinearLayout errorLayout; //a layout that showed when there is an error
    private LinearLayout progressLayout; //progress bar (Layout)
    private RelativeLayout root; //root layout
    private ImageView progressImg; //progress circle icon image
    private ImageView errorKit; //picture which is displayed when there is an error
    private TextView errorText; //a text which is displayed when there is an error
    private LinearLayout close; //close button in the toolbar
    private LinearLayout refresh; //refresh button in the toolbar
    private LinearLayout savePassword; //save password button in the toolbar
    private LinearLayout logout; //logout button in the toolbar
    private int chromeErrorCode; //error code when there is an error
    private SharedPreferences sharedPref; //shared preferences
    private Boolean receivedError, telmidtice; //if there is an error / if the "soutiensco" site is opened

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*
        Declaring the layout, imageview, layout and others.
        Setting the sharedPreference for user preferences
        telmidtice is Boolean, true when the opened url contains "soutiensco";
        there the save password and logout buttons are dimmed and disabled
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        webView = findViewById(R.id.webView);
        swipe = findViewById(R.id.swipe);
        errorLayout = findViewById(R.id.errorLayout);
        refreshButton = findViewById(R.id.refreshButton);
        progressLayout = findViewById(R.id.progressLayout);
        progressImg = findViewById(R.id.progressImg);
        root = findViewById(R.id.root);
        close = findViewById(R.id.close);
        refresh = findViewById(R.id.refreshPage);
        savePassword = findViewById(R.id.savePassword);
        logout = findViewById(R.id.logout);
        errorKit = findViewById(R.id.errorkit);
        errorText = findViewById(R.id.errorText);
        Window window = this.getWindow();
        window.setNavigationBarColor(Color.parseColor("#146AC2"));
        window.setStatusBarColor(Color.parseColor("#146AC2"));
        sharedPref = getSharedPreferences("Login",MODE_PRIVATE);
        receivedError = false;
        circleRipple(close);
        circleRipple(refresh);
        if (getIntent().getStringExtra("url").contains("soutiensco")) {
            telmidtice = true;
            savePassword.setAlpha(0.3f);
            logout.setAlpha(0.3f);
        } else {
            circleRipple(savePassword);
            circleRipple(logout);
            telmidtice = false;
            if (isFirstTime()) {
                bottomSheet();
                saveFirstTime();
            }
        }
        AudienceNetworkAds.initialize(this);
        MoPub.initializeSdk(this, new SdkConfiguration.Builder("").build(), initSdkListener());

        progressImg.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.blink));
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new webViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        root.setVisibility(View.VISIBLE);
        swipe.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        refreshButton.setOnClickListener(view -> {
            webView.loadUrl(webView.getUrl());
            showProgress(false);
        }); //when click the refresh button reload the webview
        swipe.setOnRefreshListener(() -> {
            swipe.setRefreshing(true);
            webView.reload();
        });
        swipe.setColorSchemeColors(Color.parseColor("#146AC2"), Color.parseColor("#FF8C25"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!telmidtice) bottomSheet();
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!telmidtice) {
                    if (!Objects.requireNonNull(webView.getUrl()).endsWith("Account")) {
                        webView.loadUrl(getIntent().getStringExtra("url") + "/LogOff");
                    } else {
                        webView.reload();
                        Toast.makeText(BrowseActivity.this, "Can't logout!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() { //start the download service.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                sFileName = filename;
                sUrl = url;
                sUserAgent = userAgent;
                sMimeType = mimetype;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(ContextCompat.checkSelfPermission(BrowseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadFile(filename, url, userAgent);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                    }
                } else {
                    downloadFile(filename ,url, userAgent);
                }
            }
        });
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                MoPubView moPubView = findViewById(R.id.adview);
                moPubView.setAdUnitId("YOUR_AD_UNIT_ID");
                moPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
                moPubView.loadAd();
            }
        };
    }

    private void showWebView(Boolean animate) {
        if (!animate) {
            showWebViewContent(false);
        } else {
            Handler handler= new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWebViewContent(true);
                }
            }, 1000);
        }
    }

    private void showWebViewContent(Boolean animate) {
        swipe.setRefreshing(false);
        root.setVisibility(View.VISIBLE);
        if (animate) swipe.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
        swipe.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out));
        progressLayout.setVisibility(View.GONE);
    }

    private void showError() { //showError, changing variables
        root.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        if (chromeErrorCode == WebViewClient.ERROR_HOST_LOOKUP) { //ERR_INTERNET_DISCONNECTED comes as a failed host lookup
            errorKit.setImageResource(R.drawable.ic_kit2);
            errorText.setText("\u0623\u0633\u0641 \u0644\u0627 \u064a\u0648\u062c\u062f \u0625\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u064a\u062a\u060c \u062a\u062d\u0642\u0642 \u0645\u0646 \u062a\u0635\u0627\u0644\u0643 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u064a\u062a \u0648\u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u0627");
        }else{
            errorKit.setImageResource(R.drawable.ic_kit1);
            errorText.setText("\u0623\u0633\u0641\u060c \u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u0627\u0644\u0625\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u062e\u0627\u062f\u0645\u060c \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u0627 \u0644\u0627\u062d\u0642\u0627");
        }
    }

    private void showProgress(Boolean showSwipe) { //showing the progress bar/progress circle
        errorLayout.setVisibility(View.GONE);
        root.setVisibility(View.VISIBLE);
        if (showSwipe) swipe.setVisibility(View.VISIBLE);
        else swipe.setVisibility(View.GONE);
        progressLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in));
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void bottomSheet() { //showing the save password bottom sheet
        BottomSheetDialog bsd = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_password, null);
        bsd.setContentView(view);
        LinearLayout bs_savePassword = view.findViewById(R.id.bs_savePassword);
        EditText bs_inputUsername = view.findViewById(R.id.bs_inputUsername);
        EditText bs_inputPassword = view.findViewById(R.id.bs_inputPassword);
        bs_inputUsername.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        bs_inputPassword.setRawInputType(InputType.TYPE_CLASS_TEXT);
        Objects.requireNonNull(bsd.getWindow()).findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        BottomSheetBehavior.from(bsd.getWindow().findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        bsd.show();
        if (isUsernameSaved()) bs_inputUsername.setText(sharedPref.getString("Username", null));
        if (isPasswordSaved()) bs_inputPassword.setText(sharedPref.getString("Password", null));
        bs_savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLoginInformation(bs_inputUsername, bs_inputPassword);
                bsd.dismiss();
                webView.reload();
            }
        });
    }

    void saveLoginInformation(EditText bs_user, EditText bs_password) { //save login information, username and password (sharedPreferences)
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("Username", bs_user.getText().toString());
        edit.putString("Password", bs_password.getText().toString());
        edit.apply();
    }
    boolean isUsernameSaved() {return sharedPref.contains("Username");} //checking if a username is stored in sharedPreferences
    boolean isPasswordSaved() {return sharedPref.contains("Password");} //checking if a password is stored in sharedPreferences
    void saveFirstTime() { //saving that the first launch has already happened
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean("FirstTime", false);
        edit.apply();
    }
    boolean isFirstTime() {return sharedPref.getBoolean("FirstTime", true);} //checking (Boolean) if this is the first launch

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) { //if you can go back in the webView, lets go back
            webView.goBack();
        } else { //if you can't go back in the webView, then just finish the activity
            finish();
        }
    }

    public class webViewClient extends WebViewClient { //class that extends the webViewClient
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (view.getUrl().contains("GetNotesEleve")) {
                webView.evaluateJavascript("document.querySelector('meta[name=\"viewport\"]').setAttribute('content', 'width=1024px, initial-scale=' + (document.documentElement.clientWidth / 1024));", null);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //when page started, decide if the progress layout is shown with or without the webView
            switch (Objects.requireNonNull(url)) {
                case "https://massar.men.gov.ma/Account":
                case "https://moutamadris.men.gov.ma/moutamadris/Account":
                case "https://moutamadris.men.gov.ma/waliye/Account":
                    showProgress(false);
                    break;
                default:
                    showProgress(!url.contains("soutiensco"));
                    break;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (receivedError){ //if there is an error, lets show it to the user and reset the receivedError.
                receivedError = false;
                showError();
            } else {
                /*
                here, we reset the receivedError variable,
                on the login pages we fill the saved username and password into the login form,
                on the moutamadris/waliye login pages we hide the ministry logo and the language bar,
                on the soutiensco site we hide the header, language, footer and announcement slider. */
                receivedError = false;
                String username = sharedPref.getString("Username", "");
                String password = sharedPref.getString("Password", "");
                if (Objects.requireNonNull(view.getUrl()).endsWith("Account") && isLoginHost(view.getUrl())) {
                    webView.evaluateJavascript("document.getElementById('UserName').value = " + JSONObject.quote(username) + "; null", null);
                    webView.evaluateJavascript("document.getElementById('Password').value = " + JSONObject.quote(password) + "; null", null);
                }
                if (view.getUrl().contains("moutamadris/Account") || view.getUrl().contains("waliye/Account")) webView.loadUrl("javascript:(function() { document.getElementsByClassName('ministryLogo')[0].style.display='none'; document.getElementsByClassName('massarLogo')[0].style.padding = '20px'; document.getElementsByClassName('navLang')[0].style.display='none'; })()");
                if (view.getUrl().contains("soutiensco")) webView.loadUrl("javascript:(function() { document.getElementsByClassName('super_container')[0].style.display='none'; document.getElementsByClassName('language')[0].style.display='none'; document.getElementsByClassName('footer')[0].style.display='none'; document.getElementsByClassName('announcementSlider')[0].style.display='none'; })()");
                switch (url) {
                    case "https://massar.men.gov.ma/Account":
                    case "https://moutamadris.men.gov.ma/moutamadris/Account":
                    case "https://moutamadris.men.gov.ma/waliye/Account": //when we come to the login page, lets remove the progressbar and show the webView
                        showWebView(true);
                        break;
                    default:
                        showWebView(url.contains("soutiensco"));
                        break;
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError); //cancels loading on invalid SSL certificates
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            //if there is an error, we will change the receivedError to true then
            //onPageFinished will be called, so there we will decide and hide and show the correct ui
            receivedError = true;
            chromeErrorCode = errorCode;
        }
    }

    private boolean isLoginHost(String url) { //the saved login is only filled into the massar/moutamadris login pages
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && (host.equalsIgnoreCase("massar.men.gov.ma") || host.equalsIgnoreCase("moutamadris.men.gov.ma"));
    }

    public void circleRipple(View view) { //light grey circle ripple
        view.setBackground(new RippleDrawable(new ColorStateList(new int[][]{ new int[]{} },
                new int[] { Color.parseColor("#EEEEEE") }), null, null));
    }

    private void downloadFile(String filename, String url, String userAgent) { //download the file, get the url, file name and userAgent
        try {
            String cookies = CookieManager.getInstance().getCookie(url);
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri).setTitle(filename)
                    .setDescription("Downloading...").addRequestHeader("cookie", cookies).addRequestHeader("User-Agent", userAgent)
                    .setMimeType(sMimeType).setAllowedOverMetered(true).setAllowedOverRoaming(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            downloadManager.enqueue(request);
            Toast.makeText(this, "Download Started", Toast.LENGTH_SHORT).show();
            sUrl = "";
            sFileName = "";
            sUserAgent = "";
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { //once the storage permission is granted, download the pending file
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!sUrl.equals("") && !sFileName.equals("") && !sUserAgent.equals("")) downloadFile(sFileName, sUrl, sUserAgent);
            }
        }
    }
}
