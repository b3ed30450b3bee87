/*
 * Shows the user's conversations in a pull-to-refresh list, or a message panel when the list is
 * empty or loading fails. The presenter does the loading and calls back into the public show and
 * hide methods. Refreshes start when the page becomes visible to the user or when the user pulls
 * the list down. onAttach must run before onViewCreated, because initView builds the layout
 * manager from the stored context. Deleting a row goes from the adapter through this class's
 * delete callback to the presenter.
 */
package com.veldalin.mine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veldalin.base.BaseFragment;
import com.veldalin.changeim.R;
import com.veldalin.mine.adapter.ConversationAdapter;
import com.veldalin.mine.presenter.UserListPresent;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.NewPauseOnScrollListener;
import com.veldalin.view.WrapContentLinearLayoutManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.model.Conversation;

import java.util.List;

@RequiresPresenter(UserListPresent.class)
public class UserListFragment extends BaseFragment<UserListPresent> implements ConversationAdapter.DeleteCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The same key is passed to onPageStart in onResume and onPageEnd in onPause, so each page
     * visit is tracked as one matching pair.
     */
    private final String NAME = getClass().getName();
    @BindView(R.id.ll_emptyview)
    LinearLayout ll_emptyview;
    @BindView(R.id.tv_emptyview)
    TextView tv_emptyview;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swiperefresh;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    private ConversationAdapter mAdapter;
    private Context mContext;
    private WrapContentLinearLayoutManager mLayoutManager;

    /**
     * Reloads every time the page is shown, for example when it is swiped to inside a pager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before the presenter exists, which is why onRefresh checks for null.
        if (isVisibleToUser) onRefresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView();
    }

    /**
     * Hides one view and shows the other based on the adapter's current row count: with 0 rows the
     * fixed hint panel is shown and the list is hidden, and with 1 or more rows it is the other
     * way round.
     */
    public void showOrHideEmptyView() {
        tv_emptyview.setText(new String(Character.toChars(0x1F448)) + "这里什么都没有,点击用户头像或长按图片就可以私聊咯！");
        boolean isEmpty = mAdapter.getItemCount() == 0;
        ll_emptyview.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        swiperefresh.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Always swaps the list for the panel, whatever the adapter holds, and puts the given message
     * in place of the hint.
     */
    public void showError(String errorMsg) {
        tv_emptyview.setText(errorMsg);
        ll_emptyview.setVisibility(View.VISIBLE);
        swiperefresh.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        if (getPresenter() != null)
            getPresenter().onRefresh();
    }

    /**
     * Posted to the view's message queue, so the spinner is turned on after the current layout
     * pass and still shows when this is called right after the view is created.
     */
    public void showLoadingIndicator() {
        swiperefresh.post(new Runnable() {
            @Override
            public void run() {
                swiperefresh.setRefreshing(true);
            }
        });
    }

    public void hideLoadingIndicator() {
        swiperefresh.setRefreshing(false);
    }

    /**
     * Valid only after onViewCreated, because initView creates mAdapter.
     */
    public void showConversations(List<Conversation> conversations) {
        mAdapter.setData(conversations);
    }

    private void initView() {
        // The adapter starts with no data and uses this fragment as its delete callback; rows
        // arrive later through showConversations.
        mAdapter = new ConversationAdapter(getContext(), null, this);
        swiperefresh.setOnRefreshListener(this);
        recyclerview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext);
        recyclerview.setLayoutManager(mLayoutManager);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setAdapter(mAdapter);
        // Gives the shared image loader to a scroll listener, so image loading follows the list's
        // scrolling.
        recyclerview.addOnScrollListener(new NewPauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }

    @Override
    public void onResume() {
        MobclickAgent.onPageStart(NAME);
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(NAME);
        super.onPause();
    }

    @Override
    public void delete(int position) {
        getPresenter().deleteItem(position);
    }

    public ConversationAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Replaces only the field; the RecyclerView keeps the adapter attached in initView.
     */
    public void setAdapter(ConversationAdapter adapter) {
        mAdapter = adapter;
    }
}
