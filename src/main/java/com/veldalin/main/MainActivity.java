package com.veldalin.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.base.BaseActivity;
import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.database.realmutil.RealmUserUtils;
import com.veldalin.gallery.Picker;
import com.veldalin.gallery.camera.helper.BitmapHelper;
import com.veldalin.gallery.camera.helper.CameraIntentHelper;
import com.veldalin.gallery.camera.helper.CameraIntentHelperCallback;
import com.veldalin.gallery.engine.ImageLoaderEngine;
import com.veldalin.gallery.utils.MediaStoreCompat;
import com.veldalin.gallery.utils.PicturePickerUtils;
import com.veldalin.gallery.utils.ToastUtils;
import com.veldalin.global.AppApplication;
import com.veldalin.global.event.MsgTypeEvent;
import com.veldalin.global.model.AccountModel;
import com.veldalin.global.widget.swipeback.SwipeBackHelper;
import com.veldalin.live.fragment.LiveFragment;
import com.veldalin.main.adapter.MainAdapter;
import com.veldalin.main.adapter.MyPageAdapterChange;
import com.veldalin.main.presenter.MainPresenter;
import com.veldalin.mine.fragment.MineFragment;
import com.veldalin.mine.fragment.SquareChatFragment;
import com.veldalin.mine.fragment.UserListFragment;
import com.veldalin.mine.model.ReturnPicture;
import com.veldalin.mine.model.SendPicture;
import com.veldalin.mine.model.UserOptions;
import com.veldalin.mvp.RequiresPresenter;
import com.veldalin.tool.AlertDialogUtils;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.FileUtils;
import com.veldalin.tool.LocationUtilsBaidu;
import com.veldalin.tool.Log;
import com.veldalin.tool.PlayShorkUtils;
import com.veldalin.tool.RxBus;
import com.veldalin.uikit.Compressor;
import com.veldalin.uikit.OnClickFastListener;
import com.veldalin.uikit.PhotoOperate;
import com.veldalin.uikit.UploadUtil;
import com.veldalin.update.UpdateChecker;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@RequiresPresenter(MainPresenter.class)
public class MainActivity extends BaseActivity<MainPresenter> {
    /**
     * Last location delivered by LocationUtilsBaidu, or null before the first callback. The
     * take-photo button and uploadText read its city and coordinates; a null value or an empty
     * city makes the button start a new lookup instead of opening the camera.
     */
    public LocationUtilsBaidu.MLocation mMLocation;
    /**
     * Page order is live (0), square (1), messages (2); the position checks in the take-photo
     * listener, the MsgTypeEvent handler and the tab listener all depend on this order.
     */
    private Fragment[] fragments;
    private TextView msgTv, squareTv, liveTv;
    /**
     * msgPoint is shown by MsgTypeEvent type 2 and squarePoint by type 1; all three are null until
     * init() inflates the tab views.
     */
    private View msgPoint, squarePoint, livePoint;
    private MainAdapter mainAdapter;
    /**
     * Bus subscription for MsgTypeEvent badges, created in initSubscription and unsubscribed in
     * onDestroy.
     */
    private Subscription subscription;
    private SquareChatFragment squarefragment;
    private UserListFragment messagefragment;
    private MineFragment mineFragment;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private UploadUtil uploadUtil;
    /**
     * Bus subscription that forwards every MessageDB posted on RxBus to the square fragment;
     * created in init and unsubscribed in onDestroy.
     */
    private Subscription messageSubscription;
    /**
     * UUID of the most recently picked image, assigned per image in onActivityResult and read by
     * the background upload and its error path.
     */
    private String pictureId;
    /**
     * Written by the upload success callback immediately before uploadText reads them; uploadText
     * sends nothing while either is empty.
     */
    private String uploadKey, uploadHash;
    private MyPageAdapterChange myPageAdapterChange;
    private SendPicture mSendPicture;
    private Observable observable;
    RealmUserUtils mRealmUserUtils;
    private CameraIntentHelper mCameraIntentHelper;
    private LiveFragment mLiveFragment;
    /**
     * Request code passed both to permission requests and to initLocationBaidu; with it a location
     * result is only reported to the presenter.
     */
    private final int LOACTION = 101;
    /**
     * Request code for the live page: with it a successful location result opens the camera, and a
     * denied permission sends the user to the app settings screen.
     */
    private final int LOACTION_LIVE = 102;


    @BindView(R.id.tabs)
    TabLayout tabs;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.take_photo)
    RelativeLayout mTakePhoto;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.cardView)
    CardView mCardView;
    @BindView(R.id.iv_sex_choose)
    TextView mIvSexChoose;
    @BindView(R.id.tv_go_newWorld)
    TextView mTvGoNewWorld;
    @BindView(R.id.rl_boring)
    RelativeLayout mRlBoring;
    @BindView(R.id.tv_boring)
    TextView mTvBoring;

    private PhotoOperate photoOperate = new PhotoOperate(this);

    /**
     * Passed to Picker.count, so each pick returns at most one image; a value of zero or less
     * shows a toast instead of opening the picker.
     */
    private int PHOTO_MAX_COUNT = 1;
    private int RESULT_REQUEST_PICK_PHOTO = 1003;    //添加照片请求码
    /**
     * Index of the last selected tab, written by the tab listener and setCurrentPos; while it is 2
     * the message badge is not shown for new messages.
     */
    private int currentPos = 0;
    /**
     * Pick method read from the picker result's "type" extra (0 when missing) and sent as the
     * analytics "Method" property.
     */
    private int type;
    /**
     * Labels indexed by the wanna_sex value 0, 1 or 2; afterChoose and the choice dialog both
     * index into this array.
     */
    String[] items = new String[]{"不限男女", "只看男生", "只看女生"};
    /**
     * Index of the filter currently shown; the choice dialog calls the presenter only when the
     * user picks a different index.
     */
    private int sexNumber;
    private int CAMERA_REQUEST = 100;

    /**
     * Returns the square tab's badge view, which stays null until init() has run.
     */
    public View getSquarePoint() {
        return squarePoint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.getCurrentPage(MainActivity.this).setSwipeBackEnable(false);

        setContentView(R.layout.activity_main);


        // Must follow setContentView so every @BindView field resolves; mTakePhoto and the other
        // bound views are null before this call.
        ButterKnife.bind(this);

        String deviceToken = UmengRegistrar.getRegistrationId(this);
        Log.d(deviceToken + "这是token哟");
        mTakePhoto.setOnClickListener(new OnClickFastListener() {
            @Override
            public void onFastClick(View v) {
                int position = viewpager.getCurrentItem();
                // Page 1 opens the gallery picker, page 0 needs a known city before the camera,
                // and page 2 ignores the tap.
                if (position == 1) {
                    onClickCamera();
                } else if (position == 0) {
                    if (mLiveFragment != null) {
                        mLiveFragment.isStop = true;
                    }
                    // With no location or an empty city, the camera is not opened directly. On
                    // Android M or later, when the last result reported missing permission, the
                    // permissions are requested under LOACTION_LIVE. Otherwise a new lookup under
                    // LOACTION_LIVE is started, and its callback opens the camera once a city
                    // arrives. For example, the first tap before any callback has mMLocation null
                    // and takes the lookup path.
                    if (mMLocation == null || TextUtils.isEmpty(mMLocation.city)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mMLocation != null && !mMLocation.isHavePermissions) {//先判断有没有权限
                            ToastUtils.showToast(getApplicationContext(), "请开启定位权限，不然不能在此刻发图哦！", 1500);
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOACTION_LIVE);
                        } else {
                            initLocationBaidu(LOACTION_LIVE);
                        }
                    } else {
                        showCameraAction();
                    }
                }
            }
        });
        // After recreation, the fragment manager already holds the fragments saved in
        // onSaveInstanceState under these keys, so those instances are reused rather than
        // duplicated. This must come before init(), which builds the page array from these fields.
        if (savedInstanceState != null) {
            squarefragment = (SquareChatFragment) getSupportFragmentManager().getFragment(savedInstanceState, "squarefragment");
            messagefragment = (UserListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "messagefragment");
            mLiveFragment = (LiveFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mLiveFragment");
        } else {
            messagefragment = new UserListFragment();
            squarefragment = new SquareChatFragment();
            mLiveFragment = new LiveFragment();
        }
        UmengRegistrar.getRegistrationId(this);
        // Analytics identify and profile calls run only for a non-empty user id; both checked
        // exceptions are only printed, so a failure here does not stop startup.
        if (!TextUtils.isEmpty(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
            try {
                SensorsDataAPI.sharedInstance(this).identify(AccountModel.getInstance().getAccount().getUser().getUser_id());
                JSONObject properties = new JSONObject();
                properties.put("Gender", AccountModel.getInstance().getAccount().getUser().getSex());
                SensorsDataAPI.sharedInstance(this).profileSet(properties);
                SensorsDataAPI.sharedInstance(this).track("AppLoaded");
            } catch (InvalidDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Order matters: init() needs the fragments assigned above, initUpQn must precede any
        // upload, and setupCameraIntentHelper must run before onActivityResult, which uses the
        // helper without a null check. The final location call only reports the city to the
        // presenter.
        initSubscription();
        initToolbar();
        init();
        initUpQn();
        initMineFragment();
        setupCameraIntentHelper();
        initLocationBaidu(LOACTION);
        UpdateChecker.checkForUpdateAuto(this);
    }

    /**
     * Starts a location lookup whose callback first stores the result in mMLocation, so a null
     * result also clears it. The type argument selects the branch: LOACTION_LIVE leads toward
     * opening the camera, and any other value only reports the location.
     */
    public void initLocationBaidu(int type) {
        LocationUtilsBaidu.getInstance(this).startMonitor(new LocationUtilsBaidu.LocationUtilsCallback() {
            @Override
            public void getLocation(LocationUtilsBaidu.MLocation mLocation) {
                mMLocation = mLocation;
                if (mLocation != null) {
                    // Live branch: with no permission, Android M or later gets a runtime request,
                    // and older versions open the system location settings when an activity can
                    // handle that intent. An empty city shows a retry toast; otherwise the camera
                    // is opened.
                    if (type == LOACTION_LIVE) {
                        if (!mLocation.isHavePermissions) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, LOACTION_LIVE);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                        } else if (TextUtils.isEmpty(mLocation.city)) {
                            ToastUtils.showToast(getApplicationContext(), "定位失败，请稍后重试");
                        } else {
                            showCameraAction();
                        }
                    } else {
                        // Report branch: the city is stored on the account and sent to the
                        // presenter only when permission is present, the city is non-empty and
                        // both coordinates are nonzero. The coordinates are sent as strings, for
                        // example 31.2 becomes "31.2". Missing permission below Android M does
                        // nothing here.
                        if (!mLocation.isHavePermissions) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, LOACTION);
                            }
                        } else if (!TextUtils.isEmpty(mLocation.city) && mLocation.latitude != 0 && mLocation.longitude != 0) {
                            AccountModel.getInstance().getAccount().getUser().setCity(mLocation.city);
                            getPresenter().upLocal(mLocation.city, mLocation.longitude + "", mLocation.latitude + "");
                        }
                    }

                }
            }
        });
    }

    /**
     * Sets the label and sexNumber from the server value; any value other than 0 or 1 is treated
     * as 2.
     */
    public void initgetUserOptions(UserOptions userOptions) {
        if (userOptions.getWanna_sex() == 0) {
            mIvSexChoose.setText("不限男女");
            sexNumber = 0;
        } else if (userOptions.getWanna_sex() == 1) {
            mIvSexChoose.setText("只看男生");
            sexNumber = 1;
        } else {
            mIvSexChoose.setText("只看女生");
            sexNumber = 2;
        }
    }

    /**
     * Type 1 always shows the square badge; type 2 shows the message badge unless the messages
     * page (position 2) is the current one. Other types are ignored.
     */
    private void initSubscription() {
        subscription = RxBus.getDefault().toObserverable(MsgTypeEvent.class)
                .subscribe(msgTypeEvent -> {
                    if (msgTypeEvent.getMsgType() == 1) {
                        squarePoint.setVisibility(View.VISIBLE);
                    }
                    if (msgTypeEvent.getMsgType() == 2 && currentPos != 2) {
                        msgPoint.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Lets code outside this class update the page index that the message badge check reads.
     */
    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    /**
     * On success the key and hash are kept in fields and uploadText sends the picture description;
     * on failure the pending message with the callback's picture id is marked state 2 together
     * with its key.
     */
    public void initUpQn() {
        uploadUtil = new UploadUtil(this);
        uploadUtil.setUploadUtilCallBack((type, uri, key, hash, pictureid, isSuccess) -> {
            if (isSuccess) {
                uploadKey = key;
                uploadHash = hash;
                uploadText(pictureid);
            } else {
                afterSendPIctureError(pictureid, key, 2);
            }
        });
    }

    private void initToolbar() {

        // Consumes every toolbar menu click without acting on it.
        toolbar.setOnMenuItemClickListener(item -> {


            return true;
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.exchange));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        getSupportActionBar().setHomeButtonEnabled(true);
        // Links the drawer to the toolbar's home button; syncState aligns the icon with the
        // drawer's current open or closed state, and the overrides only call super.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            public void onDrawerOpened(View drawerView) {//当滑进打开的时候
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View drawerView) {//当滑进关闭的时候
                super.onDrawerClosed(drawerView);
            }
        };
        mActionBarDrawerToggle.syncState();//mDrawerToggle中栏目，自动设置成是对应的
        drawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }

    private void init() {
        mRealmUserUtils = new RealmUserUtils(this);
        // Array order sets page positions 0, 1 and 2, and the tabs below are added in the same
        // order so tab and page indexes match.
        fragments = new Fragment[]{mLiveFragment, squarefragment, messagefragment,};
        TabLayout.Tab liveTab = tabs.newTab();
        View liveView = LayoutInflater.from(this).inflate(R.layout.tab_live_item, null);
        livePoint = liveView.findViewById(R.id.vi_badge);
        liveTv = (TextView) liveView.findViewById(R.id.tv_title);
        liveTab.setCustomView(liveView);
        tabs.addTab(liveTab);

        TabLayout.Tab squareTab = tabs.newTab();
        View viSquare = LayoutInflater.from(this).inflate(R.layout.tab_square_item, null);
        squarePoint = viSquare.findViewById(R.id.vi_badge);
        squareTv = (TextView) viSquare.findViewById(R.id.tv_title);
        squareTab.setCustomView(viSquare);
        // Selecting the square tab together with setCurrentItem(1) below makes the app open on the
        // square page.
        squareTab.select();
        tabs.addTab(squareTab);
        TabLayout.Tab tabMsg = tabs.newTab();
        View viMsg = LayoutInflater.from(this).inflate(R.layout.tab_msg_item, null);
        msgPoint = viMsg.findViewById(R.id.vi_badge);
        msgTv = (TextView) viMsg.findViewById(R.id.tv_title);
        tabMsg.setCustomView(viMsg);
        tabs.addTab(tabMsg);

        mainAdapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewpager.setAdapter(mainAdapter);//ViewPager与适配器绑定
        viewpager.setCurrentItem(1);
        // A limit of 3 with three pages keeps every page's fragment alive, so switching pages does
        // not destroy any of them.
        viewpager.setOffscreenPageLimit(3);
        // The page listener receives the tab views and the sex filter, boring button and card
        // views, so it can restyle them when the page changes.
        myPageAdapterChange = new MyPageAdapterChange(this, tabs, squareTv, squarePoint, liveTv, msgTv, msgPoint, mCardView, mIvSexChoose, mRlBoring);
        viewpager.addOnPageChangeListener(myPageAdapterChange);//让TabLayout随着ViewPager的改变而改变
        // Keeps currentPos in step with the chosen tab and moves the pager to the matching page.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentPos = tab.getPosition();
                viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Every MessageDB posted on the bus goes to the square fragment with both flags false.
        messageSubscription = RxBus.getDefault().toObserverable(MessageDB.class)
                .subscribe(messageDB -> {
                    sendMessage(messageDB, false, false);
                });
    }

    /**
     * The drawer fragment comes from the layout, not the pager. Its width is set to 85% of the
     * screen width, for example 1080 px gives 918 px after the int cast.
     */
    private void initMineFragment() {
        mineFragment = ((MineFragment) getSupportFragmentManager().findFragmentById(R.id.fg_left_menu));
        mineFragment.setDrawerLayout(drawerLayout);
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) mineFragment.getView().getLayoutParams();
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * .85);
        mineFragment.getView().setLayoutParams(lp);
    }

    /**
     * Only the first permission and its result are checked. A granted location request restarts
     * the matching lookup, and a granted camera request starts the camera intent. A denied
     * live-page request opens this app's details settings screen, using a package URI built from
     * the current process name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LOACTION) {
            if (permissions == null || permissions.length == 0) {
                return;
            }
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//判断是否拿到权限成功
                initLocationBaidu(LOACTION);
            }
        } else if (requestCode == CAMERA_REQUEST) {
            // The camera branch also rejects an empty grantResults array before it reads
            // grantResults[0].
            if (permissions == null || permissions.length == 0 || grantResults.length == 0) {
                return;
            }
            if ((permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED && mCameraIntentHelper != null)) {
                mCameraIntentHelper.startCameraIntent();
            }
        } else if (requestCode == LOACTION_LIVE) {
            if (permissions == null || permissions.length == 0) {
                return;
            }
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//判断是否拿到权限成功
                initLocationBaidu(LOACTION_LIVE);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + AppApplication.getCurProcessName(this)));
                startActivity(intent);
            }
        }
    }


    /**
     * Counts back presses inside a 3-second window; it returns to 0 when the timer fires.
     */
    private int keyBackClickCount = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The post-increment makes the first press match case 0: it shows the exit toast
                // and schedules a reset. A second press before the reset matches case 1: it saves
                // the square picture id, leaves the live chat room, finishes and ends the process.
                // Back is always consumed, so the default back handling never runs.
                switch (keyBackClickCount++) {
                    case 0:
                        Toast.makeText(this, getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
                        // The TimerTask runs on the Timer's own thread; after 3000 ms it resets
                        // the counter and cancels its timer.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                keyBackClickCount = 0;
                                timer.cancel();
                            }
                        }, 3000);
                        break;
                    case 1:
                        if (squarefragment != null) {
                            squarefragment.savePictureID();
                        }
                        if (mLiveFragment != null) {
                            mLiveFragment.quitChatRoom();
                        }
                        finish();
                        System.exit(0);
                        break;
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs each onResume paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both subscriptions are assigned during onCreate, so each is unsubscribed here unless it
        // has already ended.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!messageSubscription.isUnsubscribed()) {
            messageSubscription.unsubscribe();
        }
    }

    /**
     * 打开图片选择器
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void startPhotoPickActivity() {

        // With PHOTO_MAX_COUNT fixed at 1 the picker branch is taken; the toast would format the
        // count into its message.
        if (PHOTO_MAX_COUNT <= 0) {
            ToastUtils.showToast(this, String.format("最多能添加%d张图片", PHOTO_MAX_COUNT));
        } else {
            // An empty list is passed as the prior selection, so the picker opens with nothing
            // selected.
            ArrayList<Uri> mSelected = new ArrayList<>();
            Picker.from(this)
                    .count(PHOTO_MAX_COUNT)
                    .enableCamera(true)
                    .resume(mSelected)
                    .setEngine(new ImageLoaderEngine())
                    .setIsSingleChat(false)
                    .forResult(RESULT_REQUEST_PICK_PHOTO);
        }
    }

    /**
     * Builds the picture description only when both the upload key and hash are non-empty;
     * otherwise nothing is sent. City and coordinates are added when a location exists, and any
     * exception becomes a retry toast.
     */
    private void uploadText(String pictureId) {
        try {
            mSendPicture = new SendPicture();
            if (!TextUtils.isEmpty(uploadKey) && !TextUtils.isEmpty(uploadHash)) {
                mSendPicture.setPicture_key(uploadKey);
                mSendPicture.setPicture_hash(uploadHash);
                if (mMLocation != null && !TextUtils.isEmpty(mMLocation.city)) {
                    mSendPicture.setCity(mMLocation.city);
                }
                if (mMLocation != null && !TextUtils.isEmpty(mMLocation.latitude + "")) {
                    mSendPicture.setLatitude(mMLocation.latitude + "");
                }
                if (mMLocation != null && !TextUtils.isEmpty(mMLocation.longitude + "")) {
                    mSendPicture.setLongitude(mMLocation.longitude + "");
                }
                getPresenter().sendPicture(mSendPicture, pictureId);
            }
        } catch (Exception e) {
            ToastUtils.showToast(this, "请稍后再试...");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the camera helper first, so it can handle its own capture
        // request; the pick branch below reacts only to its own request code with RESULT_OK.
        mCameraIntentHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            try {
                type = data.getIntExtra("type", 0);
                List<Uri> mSelected = PicturePickerUtils.obtainResult(data);
                boolean isOriginal = PicturePickerUtils.isOriginal(data);
                // For each picked URI: a pending message (type 1, sendType 1) with a fresh UUID is
                // added to the square fragment, an optional sound plays, the file is prepared and
                // uploaded in the background, and a SendPicture event is tracked.
                for (final Uri item : mSelected) {
                    MessageDB message = new MessageDB();
                    message.setType(1);
                    message.setCreatTime(System.currentTimeMillis());
                    // This id ties the pending message to the upload callback,
                    // afterSendPIctureError and afterSendSuccess, which all find the message by
                    // picture id.
                    pictureId = UUID.randomUUID().toString();
                    message.setId(pictureId);
                    message.setImgOriginUrl(item.toString());
                    message.setImgUrl(item.toString());
                    message.setSendType(1);
                    message.setAuthorId(AccountModel.getInstance().getAccount().getUser().getUser_id());
                    message.setUserId(AccountModel.getInstance().getAccount().getUser().getUser_id());
                    sendMessage(message, true, true);
                    if (CommonSharedPreference.getSwitchVoice()) {
                        PlayShorkUtils.playSound(this);
                    }
                    // Path lookup, compression and upload start run on the io scheduler. The
                    // subscriber's callbacks come back to the main thread; an error there marks
                    // the pending message failed (state 2).
                    observable = Observable.create(new Observable.OnSubscribe<String>() {
                        @Override
                        public void call(Subscriber<? super String> subscriber) {
                            Log.i("TAG", "create 现在的线程:" + Thread.currentThread().getName());
                            File mFile = new File(UploadUtil.getPath(MainActivity.this, item));
                            // Files are compressed unless the user chose the original. An
                            // OutOfMemoryError marks the message failed and returns without
                            // completing, so the subscriber's onCompleted does not run.
                            if (!isOriginal) {
                                try {
                                    mFile = Compressor.get(MainActivity.this)
                                            .load(mFile)
                                            .compress();
                                } catch (OutOfMemoryError e) {
                                    afterSendPIctureError(pictureId, "", 2);
                                    return;
                                }
                            }
                            // The upload outcome reaches the UploadUtil callback set in initUpQn,
                            // not this subscriber; onCompleted here only logs.
                            uploadUtil.uploadImage(Uri.fromFile(mFile), pictureId);
                            subscriber.onCompleted();
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());
                    observable.subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            Log.i("TAG", "onCompleted 现在的线程:" + Thread.currentThread().getName());
                        }

                        @Override
                        public void onError(Throwable e) {
                            afterSendPIctureError(pictureId, "", 2);
                        }

                        @Override
                        public void onNext(String s) {
                            Log.i("TAG", "onNext 现在的线程:" + Thread.currentThread().getName());
                        }
                    });
                    // Source 0 and the picker's method value go with the event; JSON and analytics
                    // failures are only printed.
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("Channel", "app");
                        properties.put("Source", 0);
                        properties.put("Method", type);
                        properties.put("Gender", AccountModel.getInstance().getAccount().getUser().getSex());
                        SensorsDataAPI.sharedInstance(this).track("SendPicture", properties);
                    } catch (InvalidDataException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError anywhere in the loop asks for garbage collection and shows a
                // retry toast; any other exception, such as one from a null data intent, is only
                // logged.
                System.gc();
                ToastUtils.showToast(this, "请稍后重试");
            } catch (Exception e) {
                Log.d("error", e);
            }
        }
    }

    /*发送之后成功*/
    public void afterSendPicture(ReturnPicture returnPicture) {
        // Saves the returned user, then after a random delay builds a received message (type 0,
        // sendType 0) from the server reply. The created time is in seconds and is multiplied by
        // 1000, so 1500000000 becomes 1500000000000 ms.
        mRealmUserUtils.saveUser(returnPicture.getExp_msg().getUser());
        // This Handler is bound to the looper of the calling thread, where the delayed message is
        // then built and sent.
        new Handler().postDelayed(() -> {
            MessageDB message = new MessageDB();
            message.setType(0);
            message.setCreatTime(Long.valueOf(returnPicture.getExp_msg().getPicture().getCreated()) * 1000);
            message.setId(UUID.randomUUID().toString());
            message.setSendType(0);
            message.setMessageId(returnPicture.getExp_msg().getMsg_id());
            message.setImgUrl(returnPicture.getExp_msg().getPicture().getThumbnail_url());
            message.setAuthorId(returnPicture.getExp_msg().getUser().getUser_id());
            message.setImgOriginUrl(returnPicture.getExp_msg().getPicture().getOrigin_url());
            message.setUserId(AccountModel.getInstance().getAccount().getUser().getUser_id());
            message.setPictureId(returnPicture.getPicture_id());
            sendMessage(message, true, true);
        }, (int) (Math.random() * 3000));

    }

    /*发送失败*/
    public void afterSendPIctureError(String pictureId, String pictureKey, int state) {
        // Updates the message with this picture id through the square fragment; callers in this
        // class pass state 2 for failure, and afterSendSuccess uses 0.
        squarefragment.changeMessageState(pictureId, pictureKey, state, "");
    }

    /*发送成功*/
    public void afterSendSuccess(String pictureId, String pictureKey, String messageId) {
        squarefragment.changeMessageState(pictureId, pictureKey, 0, messageId);
    }

    /**
     * Re-scales the image at the stored URI and uploads it again under the same picture id, so the
     * upload callback updates the original pending message; failures are only printed.
     */
    public void reSend(String urlString, String pictureId) {
        Uri uri = Uri.parse(urlString);
        try {
            File outputFile = photoOperate.scal(uri);
            uploadUtil.uploadImage(Uri.fromFile(outputFile), pictureId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All message display goes through the square fragment, which must already be set; isGetOrPush
     * and isScrollBottom are passed through unchanged.
     */
    public void sendMessage(MessageDB message, boolean isGetOrPush, Boolean isScrollBottom) {
        squarefragment.sendMessage(message, isGetOrPush, isScrollBottom);
    }

    /**
     * Starts the SendPicture analytics timer and records the first send time with profileSetOnce
     * before opening the picker; analytics exceptions do not block the picker.
     */
    public void onClickCamera() {
        try {
            SensorsDataAPI.sharedInstance(this).trackTimer("SendPicture");
            JSONObject newProperties = new JSONObject();
            newProperties.put("FirstSendTime", System.currentTimeMillis());
            SensorsDataAPI.sharedInstance(this).profileSetOnce(newProperties);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startPhotoPickActivity();
    }

    /**
     * Saves each non-null fragment under a fixed key; onCreate restores only the square, message
     * and live keys, because the drawer fragment comes from the layout.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (squarefragment != null) {
                getSupportFragmentManager().putFragment(outState, "squarefragment", squarefragment);
            }
            if (mineFragment != null) {
                getSupportFragmentManager().putFragment(outState, "mineFragment", mineFragment);
            }
            if (messagefragment != null) {
                getSupportFragmentManager().putFragment(outState, "messagefragment", messagefragment);
            }
            if (mLiveFragment != null) {
                getSupportFragmentManager().putFragment(outState, "mLiveFragment", mLiveFragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 修改性别成功后界面更改
     */
    public void afterChoose(@IntRange(from = 0, to = 2) int sexId) {
        mIvSexChoose.setText(items[sexId]);
        ToastUtils.showToast(this, "修改成功");
        sexNumber = sexId;
    }

    /**
     * Does nothing on devices without a camera. With permission granted it starts the helper's
     * intent; otherwise it requests CAMERA, and onRequestPermissionsResult starts the intent if
     * the user grants it.
     */
    public void showCameraAction() {
        if (MediaStoreCompat.hasCameraFeature(this)) {
            int hasCameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                if (mCameraIntentHelper != null) {
                    mCameraIntentHelper.startCameraIntent();
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        CAMERA_REQUEST);
            }
        }
    }

    /**
     * The helper reports capture results through these callbacks. A found photo is passed as a
     * real file path to the live fragment; not mounted, cannot take photo and logged exceptions
     * show toasts, and cancel or not found do nothing.
     */
    private void setupCameraIntentHelper() {
        mCameraIntentHelper = new CameraIntentHelper(this, new CameraIntentHelperCallback() {
            @Override
            public void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees) {
                if (photoUri != null) {
                    // The flag is saved before tracking, so only the first chat-room photo is
                    // tracked, even if tracking then fails.
                    if (!CommonSharedPreference.getFristChatroomPhoto()) {
                        CommonSharedPreference.saveFirstChatroomPhoto(true);
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put("Channel", "app");
                            properties.put("Source", 2);
                            properties.put("Method", 1);
                            properties.put("Gender", AccountModel.getInstance().getAccount().getUser().getSex());
                            SensorsDataAPI.sharedInstance(MainActivity.this).track("SendPicture", properties);
                        } catch (InvalidDataException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (mLiveFragment != null) {
                            mLiveFragment.sendImageMessage(FileUtils.getRealFilePath(MainActivity.this, photoUri), 0, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void deletePhotoWithUri(Uri photoUri) {
                // Removes the photo at this URI when it exists, using the helper's deletion
                // routine.
                BitmapHelper.deleteImageWithUriIfExists(photoUri, MainActivity.this);
            }

            @Override
            public void onSdCardNotMounted() {
                Toast.makeText(getApplicationContext(), "没找到存储未知，请插入SD卡重试...", Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onCanceled() {

            }

            @Override
            public void onCouldNotTakePhoto() {
                Toast.makeText(getApplicationContext(), "当前环境不能拍摄照片，请稍后重试...", Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onPhotoUriNotFound() {

            }

            @Override
            public void logException(Exception e) {
                Toast.makeText(getApplicationContext(), "出现未知错误，请重试...", Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Counts down 30 s in 1 s ticks: each tick shows the remaining whole seconds, for example
     * 12400 ms gives "(12)", and keeps the button disabled and grey. onFinish restores the enabled
     * style and the original text and icon.
     */
    public void startBoringCountDown() {
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTvBoring.setText("(" + millisUntilFinished / 1000 + ")");
                mRlBoring.setEnabled(false);
                mTvBoring.setTextColor(getResources().getColor(R.color.boring_none));
                Drawable drawable = getResources().getDrawable(R.drawable.boring_none);
                // setCompoundDrawables draws using the drawable's own bounds, so bounds are set to
                // its minimum size first; otherwise the icon would not appear.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTvBoring.setCompoundDrawables(drawable, null, null, null);
            }

            @Override
            public void onFinish() {
                mRlBoring.setEnabled(true);
                mTvBoring.setTextColor(getResources().getColor(R.color.take_photo));
                mTvBoring.setText("点我");
                Drawable drawable = getResources().getDrawable(R.drawable.dianwo);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTvBoring.setCompoundDrawables(drawable, null, null, null);
            }
        }.start();
    }

    /**
     * Delegates to the live fragment, which must already be set.
     */
    public void joinChatRoom() {
        mLiveFragment.joinChatRoom();
    }

    /**
     * Leaves the live chat room through the live fragment, which must already be set.
     */
    public void logoutChatRoom() {
        mLiveFragment.quitChatRoom();
    }

    /**
     * The filter dialog calls the presenter only for a changed choice, and afterChoose updates the
     * label when the change succeeds. The boring button needs the live fragment; its countdown
     * keeps the button disabled for 30 s, which blocks repeat taps.
     */
    @OnClick({R.id.iv_sex_choose, R.id.rl_boring})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_sex_choose:
                AlertDialogUtils.showHintdialog(this, items, position -> {
                    if (position != sexNumber) {
                        getPresenter().chooseReceiveSex(position);
                    }
                });
                break;
            case R.id.rl_boring:
                if (mLiveFragment != null) {
                    mLiveFragment.showTime();
                    startBoringCountDown();
                }
                break;
        }
    }
}
