package com.veldalin.operation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.main.MainActivity;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.operation.presenter.ShowOperationPresenter;

/**
 * The operation (advert) page at the "detail" extra, in a WebView titled by the page. The splash
 * closes itself when it opens this screen, so leaving the page goes on to MainActivity.
 */
@RequiresPresenter(ShowOperationPresenter.class)
public class ShowOperationActivity extends BaseActivity<ShowOperationPresenter> {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webview)
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_operation);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open in this page rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                getSupportActionBar().setTitle(view.getTitle());
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("detail"));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
