package com.renvanex.ymnsdk.googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.feature.protocol.YFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host SDK's part under Robolectric. It builds the game's Activity, installs the
 * stand-in of Play's billing service with the catalogue -Dproducts (default stubs/products.json),
 * loads the plug-in, inits it and calls the job -Dcall: a plug-in function by its {@link YFunction}
 * name with the arguments -Dargs (split at '|'), or pay with the options -Dpay.KEY=VALUE.
 * Every log line is printed; results show as "result CODE MESSAGE". Run: mvn test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** Creates the game's Activity with the given stand-in as Play's billing service, and inits the plug-in in it. */
    static GooglePlayInterface start(InAppBillingService play) throws PackageManager.NameNotFoundException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, play);
        GooglePlayInterface plugin = new GooglePlayInterface();
        plugin.onInit(activity);
        return plugin;
    }

    /** Runs the main looper until done, or for at most the given time. */
    static void idle(long millis, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    /** The results that the plug-in handed to the game so far. */
    static List<String> results() {
        List<String> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(YmnPaymentInterface.RESULT_TAG)) {
            results.add(item.msg);
        }
        return results;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String catalogue = new String(Files.readAllBytes(Paths.get(System.getProperty("products", "stubs/products.json"))), StandardCharsets.UTF_8);
        GooglePlayInterface plugin = start(new InAppBillingService(catalogue));
        idle(5000, () -> !results().isEmpty());
        String call = System.getProperty("call", "");
        if (call.equals("pay")) {
            Map<String, String> options = new HashMap<>();
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("pay.")) {
                    options.put(key.substring(4), System.getProperty(key));
                }
            }
            plugin.pay(options);
        } else if (!call.isEmpty()) {
            String args = System.getProperty("args", "");
            for (Method method : plugin.getClass().getMethods()) {
                YFunction function = method.getAnnotation(YFunction.class);
                if (function != null && function.name().equals(call)) {
                    method.invoke(plugin, (Object[]) (args.isEmpty() ? new String[0] : args.split("\\|")));
                }
            }
        }
        int before = results().size();
        idle(5000, () -> results().size() > before);
        Log.i("ExampleHost", "done: " + results());
    }
}
