package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.e1c.mobile.videocalls.RTCProcessImpl;
import com.e1c.mobile.videocalls.WebRtcContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nativecore.NativeCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.RtpParameters;

import webrtchost.FakeCamera;
import webrtchost.WebRtcHost;

/** Video calls driven as native drives them: JSON commands into RTCProcessImpl, events polled back out. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallsTest extends AppRun {

    static final ExecutorService poller = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    @Before
    public void setUp() {
        startApp(null);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        NativeCore.answer("MultimediaToolsImpl.NativeTryLockDevices", a -> true);
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @After
    public void tearDown() {
        WebRtcHost.reset();
        ReflectionHelpers.setStaticField(WebRtcContext.class, "instance", null);
        FakeCamera.last = null;
    }

    static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The next event native would poll, as "type key=value ..." without the sdp text (5 s at most). */
    static String next(RTCProcessImpl p) throws Exception {
        JSONObject o = new JSONObject(poller.submit(p::receiveMessage).get(5, TimeUnit.SECONDS));
        StringBuilder sb = new StringBuilder(o.getString("type"));
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("type") && !key.equals("sdp"))
                sb.append(' ').append(key).append('=').append(o.get(key));
        }
        return sb.toString();
    }

    static List<String> next(RTCProcessImpl p, int n) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
            list.add(next(p));
        return list;
    }

    static JSONObject nextJson(RTCProcessImpl p) throws Exception {
        return new JSONObject(poller.submit(p::receiveMessage).get(5, TimeUnit.SECONDS));
    }

    static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void localStreamOpensMutesSwitchesAndCloses() throws Exception {
        RTCProcessImpl p = new RTCProcessImpl();
        p.sendMessage("{type:'makeLocalStream',peerId:1}");
        assertEquals(list("onNewMediaStream peerId=1",
                "onChangeMediaStream peerId=1 videoTrack=1 micStatus=acquired webcamStatus=acquired width=720 height=720",
                "onChangeCaptureDevice peerId=1 captureDevice=frontCamera"), next(p, 3));
        WebRtcHost.Track audio = WebRtcHost.tracks("audio").get(0), video = WebRtcHost.tracks("video").get(0);
        assertEquals(1, video.source.frames);
        assertEquals(720, video.source.format[0]);
        assertEquals(30, video.source.format[2]);

        p.sendMessage("{type:'setCaptureDevice',captureDevice:'backCamera'}");
        assertEquals("onChangeCaptureDevice peerId=1 captureDevice=backCamera", next(p));
        assertTrue(FakeCamera.last.name.contains("back"));

        p.sendMessage("{type:'mute',peerId:1,audio:true,video:true}");
        assertEquals("onMute peerId=1 video=true audio=true", next(p));
        assertFalse(audio.enabled || video.enabled || FakeCamera.last.capturing);
        assertEquals(3, video.source.frames);
        p.sendMessage("{type:'updatePeersStats'}");
        assertEquals(4, video.source.frames);

        p.sendMessage("{type:'closeMediaStream',peerId:1}");
        assertEquals("onCloseMediaStream peerId=1", next(p));
        assertEquals(java.util.Arrays.asList(2, 1), argsOf("MultimediaToolsImpl.NativeUnlockDevices"));
    }

    static List<Object> argsOf(String name) {
        List<Object> list = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls(name))
            list.add(c.arg(0));
        return list;
    }
}
