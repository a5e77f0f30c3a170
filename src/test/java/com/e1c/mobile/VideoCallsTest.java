/*
 * Drives RTCProcessImpl with JSON text commands through sendMessage and reads its events back
 * through receiveMessage on a pool thread, with a five-second limit so a missing event fails the
 * test instead of hanging it. setUp starts the App and gives it a granted Bluetooth permission,
 * native device locks that always succeed, and a front and a back camera. Tests check the recorded
 * state of WebRtcHost's peer connections and tracks and of FakeCamera.last; tearDown clears these
 * and the WebRtcContext singleton so each test builds its own context. call() connects two
 * processes by relaying the offer, answer and ICE candidates between them, and leaves them in
 * fields for the tests that follow it.
 */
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

    /**
     * Daemon threads, so a receiveMessage still waiting after a timeout does not keep the JVM
     * alive; the cached pool starts a thread for each poll if none is free.
     */
    static final ExecutorService poller = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    @Before
    public void setUp() {
        startApp(null);
        prepare(app);
    }

    /** Bluetooth permission granted, device locks granted by native, a front and a back camera. */
    static void prepare(App app) {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Every lock request succeeds unless a test answers false itself.
        NativeCore.answer("MultimediaToolsImpl.NativeTryLockDevices", a -> true);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 faces front and camera 1 faces back, so "frontCamera" is the first one
            // picked and "backCamera" switches to the other.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @After
    public void tearDown() throws Exception {
        // WebRtcContext is a singleton; clearing instance makes the next test's process create a
        // fresh one.
        WebRtcHost.reset();
        ReflectionHelpers.setStaticField(WebRtcContext.class, "instance", null);
        FakeCamera.last = null;
    }

    /** The next event native would poll, as "type key=value ..." without the sdp text (5 s at most). */
    static String next(RTCProcessImpl p) throws Exception {
        // get throws TimeoutException after 5 s if no event arrives, failing the test.
        JSONObject o = new JSONObject(poller.submit(p::receiveMessage).get(5, TimeUnit.SECONDS));
        StringBuilder sb = new StringBuilder(o.getString("type"));
        // The keys keep their insertion order in Android's JSONObject, so the expected strings
        // follow the order in which RTCProcessImpl puts its fields.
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

    /**
     * Keeps the whole event, sdp included, so it can be relayed to the other side.
     */
    static JSONObject nextJson(RTCProcessImpl p) throws Exception {
        return new JSONObject(poller.submit(p::receiveMessage).get(5, TimeUnit.SECONDS));
    }

    static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void localStreamOpensMutesSwitchesAndCloses() throws Exception {
        // Capture threads of other tests may still be running, so the count is compared with its
        // value at the start rather than with zero.
        long threads = captureThreads();
        RTCProcessImpl p = new RTCProcessImpl();
        p.sendMessage("{type:'makeLocalStream',peerId:1}");
        assertEquals(list("onNewMediaStream peerId=1",
                "onChangeMediaStream peerId=1 videoTrack=1 micStatus=acquired webcamStatus=acquired width=720 height=720",
                "onChangeCaptureDevice peerId=1 captureDevice=frontCamera"), next(p, 3));
        WebRtcHost.Track audio = WebRtcHost.tracks("audio").get(0), video = WebRtcHost.tracks("video").get(0);
        // format holds width, height and frame rate, here 720 x 720 at 30.
        assertEquals(1, video.source.frames);
        assertEquals(720, video.source.format[0]);
        assertEquals(30, video.source.format[2]);

        p.sendMessage("{type:'setCaptureDevice',captureDevice:'backCamera'}");
        assertEquals("onChangeCaptureDevice peerId=1 captureDevice=backCamera", next(p));
        assertTrue(FakeCamera.last.name.contains("back"));

        p.sendMessage("{type:'mute',peerId:1,audio:true,video:true}");
        assertEquals("onMute peerId=1 video=true audio=true", next(p));
        assertFalse(audio.enabled || video.enabled || FakeCamera.last.capturing);
        // The frame count goes from 1 to 3 across the switch and the mute, and updatePeersStats
        // then pushes one more frame, giving 4.
        assertEquals(3, video.source.frames);
        p.sendMessage("{type:'updatePeersStats'}");
        assertEquals(4, video.source.frames);

        p.sendMessage("{type:'closeMediaStream',peerId:1}");
        assertEquals("onCloseMediaStream peerId=1", next(p));
        // Closing unlocks with arguments 2 and then 1, in that order.
        assertEquals(java.util.Arrays.asList(2, 1), argsOf("MultimediaToolsImpl.NativeUnlockDevices"));
        // Each camera start's capture thread ends with its capture.
        assertTrue(waitFor(() -> captureThreads() <= threads));
    }

    /**
     * Counts live threads named "CaptureThread".
     */
    static long captureThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CaptureThread")).count();
    }

    @Test
    public void localStreamReopensWithoutDevicesAfterClose() throws Exception {
        RTCProcessImpl p = new RTCProcessImpl();
        p.sendMessage("{type:'makeLocalStream',peerId:1}");
        next(p, 3);
        p.sendMessage("{type:'closeMediaStream',peerId:1}");
        next(p);
        NativeCore.answer("MultimediaToolsImpl.NativeTryLockDevices", a -> false);
        p.sendMessage("{type:'makeLocalStream',peerId:2}");
        // With the lock refused, the second stream reports no tracks, notFound for both devices
        // and a size of 0 x 0.
        assertEquals("onChangeMediaStream peerId=2 videoTrack=0 micStatus=notFound webcamStatus=notFound width=0 height=0", next(p, 2).get(1));
        p.sendMessage("{type:'closeMediaStream',peerId:2}");
        next(p);
        // Only the first close unlocks with 2; closing the stream that never locked anything does
        // not unlock again.
        assertEquals(1, java.util.Collections.frequency(argsOf("MultimediaToolsImpl.NativeUnlockDevices"), 2));
    }


    /**
     * Set by call() for the tests that follow it.
     */
    RTCProcessImpl a, b;
    String candidateOfA, candidateOfB;

    /** A (local 1, peer 10) calls B (local 2, peer 20); the test relays the signalling as native would. */
    void call() throws Exception {
        a = new RTCProcessImpl();
        b = new RTCProcessImpl();
        a.sendMessage("{type:'makeLocalStream',peerId:1}");
        b.sendMessage("{type:'makeLocalStream',peerId:2}");
        next(a, 3);
        next(b, 3);
        // The ICE list holds a TURN entry with credentials and a STUN entry without;
        // twoPeersSignalConnectAndClose checks which of them reaches the configuration.
        a.sendMessage("{type:'connect',peerId:10,localPeerId:1,connType:0,iceServers:["
                + "{url:'turn:127.0.0.1:3478',username:'u',password:'p'},{url:'stun:127.0.0.1:3478'}]}");
        assertEquals("onNewMediaStream peerId=10", next(a));
        // A's connect yields the offer and then A's first ICE candidate, in that order.
        JSONObject offer = nextJson(a), iceA = nextJson(a);
        assertEquals("onSDPOffer", offer.getString("type"));
        assertEquals("onIceCandidate", iceA.getString("type"));

        b.sendMessage("{type:'receive',peerId:20,localPeerId:2}");
        assertEquals("onNewMediaStream peerId=20", next(b));
        // Only the SDP text of A's offer is forwarded, under B's own peer id 20.
        b.sendMessage(new JSONObject().put("type", "setSDPOffer").put("peerId", 20).put("sdp", offer.getString("sdp")).toString());
        assertEquals("onChangeMediaStream peerId=20 videoTrack=20 micStatus=acquired webcamStatus=acquired width=0 height=0", next(b));
        JSONObject answer = nextJson(b), iceB = nextJson(b);
        assertEquals("onSDPAnswer", answer.getString("type"));

        a.sendMessage(new JSONObject().put("type", "setSDPAnswer").put("peerId", 10).put("sdp", answer.getString("sdp")).toString());
        assertEquals("onChangeMediaStream peerId=10 videoTrack=10 micStatus=acquired webcamStatus=acquired width=0 height=0", next(a));
        // Each candidate event is reused as the command for the other side: its type is changed to
        // setIceCandidate and its peer id to the receiver's id for the caller.
        a.sendMessage(iceB.put("type", "setIceCandidate").put("peerId", 10).toString());
        b.sendMessage(iceA.put("type", "setIceCandidate").put("peerId", 20).toString());
        // Kept before relaying is done, to match against the candidates each connection received.
        candidateOfA = iceA.getString("sdp");
        candidateOfB = iceB.getString("sdp");
    }

    @Test
    public void twoPeersSignalConnectAndClose() throws Exception {
        call();
        // A connected first, so its connection is the first one recorded.
        WebRtcHost.Pc pcA = WebRtcHost.pcs.get(0), pcB = WebRtcHost.pcs.get(1);
        assertTrue(waitFor(() -> pcA.connected && pcB.connected));
        assertEquals(candidateOfB, pcA.remoteCandidates.get(0).sdp);
        assertEquals(candidateOfA, pcB.remoteCandidates.get(0).sdp);
        // Only the TURN entry with credentials reached the configuration.
        assertEquals(1, pcA.iceServers.size());
        assertEquals("u", pcA.iceServers.get(0).username);
        // Each side shows the other's camera under the peer id.
        assertTrue(WebRtcContext.getInstance().getVideoTrack(10) != null && WebRtcContext.getInstance().getVideoTrack(20) != null);

        a.sendMessage("{type:'closeMediaStream',peerId:10}");
        // Closing peer 10 reports onCloseMediaStream twice.
        assertEquals(list("onCloseMediaStream peerId=10", "onCloseMediaStream peerId=10"), next(a, 2));
        assertTrue(pcA.closed);
        a.sendMessage("{type:'shutdown'}");
        assertEquals("onShutdown", next(a));
    }

    @Test
    public void unknownOrMissingTypeAndUnknownPeerAreIgnored() throws Exception {
        RTCProcessImpl p = new RTCProcessImpl();
        // Neither the unknown type, the missing type nor the unknown peer 999 produces an event or
        // stops the process; the first event to arrive is the reply to shutdown.
        p.sendMessage("{type:'bogus',peerId:1}");
        p.sendMessage("{peerId:1}");
        p.sendMessage("{type:'setIceCandidate',peerId:999,sdp:'candidate:x',sdpMid:'0',sdpMLineIndex:0}");
        p.sendMessage("{type:'shutdown'}");
        assertEquals("onShutdown", next(p));
    }

    @Test
    public void failedDeviceLockReportsNotFoundAndMuteAndConnectStillWork() throws Exception {
        NativeCore.answer("MultimediaToolsImpl.NativeTryLockDevices", a -> false);
        RTCProcessImpl p = new RTCProcessImpl();
        p.sendMessage("{type:'makeLocalStream',peerId:1}");
        assertEquals(list("onNewMediaStream peerId=1", "onChangeMediaStream peerId=1 videoTrack=0 micStatus=notFound webcamStatus=notFound width=0 height=0"), next(p, 2));
        p.sendMessage("{type:'mute',peerId:1,audio:true,video:false}");
        assertEquals("onMute peerId=1 video=false audio=true", next(p));
        p.sendMessage("{type:'connect',peerId:10,localPeerId:1}");
        assertEquals(list("onNewMediaStream peerId=10", "onSDPOffer peerId=10"), next(p, 2));
        // The offer is still made, but the connection carries no tracks because no devices were
        // locked.
        assertTrue(WebRtcHost.pcs.get(0).tracks.isEmpty());
    }

    @Test
    public void statsReportTalkingSizeQualityAndStall() throws Exception {
        call();
        // The expected picture, 1280 x 720 at 30 fps, against which the received size and rate are
        // judged.
        a.sendMessage("{type:'setMediaInfo',peerId:10,width:1280,height:720,frameRate:30,defaultProfile:true}");
        // B talks at 0.3; B's camera sends 640x480, 15 frames a poll (with its first frame, 16 this time).
        WebRtcHost.Pc pcA = WebRtcHost.pcs.get(0);
        // pcA.other is B's side of the link; raising its tracks' level makes A see B as talking.
        for (WebRtcHost.Track t : pcA.other.tracks)
            t.source.level = 0.3;
        FakeCamera.last.changeCaptureFormat(640, 480, 30);
        FakeCamera.last.capture(15);
        a.sendMessage("{type:'updatePeersStats'}");
        // 640x480 of 1280x720 at 32 of 30 fps: 0.5 * 100 * 1.07 = 53 is average.
        assertEquals(list("onPeerTalking peerId=10 isTalking=true",
                "onChangeMediaStream peerId=10 videoTrack=10 micStatus=acquired webcamStatus=acquired width=640 height=480",
                "onVideoQualityChanged peerId=10 quality=average stalled=false"), next(a, 3));
        // B falls to 0.01: not talking; 30 fps keeps average.
        for (WebRtcHost.Track t : pcA.other.tracks)
            t.source.level = 0.01;
        FakeCamera.last.capture(15);
        a.sendMessage("{type:'updatePeersStats'}");
        assertEquals("onPeerTalking peerId=10 isTalking=false", next(a));
        // No frames: 0 fps is bad at once, and stalled after eight polls (4 s).
        for (int i = 0; i < 8; i++)
            a.sendMessage("{type:'updatePeersStats'}");
        // Eight polls produce only two events, because an event is only sent when quality or stall
        // changes.
        assertEquals(list("onVideoQualityChanged peerId=10 quality=bad stalled=false", "onVideoQualityChanged peerId=10 quality=bad stalled=true"), next(a, 2));

        a.sendMessage("{type:'setMediaProfile',peerId:10,inVideoProfile:'low',outVideoProfile:'off'}");
        a.sendMessage("{type:'setMediaProfile',peerId:10,inVideoProfile:'low',outVideoProfile:'HIGH'}");
        List<RtpParameters> set = pcA.senderParameters;
        // The last two parameter sets come from the two profile changes, in order: 'off' turns the
        // encoding inactive with a 1000 bps cap, and the upper-case 'HIGH' is still accepted with
        // a 330000 bps cap.
        RtpParameters.Encoding off = set.get(set.size() - 2).encodings.get(0), high = set.get(set.size() - 1).encodings.get(0);
        assertEquals(false, off.active);
        assertEquals(1000, (int) off.maxBitrateBps);
        assertEquals(330000, (int) high.maxBitrateBps);
    }

    /**
     * Collects the first argument of every recorded call to name, in the order of the calls.
     */
    static List<Object> argsOf(String name) {
        List<Object> list = new ArrayList<>();
        for (NativeCore.Call c : NativeCore.calls(name))
            list.add(c.arg(0));
        return list;
    }
}
