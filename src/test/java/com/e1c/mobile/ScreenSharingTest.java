package com.e1c.mobile;

import static com.e1c.mobile.VideoCallsTest.list;
import static com.e1c.mobile.VideoCallsTest.next;
import static com.e1c.mobile.VideoCallsTest.nextJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.e1c.mobile.videocalls.RTCProcessImpl;
import com.e1c.mobile.videocalls.WebRtcContext;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import webrtchost.FakeCamera;
import webrtchost.ShadowScreenCapturerAndroid;
import webrtchost.ShadowYuvImage;
import webrtchost.WebRtcHost;

/** Screen sharing between two call processes, the views native shows calls in, the call service and its audio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSharingTest extends AppRun {

    @Before
    public void setUp() {
        startApp(null);
        VideoCallsTest.prepare(app);
    }

    @After
    public void tearDown() throws Exception {
        WebRtcHost.reset();
        ReflectionHelpers.setStaticField(WebRtcContext.class, "instance", null);
        FakeCamera.last = null;
        ShadowScreenCapturerAndroid.last = null;
    }

    static Bitmap shown(UIRTCScreenRendererView view) {
        idle();
        return view.contentImage == null ? null : (Bitmap) view.contentImage.image;
    }

    @Test
    public void sharedScreenReachesTheOtherPeerAndItsView() throws Exception {
        RTCProcessImpl a = new RTCProcessImpl(), b = new RTCProcessImpl();
        a.sendMessage("{type:'makeLocalStream',peerId:1}");
        b.sendMessage("{type:'makeLocalStream',peerId:2}");
        next(a, 3);
        next(b, 3);
        a.sendMessage("{type:'makeScreenStream',peerId:5}");
        a.sendMessage("{type:'connect',peerId:10,localPeerId:5,connType:3}");
        assertEquals(list("onNewMediaStream peerId=5", "onNewMediaStream peerId=10"), next(a, 2));
        JSONObject offer = nextJson(a);
        nextJson(a);
        b.sendMessage("{type:'receive',peerId:20,localPeerId:2,connType:3}");
        next(b);
        b.sendMessage(offer.put("type", "setSDPOffer").put("peerId", 20).toString());
        next(b);
        JSONObject answer = nextJson(b);
        nextJson(b);
        a.sendMessage(answer.put("type", "setSDPAnswer").put("peerId", 10).toString());
        next(a);

        // Native asks from its own thread; the consent screen answers on the main thread.
        Future<?> asked = VideoCallsTest.poller.submit(() -> a.sendMessage("{type:'startScreenSharing'}"));
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult consent = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(9000, consent.requestCode);
        shadowOf(app).receiveResult(consent.intent, Activity.RESULT_OK, new android.content.Intent());
        asked.get(5, TimeUnit.SECONDS);
        assertEquals("onLocalScreenSharing peerId=1 enabled=true", next(a));
        assertEquals("onRemoteScreenSharing peerId=20 enabled=true", next(b));

        b.sendMessage("{type:'openScreenStream',peerId:20}");
        ShadowScreenCapturerAndroid screen = ShadowScreenCapturerAndroid.last;
        assertEquals("onOpenScreen peerId=20 videoTrack=20 width=" + screen.width + " height=" + screen.height + " dpi="
                + Utils.getScreenDpi(), next(b));
        UIRTCScreenRendererView view = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(0x1234);
        view.setScreenTrack(21);
        view.setScreenTrack(20);
        Bitmap bitmap = shown(view);
        assertEquals(screen.width, bitmap.getWidth());
        // The picture's shade at (100, 60) is 160 (JPEG leaves it a little off).
        assertEquals(160, bitmap.getPixel(100, 60) & 0xff, 8);

        // A conversion that fails once doesn't stop the next pictures.
        ShadowYuvImage.failNext = true;
        screen.show(60);
        assertTrue(waitFor(() -> {
            screen.show(60);
            return Math.abs((shown(view).getPixel(100, 60) & 0xff) - 220) < 8;
        }));

        b.sendMessage("{type:'closeScreenStream',peerId:20}");
        assertEquals("onCloseScreen peerId=20", next(b));
        a.sendMessage("{type:'stopScreenSharing'}");
        assertEquals("onLocalScreenSharing peerId=1 enabled=false", next(a));
        assertEquals(list("onCloseScreen peerId=20", "onRemoteScreenSharing peerId=20 enabled=false"), next(b, 2));
        assertTrue(screen.disposed);
        // The next stats poll after sharing stopped.
        a.sendMessage("{type:'updatePeersStats'}");
        a.sendMessage("{type:'stopScreenSharing'}");
    }
}
