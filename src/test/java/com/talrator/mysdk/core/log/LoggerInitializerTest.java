/*
 * Starts a process and the splash so logging is set up, then picks lines from ShadowLog by message
 * prefix. The lines are joined as level, tag and text and compared against exact lists, so an
 * extra or a missing line fails too.
 */
package com.talrator.mysdk.core.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.activity.MySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Once the SDK has started, the lines of its Loggers reach android.util.Log at their own level. */
@RunWith(RobolectricTestRunner.class)
public class LoggerInitializerTest {

    @Test
    public void loggerLinesReachAndroidLogAtTheirLevel() throws Exception {
        Host.startProcess();
        Robolectric.buildActivity(MySplashActivity.class).setup();
        assertEquals("[" + Log.INFO + " MySDK_Common Privacy Policy not accepted, going to show dialog]",
                logged("Privacy Policy").toString());

        // One line per level, each under a different LogTag, so the expected list pins both the
        // level mapping and the MySDK_ tag for each LogTag.
        Logger logger = Logger.getLogger(LoggerInitializerTest.class);
        logger.v(LogTag.BILLING, "line v");
        logger.d(LogTag.LOGIN, "line d");
        logger.i(LogTag.ADS, "line i");
        logger.w(LogTag.COMMON, "line w");
        logger.e(LogTag.ANTIADDICTION, "line e");
        assertEquals("[" + Log.VERBOSE + " MySDK_Billing line v, " + Log.DEBUG + " MySDK_Login line d, "
                        + Log.INFO + " MySDK_Ads line i, " + Log.WARN + " MySDK_Common line w, "
                        + Log.ERROR + " MySDK_AntiAddiction line e]",
                logged("line ").toString());
    }

    /**
     * Keeps the lines in ShadowLog order, which the expected strings depend on.
     */
    private static List<String> logged(String start) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(start)) {
                // The level is Log's int constant, so VERBOSE through ERROR appear as numbers in
                // the joined string.
                lines.add(item.type + " " + item.tag + " " + item.msg);
            }
        }
        return lines;
    }
}
