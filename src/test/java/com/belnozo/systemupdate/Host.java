package com.belnozo.systemupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IRecoverySystem;
import android.os.Looper;

import com.belnozo.interfaces.device.IDeviceManager;
import com.belnozo.standin.DeviceService;
import com.belnozo.standin.RecoveryService;
import com.belnozo.utils.DirUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The host's part of a run under Robolectric, as Android would do it: the device's stand-in
 * services are published, every recorded service start goes to one SystemUpgradeService, recorded
 * activities are opened and destroyed once finished, and the main looper idles while AsyncTasks finish.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private SystemUpgradeService service;
    private int startId;

    public Host() {
        ShadowServiceManager.addBinderService("device", IDeviceManager.class, new DeviceService());
        ShadowServiceManager.addBinderService("recovery", IRecoverySystem.class, new RecoveryService());
        // Each run starts with an empty download cache folder, where action.prop goes.
        DirUtils.deleteDir(Environment.getDownloadCacheDirectory());
        Environment.getDownloadCacheDirectory().mkdirs();
        // On the device, external storage is a view of the data directory's media folder.
        File media = new File(SystemUpgradeUtils.MEDIA_STORAGE_DIR);
        media.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(media.toPath());
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the app until it waits for the user: services, AsyncTasks and the main looper. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.setupService(SystemUpgradeService.class);
                }
                service.onStartCommand(start, 0, ++startId);
                busy = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    it.remove();
                    busy = true;
                }
            }
        }
    }

    /** Opens the activity that the app started first and that is not open yet, or returns null. */
    public Activity openStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /** Opens the activity that the intent names, as Android would. */
    public Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }
}
