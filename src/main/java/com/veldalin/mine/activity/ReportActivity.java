/*
 * Shows four fixed report reasons, lets the user check one, and sends the checked reason's title
 * to the presenter with the target id, host id and type read from the launching intent.
 * startActivity packs those three values under the same keys that init reads back. onItemClick
 * keeps at most one row checked, tracked by oldChoose, and onClick refuses to submit until a row
 * is checked. onResume and onPause pair the analytics page start and end calls under the class
 * name.
 */
package com.veldalin.mine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.mine.adapter.ReportAdapter;
import com.veldalin.mine.model.Report;
import com.veldalin.mine.presenter.ReportPresenter;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@RequiresPresenter(ReportPresenter.class)
public class ReportActivity extends BaseActivity<ReportPresenter> {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.lv_report)
    ListView report;

    ReportAdapter mAdapter;

    List<Report> show;

    private String targetId;
    private String uid;
    private int type;
    private final String NAME = getClass().getName();
    /**
     * Index into show of the checked reason, or -1 while none is checked; onClick treats -1 as
     * nothing chosen.
     */
    private int oldChoose = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Binding has to run before initToolbar and init, because both use the bound toolbar and
        // list view.
        ButterKnife.bind(this);

        initToolbar();

        init();
    }

    public void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("举报");
    }

    protected void init() {
        // These extra keys must stay in step with the ones written in startActivity.
        targetId = getIntent().getStringExtra("target_id");

        uid = getIntent().getStringExtra("host_id");

        // When the launching intent carries no type, 1 is used.
        type = getIntent().getIntExtra("type", 1);

        show = new ArrayList<>();

        show.add(new Report(getResources().getString(R.string.report1)));
        show.add(new Report(getResources().getString(R.string.report2)));
        show.add(new Report(getResources().getString(R.string.report3)));
        show.add(new Report(getResources().getString(R.string.report4)));
        mAdapter = new ReportAdapter(this, show);

        report.setAdapter(mAdapter);

    }

    @OnItemClick(R.id.lv_report)
    public void onItemClick(int position) {
        // Tapping the row that is already checked does nothing, so a choice can be moved but not
        // cleared. Example: oldChoose 0, tap row 2, row 0 is unchecked, row 2 checked, oldChoose
        // becomes 2 and the list redraws.
        if (position != oldChoose) {
            if (oldChoose != -1) {
                show.get(oldChoose).isCheck = false;
            }
            show.get(position).isCheck = true;
            oldChoose = position;
            mAdapter.notifyDataSetChanged();
        }
    }

    public void reportSuccess() {
        ToastUtils.showToast(this, getResources().getString(R.string.success_report));
        // The screen closes once the success toast is shown.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The class name serves as the page name, so start and end events match across resume and
        // pause.
        MobclickAgent.onPageStart(NAME);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(NAME);
        MobclickAgent.onPause(this);
    }

    public static void startActivity(Context activity, String target_id, String uid, int type) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("target_id", target_id);
        intent.putExtra("host_id", uid);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @OnClick(R.id.bt_submit)
    public void onClick() {
        if (oldChoose == -1) {
            ToastUtils.showToast(this, "你还未选择");
        } else {
            // Only the title of the checked reason is sent, along with the three values read in
            // init.
            getPresenter().report(targetId, uid, type, show.get(oldChoose).title);
        }
    }
}
