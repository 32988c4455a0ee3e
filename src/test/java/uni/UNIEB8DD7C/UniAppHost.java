/*
 * Runs the plug-in modules under Robolectric as a test-side host. start builds everything and
 * clears the shared static state; call turns one text line into a reflective JS method call and
 * then settles. settle repeats rounds until the main looper, dialogs, consent requests, started
 * services and background tasks are all quiet. JobsTest reads and sets the static fields (MODULES,
 * ANSWERS, activity, deny) between calls, so start must run first. Each callback's first answer is
 * appended to ANSWERS in arrival order.
 */
package uni.UNIEB8DD7C;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import device.StartedServices;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does the uni-app host's part. It reads the plug-in registration, runs its hook and
 * creates each module with an instance on a started Activity; then, for each line of -Dcalls=FILE
 * ({@code Module.method(json, ...)}, or an Activity's class name to open it as WeChat does), it
 * calls the JS method, prints each answer, and plays the user and Android until nothing is left
 * to do: confirms the dialog, answers the capture consent (refused with -Dconsent=deny), runs
 * started services, posts and background tasks. External storage is -Dstorage (target/storage).
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Keyed by the registration name, such as "ScreenShot". Insertion order is the order in which
     * answerConsent hands results to the modules.
     */
    static final Map<String, UniModule> MODULES = new LinkedHashMap<>();
    static final List<Object> ANSWERS = new ArrayList<>();
    /**
     * Counts background tasks that were submitted and have not yet finished; settle waits for it
     * to reach zero.
     */
    private static final AtomicInteger TASKS = new AtomicInteger();
    static Activity activity;
    /**
     * When true, consent is answered with RESULT_CANCELED and no data. start sets it from the
     * property again, so a test must set it after start.
     */
    static boolean deny;

    @Test
    public void run() throws Exception {
        start();
        // The calls property is required: without it System.getProperty gives null and Paths.get
        // throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                call(line.trim());
            }
        }
    }

    static void start() throws Exception {
        // Points Robolectric's external files folder at a real directory, so files the modules
        // write can be read back from disk. A relative path is resolved against the working
        // directory.
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR",
                Paths.get(System.getProperty("storage", "target/storage")).toAbsolutePath());
        // AsyncTasks run on the real thread pool instead of Robolectric's paused executor. Each is
        // counted until it ends, and the finally block decrements the count even when a task
        // throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
        StartedServices.reset();
        MODULES.clear();
        ANSWERS.clear();
        deny = "deny".equals(System.getProperty("consent"));
        // setup takes the Activity through create, start and resume, so its window exists for
        // shots.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject registration = JSON.parseObject(new String(
                activity.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8));
        for (JSONObject plugin : registration.getJSONArray("nativePlugins").toJavaList(JSONObject.class)) {
            // A hook class is optional. When present, it is created with its no-argument
            // constructor and given the Application; for example, Tools stores it for getFileName.
            if (plugin.containsKey("hooksClass")) {
                ((UniAppHookProxy) Class.forName(plugin.getString("hooksClass")).getConstructor().newInstance())
                        .onCreate(activity.getApplication());
            }
            for (JSONObject module : plugin.getJSONArray("plugins").toJavaList(JSONObject.class)) {
                UniModule instance = (UniModule) Class.forName(module.getString("class")).getConstructor().newInstance();
                // Every module gets an instance around the Activity, so its context unwraps to an
                // Activity.
                instance.mUniSDKInstance = new AbsSDKInstance(activity);
                MODULES.put(module.getString("name"), instance);
            }
        }
    }

    static void call(String line) throws Exception {
        int open = line.indexOf('(');
        // A line without "(" is taken as an Activity class name to open.
        if (open < 0) {
            Activity opened = Robolectric.buildActivity(Class.forName(line).asSubclass(Activity.class)).setup().get();
            print(line + " -> " + (opened.isFinishing() ? "opened and closed" : "opened"));
            return;
        }
        String name = line.substring(0, open);
        try {
            // The module name is the text before the first dot. An unknown name gives a null
            // module, and the resulting NullPointerException is caught below and printed.
            UniModule module = MODULES.get(name.substring(0, name.indexOf('.')));
            // The first @UniJSMethod whose name ends the call name is chosen; for example,
            // "ScreenShot.screenShot" matches screenShot.
            Method method = Arrays.stream(module.getClass().getMethods())
                    .filter(m -> m.isAnnotationPresent(UniJSMethod.class) && name.endsWith("." + m.getName()))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException(name));
            // The text between the first "(" and the last ")" becomes a JSON array, so
            // "X.m({\"width\":80})" gives [{"width":80}].
            JSONArray args = JSON.parseArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Parameter i takes array element i, so a callback's position uses up an index
                // too. A missing element throws and is printed.
                values[i] = types[i] == UniJSCallback.class ? callback(name) : args.getObject(i, types[i]);
            }
            // settle runs only after an invoke that did not throw. A failure is printed, not
            // rethrown, so a test notices it only through a missing answer.
            method.invoke(module, values);
            settle();
        } catch (InvocationTargetException e) {
            // Prints the module's own exception rather than the reflection wrapper.
            print(name + " !! " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            print(name + " !! " + e);
        }
    }

    /**
     * A page's callback: its first answer is printed and kept, later ones are dropped as uni-app
     * drops them.
     */
    static UniJSCallback callback(String name) {
        // A one-element array, because the lambda cannot reassign a local.
        boolean[] spent = {false};
        return data -> {
            if (!spent[0]) {
                spent[0] = true;
                ANSWERS.add(data);
                print(name + " -> " + JSON.toJSONString(data));
            }
        };
    }

    static void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after 60 seconds of wall time, sleeping 10 ms between rounds.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            looper.runToEndOfTasks();
            // The non-short-circuit | runs all three steps every round, since any of them may
            // queue work for another. The loop returns only after a round in which none acted, no
            // task is running and nothing is scheduled.
            if (!(pressDialog() | answerConsent() | StartedServices.run()) && TASKS.get() == 0
                    && looper.getNextScheduledTaskTime().isZero()) {
                return;
            }
        }
    }

    static boolean pressDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked. Once pressed and dismissed, isShowing is false, so it
        // is not pressed twice.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        // Always the confirm button; for Tools.showTestDialog this runs the listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }

    /**
     * The user answers the capture consent screen; uni-app hands the result to every module.
     */
    static boolean answerConsent() {
        // getNext removes the request, so each consent request is answered once.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        // A refusal sends null data and RESULT_CANCELED, and ShadowMediaProjectionManager gives no
        // projection for either.
        Intent data = deny ? null : new Intent();
        MODULES.forEach((name, module) -> {
            try {
                // Every module receives every result, whichever module asked. An exception is
                // printed per module, so the modules after it still receive the result.
                module.onActivityResult(request.requestCode, deny ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            } catch (RuntimeException e) {
                print(name + ".onActivityResult !! " + e);
            }
        });
        return true;
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
