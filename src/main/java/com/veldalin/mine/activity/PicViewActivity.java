/*
 * Shows one picture full screen, either a static image in a pinch-zoom view or a GIF, opened from
 * a thumbnail in another screen and animated out of that thumbnail's on-screen rectangle and back
 * into it on close. The launching intent supplies the image URL, an optional memory-cache key for
 * an instant preview, the thumbnail's rect, scale type and size, and an int "from" naming one of
 * four origins. That origin decides which buttons show, their labels, and what the more, share,
 * download and reply buttons do. Results go back through setResult: OK asks the caller to delete,
 * CANCELED means back, and a drawing result is forwarded from the doodle screen. finish is
 * overridden to play the reverse animation and only then call the real finish.
 */
package com.veldalin.mine.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veldalin.changeim.R;
import com.veldalin.database.MessageDB;
import com.veldalin.gallery.PickerActivity;
import com.veldalin.gallery.widget.PinchImageView;
import com.veldalin.global.AppApplication;
import com.veldalin.global.model.AccountModel;
import com.veldalin.login.BaseUiListener;
import com.veldalin.tool.AlertDialogUtils;
import com.veldalin.tool.DimenUtils;
import com.veldalin.tool.FileSaveHelp;
import com.veldalin.tool.HttpFileDownloader;
import com.veldalin.tool.ImageLoadTool;
import com.veldalin.tool.Log;
import com.veldalin.tool.OkHttpClientManager;
import com.veldalin.tool.ShareUtils;
import com.veldalin.tool.ToastUtils;
import com.veldalin.uikit.cache.FileUtil;
import com.veldalin.view.ShareDialog;
import com.jiuwuliao.drawing.DrawingActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.model.Message;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Request;

import pl.droidsonroids.gif.GifImageView;

/**
 * 回复 保存 举报
 */
public class PicViewActivity extends Activity {
    /**
     * Class name used as the page name for the analytics calls in onResume and onPause.
     */
    public final String NAME = getClass().getName();
    /**
     * One duration, in milliseconds, is shared by the background fade, the mask zoom and the
     * matrix animation, both opening and closing, so all three end together.
     */
    private static final long ANIM_TIME = 200;
    /**
     * Request code for the drawing screen, matched in onActivityResult.
     */
    private static final int REQUEST_DRAWING = 1001;

    @BindView(R.id.pic)
    PinchImageView mImageView;
    @BindView(R.id.gif)
    GifImageView mGif;
    @BindView(R.id.background)
    ImageView mBackground;
    @BindView(R.id.tv_more)
    TextView mTvMore;
    @BindView(R.id.tv_back)
    TextView mTvBack;
    @BindView(R.id.share)
    TextView mShare;
    @BindView(R.id.download)
    TextView mDownload;
    @BindView(R.id.reply)
    TextView mReply;
    @BindView(R.id.rl_bottom)
    RelativeLayout mRlBottom;
    @BindView(R.id.view_one)
    View mViewOne;
    @BindView(R.id.view_two)
    View mViewTwo;

    /**
     * Holds the current background fade; finish checks isRunning on it so repeated finish calls
     * during any fade, the opening one included, are ignored.
     */
    private ObjectAnimator mBackgroundAnimator;
    /**
     * Matrix that places the full-view image where the thumbnail showed it; built once after
     * layout and reused by finish to animate back. Null until the posted layout runnable has run.
     */
    private Matrix mThumbImageMatrix;
    /**
     * Thumbnail rect in the image view's own coordinates; the mask starts here on open and returns
     * here on close.
     */
    private RectF mThumbMaskRect;
    /**
     * Destination of the latest save, read by the download callback for its toast and the media
     * scan.
     */
    File mFile;
    /**
     * Values of the "from" extra. A missing extra gives -1, which matches none of them, so only
     * the shared behaviour applies.
     */
    public static final int SQUARE = 0;              //广场
    public static final int PRIVATECHAT = 1;         //私人聊天
    public static final int AVATAR = 2;              // 头像
    public static final int CHATROOM = 3;            //聊天室
    /**
     * Set only when from is SQUARE; supplies author id, send type and picture id.
     */
    MessageDB message;
    /**
     * Set only when from is CHATROOM; supplies the sender id.
     */
    Message mMessageRy;
    ShareDialog shareDialog;
    String image;
    /**
     * True while the top and bottom bars are on screen; each tap on the image flips it.
     */
    Boolean isFirst = true;
    /**
     * Assigned only in initView for SQUARE and CHATROOM and read only in those branches of
     * onClick.
     */
    Boolean isMyself;
    Bitmap bitmap;
    int from;
    boolean isGif;
    /**
     * Options of the more dialog; the tapped index maps back into this array.
     */
    String[] items;
    String nickname;
    /**
     * URL stored when a save must wait for the storage permission, so the permission callback can
     * retry it.
     */
    private String permissionUrl;
    private final int WRITE_EXTERNAL_STORAGE = 101;

    private Tencent mTencent;
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // QQ client used by the share dialog's callback.
        mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());

        image = getIntent().getStringExtra("image");
        String cacheKey = getIntent().getStringExtra("cache_key");
        Rect mThumbShowRect = getIntent().getParcelableExtra("rect");
        ImageView.ScaleType mThumbScaleType = (ImageView.ScaleType) getIntent().getSerializableExtra("scaleType");
        Point mThumbSize = getIntent().getParcelableExtra("thumbSize");
        from = getIntent().getIntExtra("from", -1);
        if (from == SQUARE) {
            message = getIntent().getParcelableExtra("message");
        } else if (from == CHATROOM) {
            mMessageRy = getIntent().getParcelableExtra("message");
        }
        // Falls back to "匿名用户" (anonymous user) when the account has no nickname.
        nickname = AccountModel.getInstance().getAccount().getUser().getNickname() == null ? "匿名用户" : AccountModel.getInstance().getAccount().getUser().getNickname();
        // Options for static images: cache in memory and on disk, and honour EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The layout must be inflated before ButterKnife.bind, or every bound view field stays
        // null.
        setContentView(R.layout.activity_pic_view);
        ButterKnife.bind(this);
        // The URL alone decides between the two image views; exactly one is made visible.
        if (ShareUtils.isGif(image)) {
            isGif = true;
            mImageView.setVisibility(View.GONE);
            mGif.setVisibility(View.VISIBLE);
        } else {
            isGif = false;
            mImageView.setVisibility(View.VISIBLE);
            mGif.setVisibility(View.GONE);
        }
        // Avatars get no toolbars; a tap on the image closes instead of toggling them.
        if (from == AVATAR) {
            mRlBottom.setVisibility(View.GONE);
            mTvMore.setVisibility(View.GONE);
        }
        // A cache key lets the already-decoded thumbnail bitmap show at once while the full image
        // loads.
        if (!TextUtils.isEmpty(cacheKey)) {
            bitmap = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
        }
        if (isGif) {
            // Drawing a recycled bitmap throws, so such a cached entry is skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                mGif.setImageBitmap(bitmap);
            }
            // The GIF is downloaded into the app cache dir; the callback receives the local path
            // as a String and shows it by file URI. On error the stack trace is printed and the
            // preview stays.
            OkHttpClientManager.downloadAsyn(image, AppApplication.getInstance().getCacheDir().getAbsolutePath(), new OkHttpClientManager.ResultCallback() {
                @Override
                public void onError(Request request, Exception e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Object response) {
                    String url = (String) response;
                    File file = new File(url);
                    Uri uri = Uri.fromFile(file);
                    mGif.setImageURI(uri);
                }
            });
        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                mImageView.setImageBitmap(bitmap);
            }
            // The loader replaces the preview once the full image is ready.
            ImageLoadTool.loadImage(mImageView, image, options);
        }
        // Posting waits until after layout, so getWidth, getHeight and getGlobalVisibleRect return
        // real values instead of zero.
        mImageView.post(() -> {
            mImageView.setAlpha(1f);
            mBackgroundAnimator = ObjectAnimator.ofFloat(mBackground, "alpha", 0f, 1f);
            mBackgroundAnimator.setDuration(ANIM_TIME);
            mBackgroundAnimator.start();

            Rect thumbViewShowGlobalRect = new Rect();
            mImageView.getGlobalVisibleRect(thumbViewShowGlobalRect);
            // The thumbnail rect arrives in screen coordinates; subtracting the view's global top
            // converts it vertically, e.g. a thumbnail top of 500 with the view starting at 75
            // becomes 425. Left and right are kept as given.
            mThumbShowRect.top -= thumbViewShowGlobalRect.top;
            mThumbShowRect.bottom -= thumbViewShowGlobalRect.top;

            mThumbMaskRect = new RectF(mThumbShowRect);

            RectF mImageViewContainerRect = new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight());
            // The mask jumps instantly (duration 0) to the thumbnail rect and then grows to the
            // whole view, so the picture seems to open out of the thumbnail's crop.
            mImageView.zoomMaskTo(mThumbMaskRect, 0);
            mImageView.zoomMaskTo(mImageViewContainerRect, ANIM_TIME);

            RectF mThumbShowMatchContainerRect = new RectF();
            // Where the thumbnail image lay inside its view under the thumbnail's scale type, e.g.
            // past the view's edges for a crop.
            PinchImageView.MathUtils.calculateScaledRectInContainer(new RectF(mThumbShowRect), mThumbSize.x, mThumbSize.y, mThumbScaleType, mThumbShowMatchContainerRect);

            RectF mImageViewMatchContainerRect = new RectF();
            // Where an image of the same size lands in the full view under FIT_CENTER.
            PinchImageView.MathUtils.calculateScaledRectInContainer(new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight()), mThumbSize.x, mThumbSize.y, ImageView.ScaleType.FIT_CENTER, mImageViewMatchContainerRect);

            mThumbImageMatrix = new Matrix();
            // Built from those two rects so that, as the outer matrix, it puts the full-view image
            // at the thumbnail's placement.
            PinchImageView.MathUtils.calculateRectTranslateMatrix(mImageViewMatchContainerRect, mThumbShowMatchContainerRect, mThumbImageMatrix);

            // Jump to the thumbnail placement, then animate to the identity matrix, which is the
            // image's normal fitted position.
            mImageView.outerMatrixTo(mThumbImageMatrix, 0);
            mImageView.outerMatrixTo(new Matrix(), ANIM_TIME);
        });
        // Hiding moves the top bar up 44dp and the bottom bar down 63dp; showing moves both back
        // to 0.
        if (isGif) {
            mGif.setOnClickListener(view -> {
                if (!isFirst) {
                    isFirst = true;
                    mTvMore.animate().translationY(DimenUtils.dip2px(0)).setInterpolator(new DecelerateInterpolator(2)).start();
                    mRlBottom.animate().translationY(DimenUtils.dip2px(0)).setInterpolator(new DecelerateInterpolator(2)).start();
                } else {
                    isFirst = false;
                    mTvMore.animate().translationY(DimenUtils.dip2px(-44)).setInterpolator(new DecelerateInterpolator(2)).start();
                    mRlBottom.animate().translationY(DimenUtils.dip2px(63)).setInterpolator(new DecelerateInterpolator(2)).start();
                }
            });
        } else {
            mImageView.setOnClickListener(view -> {
                if (from == AVATAR) {
                    finish();
                } else {
                    if (!isFirst) {
                        isFirst = true;
                        mTvMore.animate().translationY(DimenUtils.dip2px(0)).setInterpolator(new DecelerateInterpolator(2)).start();
                        mRlBottom.animate().translationY(DimenUtils.dip2px(0)).setInterpolator(new DecelerateInterpolator(2)).start();
                    } else {
                        isFirst = false;
                        mTvMore.animate().translationY(DimenUtils.dip2px(-44)).setInterpolator(new DecelerateInterpolator(2)).start();
                        mRlBottom.animate().translationY(DimenUtils.dip2px(63)).setInterpolator(new DecelerateInterpolator(2)).start();
                    }
                }
            });
        }

        // Runs after binding and after from and the message extras are read, since it uses both.
        initView();

    }

    /**
     * 初始化
     */
    public void initView() {
        // Square: the reply button shows only for other users' posts. Private chat: reply is
        // relabeled "涂鸦" (doodle) and opens the drawing screen. Chat room: the more button is
        // hidden; for the user's own picture only the share button stays, relabeled download,
        // otherwise share is relabeled report.
        if (from == SQUARE) {
            // A SQUARE launch needs a message with a non-null author id, because equals is called
            // on it.
            if (!message.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                isMyself = false;
            } else {
                isMyself = true;
            }
            if (isMyself) {
                mReply.setVisibility(View.GONE);
            } else {
                mReply.setVisibility(View.VISIBLE);
            }
        } else if (from == PRIVATECHAT) {
            mReply.setText("涂鸦");

        } else if (from == CHATROOM) {
            mTvMore.setVisibility(View.GONE);
            // A missing message or sender id counts as the user's own picture.
            if (mMessageRy != null && mMessageRy.getSenderUserId() != null && !mMessageRy.getSenderUserId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                isMyself = false;
            } else {
                isMyself = true;
            }
            if (isMyself) {
                mReply.setVisibility(View.GONE);
                mViewOne.setVisibility(View.GONE);
                mViewTwo.setVisibility(View.GONE);
                mDownload.setVisibility(View.GONE);
                mShare.setText("下载");
            } else {
                mReply.setVisibility(View.VISIBLE);
                mShare.setText("举报");
            }
        }
    }


    @Override
    public void finish() {
        // If a fade is running, the call does nothing, so double taps start only one close
        // animation.
        if (mBackgroundAnimator == null || !mBackgroundAnimator.isRunning()) {
            mRlBottom.setVisibility(View.GONE);
            mTvMore.setVisibility(View.GONE);
            // Fades from the current alpha, not from 1, so a partly faded background continues
            // smoothly.
            mBackgroundAnimator = ObjectAnimator.ofFloat(mBackground, "alpha", mBackground.getAlpha(), 0f);
            mBackgroundAnimator.setDuration(ANIM_TIME);
            mBackgroundAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The real finish waits for the fade to end; passing 0, 0 removes the window
                    // transition so only this animation plays.
                    PicViewActivity.super.finish();
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mBackgroundAnimator.start();
            // Mask and matrix animations exist only on the pinch view, so a GIF swaps back to it
            // for the close.
            if (isGif) {
                mImageView.setVisibility(View.VISIBLE);
                mGif.setVisibility(View.GONE);
            }
            // Reverse of the opening: the mask shrinks back to the thumbnail rect and the image
            // returns to its thumbnail placement.
            mImageView.zoomMaskTo(mThumbMaskRect, ANIM_TIME);
            mImageView.outerMatrixTo(mThumbImageMatrix, ANIM_TIME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(NAME);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(NAME);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Returns CANCELED with the original intent; super.onBackPressed then runs the overridden
        // finish.
        setResult(Activity.RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    /**
     * Without permission, the URL is stored and permission requested; the callback calls back
     * here. With it, the file is named by a 14-digit yyyyMMddHHmmss timestamp plus .jpg, so two
     * saves in the same second share a name.
     */
    private void savePicture(String url) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionUrl = url;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
        } else {
            FileSaveHelp help = new FileSaveHelp();
            java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            java.util.Date date = new java.util.Date();
            String str = sdf.format(date);
            String photoName = str + ".jpg";
            mFile = FileUtil.getDestinationInExternalPublicDir(help.getFileDownloadPath(), photoName);
            try {
                // On success the saved path is toasted and the media scanner is told about the
                // file so galleries list it; errors are posted to a main-looper handler so the
                // toast runs on the main thread.
                HttpFileDownloader.DownloadFile(new HttpFileDownloader.DownloadStatusListener() {
                    @Override
                    public void OnDownloadDone() {
                        Log.d("MainActivity", "done");
                        ToastUtils.showToast(PicViewActivity.this, "图片已保存到:" + mFile.getPath());
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mFile)));
                    }

                    @Override
                    public void OnError(final String filename, final Exception exception, final String error) {
                        Handler mHandler = new Handler(getApplicationContext().getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(PicViewActivity.this, "保存失败 " + error);
                            }
                        });
                    }

                    @Override
                    public void OnProgress(HttpFileDownloader.DownloadProgress downloadProgress) {

                    }
                }, new URL(url), mFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(PicViewActivity.this, "保存失败 " + e.getMessage());
            }


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE: {
                // Only the first entry is checked, since exactly one permission was requested.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePicture(permissionUrl);
                } else {
                    ToastUtils.showToast(this, "没有权限，不能下载");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished drawing is passed on to this screen's caller as RESULT_DRAWING with the
        // drawing's data; any other result leaves the viewer open.
        if (requestCode == REQUEST_DRAWING) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(PickerActivity.RESULT_DRAWING, data);
                finish();
            }
        }
    }

    @OnClick({R.id.tv_more, R.id.tv_back, R.id.share, R.id.download, R.id.reply})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_more:    //删除 举报
                // In the square the owner sees one item and others see two. Delete acts only when
                // the message's send type is 0, returning OK with the message so the caller can
                // remove it; otherwise the dialog closes without effect.
                if (from == SQUARE) {
                    if (isMyself) {
                        items = new String[]{
                                "删除"
                        };
                    } else {
                        items = new String[]{
                                "删除",
                                "举报"
                        };
                    }
                    AlertDialogUtils.showHintdialog(this, items, new AlertDialogUtils.ClickCallBack() {

                        @Override
                        public void clickPosition(int idex) {
                            if (isMyself) {
                                switch (idex) {
                                    case 0://删除
                                        //删除图片
                                        if (message.getSendType() == 0) {
                                            Intent intent = getIntent();
                                            intent.putExtra("message", message);
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                        break;
                                }
                            } else {
                                switch (idex) {
                                    case 0://删除
                                        //删除图片
                                        if (message.getSendType() == 0) {
                                            Intent intent = getIntent();
                                            intent.putExtra("message", message);
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                        break;
                                    case 1://举报
                                        // Opens the report screen for this post with the author
                                        // and picture ids and type 2.
                                        ReportActivity.startActivity(PicViewActivity.this, message.getAuthorId(), message.getPictureId(), 2);
                                        break;
                                }
                            }
                        }
                    });
                } else if (from == PRIVATECHAT) {
                    // In private chat delete returns OK with the launching intent unchanged and
                    // closes.
                    items = new String[]{
                            "删除"
                    };
                    AlertDialogUtils.showHintdialog(this, items, new AlertDialogUtils.ClickCallBack() {

                        @Override
                        public void clickPosition(int idex) {
                            Intent intent = getIntent();
                            switch (idex) {
                                case 0://删除
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.tv_back:
                // The click sound is played by hand on the image view.
                mImageView.playSoundEffect(SoundEffectConstants.CLICK);
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                break;
            case R.id.share:
                // In a chat room this button saves the user's own picture and reports anyone
                // else's, with type 1.
                if (from == CHATROOM) {
                    if (isMyself) {
                        savePicture(image);
                    } else {
                        if (mMessageRy != null && !TextUtils.isEmpty(mMessageRy.getSenderUserId())) {
                            ReportActivity.startActivity(PicViewActivity.this, mMessageRy.getSenderUserId(), mMessageRy.getSenderUserId(), 1);
                        }
                    }
                } else {
                    // The dialog is built once and reused; its callback gets a local image path
                    // and shares it to QQ with req_type 5.
                    if (shareDialog == null) {
                        shareDialog = new ShareDialog(this, url -> {
                            Bundle params = new Bundle();
                            params.putString("imageLocalUrl", url);
                            params.putString("appName", getResources().getString(com.veldalin.gallery.R.string.app_name));
                            params.putInt("req_type", 5);
                            mTencent.shareToQQ(PicViewActivity.this, params, new BaseUiListener());
                        });
                    }
                    // Recomputed here and shadows the field of the same name.
                    String nickname = AccountModel.getInstance().getAccount().getUser().getNickname() == null ? "匿名用户" : AccountModel.getInstance().getAccount().getUser().getNickname();
                    // Square shares pass the author's id, the user's own id when mine, and flag 0;
                    // every other origin passes no owner, an empty id and flag 1.
                    if (from == SQUARE) {
                        if (isMyself) {
                            shareDialog.setUrl(image, nickname, isMyself, AccountModel.getInstance().getAccount().getUser().getUser_id(), 0);
                        } else {
                            shareDialog.setUrl(image, nickname, isMyself, message.getAuthorId(), 0);
                        }
                    } else {
                        shareDialog.setUrl(image, nickname, false, "", 1);
                    }
                    shareDialog.show();
                }
                break;
            case R.id.download:
                savePicture(image);
                break;
            case R.id.reply://发送私信 涂鸦
                // Reply opens a chat with the square author unless it is the user, or with the
                // chat-room sender; for private chat it opens the drawing screen.
                if (from == SQUARE) {
                    if (!message.getAuthorId().equals(AccountModel.getInstance().getAccount().getUser().getUser_id())) {
                        // start ChatActivity
                        ChatActivity.startActivity(PicViewActivity.this, message.getAuthorId(), image, ChatActivity.SQUARE);
                    }
                } else if (from == PRIVATECHAT) {
                    // The incoming intent is reused and retargeted, so all its extras go to the
                    // drawing screen along with the background image; the result arrives under
                    // REQUEST_DRAWING.
                    Intent intent = getIntent();
                    intent.setClass(PicViewActivity.this, DrawingActivity.class);
                    intent.putExtra("ARGUMENT_BACKGROUND_IMAGE", image);
                    startActivityForResult(intent, REQUEST_DRAWING);
                } else if (from == CHATROOM) {
                    if (!TextUtils.isEmpty(mMessageRy.getSenderUserId())) {
                        // start ChatActivity
                        ChatActivity.startActivity(PicViewActivity.this, mMessageRy.getSenderUserId(), image, ChatActivity.CHATROOM);
                    }
                }
                break;
        }
    }
}
