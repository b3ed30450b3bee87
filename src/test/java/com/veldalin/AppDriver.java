package com.veldalin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import butterknife.internal.DebouncingOnClickListener;
import com.veldalin.global.model.Account;
import com.veldalin.global.model.AccountModel;
import com.veldalin.global.model.AccountPreferences;
import com.veldalin.global.model.AccountRepository;
import com.veldalin.message.RongIMContext;
import com.veldalin.tool.ChatRoomTool;
import com.veldalin.tool.CommonSharedPreference;
import com.veldalin.tool.LocationUtilsBaidu;
import com.veldalin.tool.RxBus;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import rx.Subscription;
import rx.plugins.RxJavaHooks;
import stubserver.ServerState;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android does: the manifest's launcher activity, then every activity the
 * app starts, with the main looper's clock moved on by hand.
 */
public class AppDriver {

    /** What the app has subscribed to since the last reset. */
    private static final Set<Subscription> subscriptions = ConcurrentHashMap.newKeySet();

    /**
     * Robolectric keeps the app's classes, and so their static fields, from one test to the next:
     * the singletons that hold a context or a session are made anew for this test's application,
     * as a new process would, and the server stand-in starts empty. Call it first in each test.
     */
    public static ServerState reset() throws Exception {
        // The earlier test's app may still wait on the server: its answers would reach this
        // test's singletons (a 40001 from the emptied server signs the new account out), so its
        // subscriptions end here, as its process would have ended.
        for (Subscription subscription : subscriptions) {
            subscriptions.remove(subscription);
            subscription.unsubscribe();
        }
        RxJavaHooks.setOnObservableReturn(subscription -> {
            subscriptions.add(subscription);
            return subscription;
        });
        Context app = RuntimeEnvironment.getApplication();
        Constructor<AccountPreferences> preferences =
                AccountPreferences.class.getDeclaredConstructor(Context.class, String.class);
        preferences.setAccessible(true);
        setStatic(Class.forName(AccountPreferences.class.getName() + "$AccountPreferencesHolder"),
                "sPreferences", preferences.newInstance(app, "account"));
        setStatic(AccountRepository.class, "sInstance", null);
        setStatic(AccountModel.class, "sInstance", null);
        setStatic(CommonSharedPreference.class, "share_pf", null);
        setStatic(RxBus.class, "sDefault", null);
        setStatic(LocationUtilsBaidu.class, "mInstance", null);
        setStatic(ChatRoomTool.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // ButterKnife's click guard: a click whose re-enabling post a past test never ran would
        // swallow this test's clicks.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        setStatic(RongIMContext.class, "sInstance", null);
        RongIMContext.init(app);
        ServerState state = StubServer.start();
        state.reset();
        return state;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Signs a new server user in on this device, as a login does; returns the user's id. */
    public static String signIn(ServerState state, String account, String nickname, int sex) {
        String id = state.createUser(account, "password1", nickname, sex);
        Map<String, Object> session = state.openSession(id, "device",
                UmengRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        AccountModel.getInstance().setAccount(mapper.convertValue(session, Account.class));
        return id;
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, or returns null if it started none. */
    public static Activity next(Activity from) throws Exception {
        Intent intent;
        do { // permission requests are passed over
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : start(intent);
    }

    /** The back key: the activity finishes, and Android pauses, stops and destroys it. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle(20);
        }
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
