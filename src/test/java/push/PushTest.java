package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.scan.AppContext;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import com.example.wlbsdt.Fixtures;
import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.PushMessageService;

import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    PushManager pm = PushManager.getInstance();
    Context app;

    @Before
    public void setUp() {
        Fixtures.reset(true);
        app = Fixtures.app();
        Fixtures.pref("ServerUrl", "http://127.0.0.1:9");
        pm.waiting.clear();
        pm.inFlight = 0;
        pm.requests.clear();
    }

    MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    OtherActivity other() {
        return Robolectric.buildActivity(OtherActivity.class, new Intent().putExtra("url", "http://127.0.0.1:9/o").putExtra("title", "t")).setup().get();
    }

    /**
     * Runs only tasks already due and doesn't move the clock; delayed retries need idleFor.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consent sets both the stored preference and the stub flag; without the flag, the stub
     * reports every alias call as push stopped.
     */
    void consent() {
        Fixtures.pref("JCollectionAuth", "true");
        JCollectionAuth.setAuth(app, true);
    }

    @Test
    public void setAliasFromMainPageReachesJPushOneAtATime() {
        MainActivity main = main();
        // Neither the call before consent nor the call from OtherActivity takes a sequence number.
        int s = PushManager.sequence;
        main.jsBridge.setAlias("none");
        consent();
        other().jsBridge.setAlias("other");
        assertEquals(s, PushManager.sequence);
        AppContext.currentPage = "main";
        // The two calls take s+1 and s+2. Only the first is sent, so inFlight holds s+1 while
        // stu02 waits. Idling delivers the result for stu01; stu02 is then sent and completed,
        // leaving stu02 as the alias and nothing pending.
        main.jsBridge.setAlias("stu01");
        main.jsBridge.setAlias("stu02");
        assertEquals(s + 2, PushManager.sequence);
        assertEquals("stu01", pm.requests.get(s + 1).alias);
        assertEquals(2, pm.requests.get(s + 1).value);
        assertEquals(s + 1, pm.inFlight);
        idle();
        assertEquals("stu02", JPushInterface.alias);
        assertEquals(0, pm.requests.size());
        assertEquals(0, pm.inFlight);
    }

    @Test
    public void aliasErrorsRetryOrComplete() {
        MainActivity main = main();
        consent();
        // With push stopped, the stub reports failure for x while y waits behind it.
        JPushInterface.stopped = true;
        int s = PushManager.sequence;
        main.jsBridge.setAlias("x");
        main.jsBridge.setAlias("y");
        // A 6002 result keeps request s+1 both in flight and in the map instead of dropping it.
        new PushMessageService().onAliasOperatorResult(app, new JPushMessage(s + 1, "x", 6002));
        assertEquals(s + 1, pm.inFlight);
        assertNotNull(pm.requests.get(s + 1));
        JPushInterface.stopped = false;
        // Idling lets y through, but x stays stored until the clock moves 60 seconds; then it is
        // sent again and completes.
        idle();
        assertEquals("y", JPushInterface.alias);
        assertNull(pm.requests.get(s + 2));
        assertEquals("x", pm.requests.get(s + 1).alias);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("x", JPushInterface.alias);
        assertEquals(0, pm.requests.size());
        // After Fixtures.reset(false), the same 6002 code leaves nothing in flight.
        Fixtures.reset(false);
        main.jsBridge.setAlias("z");
        new PushMessageService().onAliasOperatorResult(app, new JPushMessage(s + 3, "z", 6002));
        assertEquals(0, pm.inFlight);
    }

    @Test
    public void tagResultWithoutTagsCompletesTheRequest() {
        MainActivity main = main();
        consent();
        int s = PushManager.sequence;
        main.jsBridge.setAlias("x");
        // A tag result with null tags and code 0 also completes the pending alias request.
        new PushMessageService().onTagOperatorResult(app, new JPushMessage(s + 1, null, 0));
        assertNull(pm.requests.get(s + 1));
        assertEquals(0, pm.inFlight);
    }

    NotificationMessage note(String extras) {
        NotificationMessage m = new NotificationMessage();
        m.notificationExtras = extras;
        return m;
    }

    void click(String extras) {
        new PushMessageService().onNotifyMessageOpened(app, note(extras));
    }

    void assertOpened(Intent i, Class<?> cls) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/n", i.getStringExtra("url"));
        assertEquals("消息通知", i.getStringExtra("title"));
    }

    @Test
    public void notificationClickSetsBadgeAndOpensUrl() {
        // applyCount arrives as a JSON string and becomes badge number 3.
        String json = "{\"applyCount\":\"3\",\"url\":\"http://127.0.0.1:9/n\"}";
        MainActivity main = main();
        // Takes any start recorded before the click off the queue, so the next read returns the
        // click's start.
        shadowOf(main).getNextStartedActivity();
        click(json);
        assertEquals(3, JPushInterface.badge);
        assertOpened(shadowOf(main).getNextStartedActivity(), OtherActivity.class);
        OtherActivity other = other();
        shadowOf(other).getNextStartedActivity();
        click(json);
        assertOpened(shadowOf(other).getNextStartedActivity(), OtherActivity.class);
        // With no current page, the start goes through the application context to MainActivity,
        // with exactly NEW_TASK and CLEAR_TOP set.
        AppContext.currentPage = "";
        click(json);
        Intent i = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertOpened(i, MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        JPushInterface.badge = 0;
        // Unparsable extras change no badge and start nothing.
        click("{bad");
        assertEquals(0, JPushInterface.badge);
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
    }

    @Test
    public void customMessageAndRegistrationAreBroadcast() {
        CustomMessage m = new CustomMessage();
        m.message = "hello";
        new PushMessageService().onMessage(app, m);
        new PushMessageService().onRegister(app, "rid1");
        java.util.List<Intent> sent = shadowOf((android.app.Application) app).getBroadcastIntents();
        // The last two broadcasts are the message and the registration id, in call order, on the
        // same action; only their msg or rid extra differs.
        Intent msg = sent.get(sent.size() - 2), rid = sent.get(sent.size() - 1);
        assertEquals("com.jiguang.demo.message", msg.getAction());
        assertEquals("hello", msg.getStringExtra("msg"));
        assertEquals("com.jiguang.demo.message", rid.getAction());
        assertEquals("rid1", rid.getStringExtra("rid"));
    }
}
