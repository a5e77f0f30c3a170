/*
 * Two call processes are driven only by JSON strings through sendMessage, and their replies are
 * read back in order with VideoCallsTest's next and nextJson, so every test must drain the
 * messages each step produces before expecting the next one. Screen sharing follows a fixed order:
 * local streams, a screen stream, then a full offer/answer exchange, and only then the consent
 * request. Native-facing views are created by id and bound to tracks by id. The call service is
 * reached through reflection and checked by its notification, its service binding and the
 * AudioManager state. A padded I420 frame is converted directly. Static WebRTC state is cleared
 * after each test so captured objects from one test can't leak into the next.
 */
package com.e1c.mobile;

import static com.e1c.mobile.VideoCallsTest.list;
import static com.e1c.mobile.VideoCallsTest.next;
import static com.e1c.mobile.VideoCallsTest.nextJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.graphics.Bitmap;
import android.view.View;

import com.e1c.mobile.videocalls.CallService;
import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;
import com.e1c.mobile.videocalls.RTCProcessImpl;
import com.e1c.mobile.videocalls.WebRtcContext;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import webrtchost.FakeCamera;
import webrtchost.ShadowScreenCapturerAndroid;
import webrtchost.ShadowYuvImage;
import webrtchost.WebRtcHost;

/** Screen sharing between two call processes, the views native shows calls in, the call service and its audio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSharingTest extends AppRun {

    /**
     * The app must be started before VideoCallsTest.prepare can be given it.
     */
    @Before
    public void setUp() {
        startApp(null);
        VideoCallsTest.prepare(app);
    }

    /**
     * WebRtcContext's instance is nulled so the next test builds a fresh context. The last camera
     * and capturer are cleared so a test reading .last never sees an object left over from an
     * earlier test.
     */
    @After
    public void tearDown() throws Exception {
        WebRtcHost.reset();
        ReflectionHelpers.setStaticField(WebRtcContext.class, "instance", null);
        FakeCamera.last = null;
        ShadowScreenCapturerAndroid.last = null;
    }

    /**
     * idle() first runs the main-looper tasks that install a new picture in the view. The result
     * is null while the view has no content image yet.
     */
    static Bitmap shown(UIRTCScreenRendererView view) {
        idle();
        return view.contentImage == null ? null : (Bitmap) view.contentImage.image;
    }

    @Test
    public void sharedScreenReachesTheOtherPeerAndItsView() throws Exception {
        // Each makeLocalStream yields three replies, which must be drained before the
        // screen-stream replies can be read.
        RTCProcessImpl a = new RTCProcessImpl(), b = new RTCProcessImpl();
        a.sendMessage("{type:'makeLocalStream',peerId:1}");
        b.sendMessage("{type:'makeLocalStream',peerId:2}");
        next(a, 3);
        next(b, 3);
        // The screen stream is peer 5 and is used as the local side of connection 10. a answers
        // with two onNewMediaStream lines and then the offer JSON; the JSON after the offer is
        // read and discarded.
        a.sendMessage("{type:'makeScreenStream',peerId:5}");
        a.sendMessage("{type:'connect',peerId:10,localPeerId:5,connType:3}");
        assertEquals(list("onNewMediaStream peerId=5", "onNewMediaStream peerId=10"), next(a, 2));
        JSONObject offer = nextJson(a);
        nextJson(a);
        // b receives as peer 20 over its local peer 2. The offer is sent back under type
        // setSDPOffer for peer 20, and b's answer is returned to a as setSDPAnswer for peer 10.
        // This completes the connection that sharing then runs over.
        b.sendMessage("{type:'receive',peerId:20,localPeerId:2,connType:3}");
        next(b);
        b.sendMessage(offer.put("type", "setSDPOffer").put("peerId", 20).toString());
        next(b);
        JSONObject answer = nextJson(b);
        nextJson(b);
        a.sendMessage(answer.put("type", "setSDPAnswer").put("peerId", 10).toString());
        next(a);

        // This thread count is taken before sharing starts. It is compared again once sharing
        // stops, to show that the capture threads were gone by then.
        long threads = VideoCallsTest.captureThreads();
        // Native asks from its own thread; the consent screen answers on the main thread.
        Future<?> asked = VideoCallsTest.poller.submit(() -> a.sendMessage("{type:'startScreenSharing'}"));
        // The consent request is started asynchronously, so the test polls for it. Request code
        // 9000 is how the result is matched, and the future is joined only after RESULT_OK is
        // delivered.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult consent = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(9000, consent.requestCode);
        shadowOf(app).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        asked.get(5, TimeUnit.SECONDS);
        // The sender reports sharing under its local peer 1; the receiver reports it under its
        // connection peer 20.
        assertEquals("onLocalScreenSharing peerId=1 enabled=true", next(a));
        assertEquals("onRemoteScreenSharing peerId=20 enabled=true", next(b));

        b.sendMessage("{type:'openScreenStream',peerId:20}");
        ShadowScreenCapturerAndroid screen = ShadowScreenCapturerAndroid.last;
        // The expected size comes from the capturer that sharing created, and the dpi from
        // Utils.getScreenDpi.
        assertEquals("onOpenScreen peerId=20 videoTrack=20 width=" + screen.width + " height=" + screen.height + " dpi="
                + Utils.getScreenDpi(), next(b));
        UIRTCScreenRendererView view = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(0x1234);
        // Track 21 never appeared in any reply, while 20 is the track onOpenScreen reported.
        // Setting 20 afterwards must still take effect, because the picture checked next comes
        // from that track.
        view.setScreenTrack(21);
        view.setScreenTrack(20);
        Bitmap bitmap = shown(view);
        assertEquals(screen.width, bitmap.getWidth());
        // The picture's shade at (100, 60) is 160 (JPEG leaves it a little off).
        assertEquals(160, bitmap.getPixel(100, 60) & 0xff, 8);

        // A conversion that fails once doesn't stop the next pictures.
        ShadowYuvImage.failNext = true;
        // The first picture after the forced failure may be dropped, so show is repeated inside
        // waitFor. The check passes only once pixel (100, 60) sits within 8 of 220, unlike the 160
        // seen before. That proves a later picture replaced the old one.
        screen.show(60);
        assertTrue(waitFor(() -> {
            screen.show(60);
            return Math.abs((shown(view).getPixel(100, 60) & 0xff) - 220) < 8;
        }));

        // Closing the stream only affects the receiving side. Stopping sharing on a makes b report
        // both a close and remote sharing off, and disposes the capturer.
        b.sendMessage("{type:'closeScreenStream',peerId:20}");
        assertEquals("onCloseScreen peerId=20", next(b));
        a.sendMessage("{type:'stopScreenSharing'}");
        assertEquals("onLocalScreenSharing peerId=1 enabled=false", next(a));
        assertEquals(list("onCloseScreen peerId=20", "onRemoteScreenSharing peerId=20 enabled=false"), next(b, 2));
        assertTrue(screen.disposed);
        // The capture threads end asynchronously, so the count is polled rather than read once.
        assertTrue(waitFor(() -> VideoCallsTest.captureThreads() <= threads));
        // The next stats poll after sharing stopped.
        a.sendMessage("{type:'updatePeersStats'}");
        // Sharing is stopped a second time after it has already stopped; no reply is read, and the
        // test fails only if this throws.
        a.sendMessage("{type:'stopScreenSharing'}");
    }

    @Test
    public void videoViewShowsTheTrackOfItsIdWithinItsBounds() throws Exception {
        RTCProcessImpl p = new RTCProcessImpl();
        p.sendMessage("{type:'makeLocalStream',peerId:1}");
        next(p, 3);
        // With one local stream, the first video track is the camera's.
        WebRtcHost.Track camera = WebRtcHost.tracks("video").get(0);
        UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(0x77);
        // Id 99 matches no track: the view still holds one child, but the camera gets no sink. Id
        // 1 then attaches exactly one sink.
        view.addVideoTrack(99, false);
        assertEquals(1, view.getChildCount());
        assertTrue(camera.sinks.isEmpty());
        view.addVideoTrack(1, false);
        assertEquals(1, camera.sinks.size());

        // Fit mode: a square 720x720 picture in 400x300 bounds is centred 300 wide.
        view.setBounds(10, 20, 400, 300);
        // The child's coordinates are relative to the view, so the 10,20 origin drops out. 720x720
        // scaled to 300 high is 300 wide, and (400 - 300) / 2 = 50 gives left 50, right 350. The
        // frame must be captured and the looper idled before the layout reflects the picture's
        // size.
        view.setVideoMode(0);
        FakeCamera.last.capture(1);
        idle();
        View child = view.getChildAt(0);
        assertEquals(Arrays.asList(50, 0, 350, 300), Arrays.asList(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        // Hiding the view removes its child and detaches the camera sink.
        view.setVisible(false);
        assertEquals(0, view.getChildCount());
        assertTrue(camera.sinks.isEmpty());
    }

    @Test
    public void callServiceShowsTheCallNotificationAndRoutesAudio() throws Exception {
        Application ctx = app.getApplication();
        AudioManager audio = ctx.getSystemService(AudioManager.class);
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        // Android creates the bound service and hands over its binder; a Bluetooth headset is paired.
        ECSVideoCallForegroundService service = Robolectric.buildService(ECSVideoCallForegroundService.class).create().get();
        // Binding with this intent is mapped to the service built here, so the service connection
        // receives that service's own binder.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, ECSVideoCallForegroundService.class),
                new ComponentName(ctx, ECSVideoCallForegroundService.class), service.onBind(null));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);

        // CallService is created and driven through reflection. The early updateCall for c1 comes
        // before startCall, and the notification shown afterwards carries "Alice" from startCall.
        Object call = ReflectionHelpers.callConstructor(CallService.class);
        ReflectionHelpers.callInstanceMethod(call, "updateCall", from(String.class, "c1"), from(String.class, "Early"));
        ReflectionHelpers.callInstanceMethod(call, "startCall", from(String.class, "c1"), from(String.class, "Alice"));
        idle();
        // The same id is used to read the notification back after updateCall, which shows that the
        // update replaced the shown text in place.
        assertEquals(1879048194, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.LOC_ECS_CALL), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alice", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(shown.getChannelId()).getImportance());
        ReflectionHelpers.callInstanceMethod(call, "updateCall", from(String.class, "c1"), from(String.class, "Bob"));
        assertEquals("Bob", shadowOf(notifications).getNotification(1879048194).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Speaker, then earpiece, then a wired headset; a plug intent without its state is an unplug.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // false turns the speaker off and true turns it back on. A plug with state 1 then turns it
        // off, and a plug without the extra turns it on again.
        ReflectionHelpers.callInstanceMethod(call, "setAudioState", from(boolean.class, false));
        assertFalse(audio.isSpeakerphoneOn());
        ReflectionHelpers.callInstanceMethod(call, "setAudioState", from(boolean.class, true));
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertFalse(audio.isSpeakerphoneOn());
        ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        idle();
        assertTrue(audio.isSpeakerphoneOn());

        // The headset connects: the proxy arrives (Android delivers it later), SCO audio comes up.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        // The test takes the listener from audioController's bluetoothManager and calls it
        // directly, in place of Android's later proxy delivery.
        Object sco = ReflectionHelpers.getField(ReflectionHelpers.getField(call, "audioController"), "bluetoothManager");
        ReflectionHelpers.<BluetoothProfile.ServiceListener>getField(sco, "profileListener").onServiceConnected(BluetoothProfile.HEADSET, headset);
        assertTrue(audio.isBluetoothScoOn());
        // Once SCO audio reports connected, the speaker is switched off.
        ctx.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        idle();
        assertFalse(audio.isSpeakerphoneOn());

        // Ending the call restores MODE_NORMAL, turns SCO off and unbinds the one service
        // connection.
        ReflectionHelpers.callInstanceMethod(call, "endCall", from(String.class, "c1"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(1, shadowOf(ctx).getUnboundServiceConnections().size());

        // A call ended before the service connects leaves no binding behind.
        ReflectionHelpers.callInstanceMethod(call, "startCall", from(String.class, "c2"), from(String.class, "Carol"));
        ReflectionHelpers.callInstanceMethod(call, "endCall", from(String.class, "c2"));
        idle();
        assertTrue(shadowOf(ctx).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void paddedScreenFrameIsCopiedRowByRowAndReleased() throws Exception {
        // 16x16 grey 200, luma rows 32 bytes apart with black padding.
        ByteBuffer y = ByteBuffer.allocateDirect(32 * 16), u = ByteBuffer.allocateDirect(64), v = ByteBuffer.allocateDirect(64);
        // Each 32-byte row holds 16 bytes of 200 followed by 16 padding bytes of 0. The 8x8 chroma
        // planes at 128 make the picture grey.
        for (int i = 0; i < 32 * 16; i++)
            y.put(i, (byte) (i % 32 < 16 ? 200 : 0));
        for (int i = 0; i < 64; i++) {
            u.put(i, (byte) 128);
            v.put(i, (byte) 128);
        }
        // The flag is held in an array so the release lambda can set it.
        boolean[] released = {false};
        // The luma stride is 32 for a 16-pixel width; the chroma strides are 8.
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(16, 16, y, 32, u, 8, v, 8, () -> released[0] = true), 0, 0);
        Object source = ReflectionHelpers.callConstructor(Class.forName("com.e1c.mobile.videocalls.ScreenFrameSource"));
        Bitmap bitmap = ReflectionHelpers.callInstanceMethod(source, "toBitmap", from(VideoFrame.class, frame));
        // A single release reaching the callback shows that toBitmap left no extra reference on
        // the frame.
        frame.release();
        assertTrue(released[0]);
        // Row by row, pixel (4,1) is byte 32+4=36, and 36 % 32 = 4 gives 200. Read contiguously it
        // would be byte 20, which is padding (0). Likewise (12,15) is byte 492 (value 200), not
        // byte 252 (padding).
        assertEquals(200, bitmap.getPixel(4, 1) & 0xff, 8);
        assertEquals(200, bitmap.getPixel(12, 15) & 0xff, 8);
    }
}
