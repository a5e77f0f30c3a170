/*
 * Controller calls such as createLocalStream, addPeer, mute and closeStream set up local media and
 * a map of CallPeer sessions. The peers' callbacks come back through the RemotePeerListener
 * methods. Audio and camera devices are locked through MultimediaToolsImpl before their tracks are
 * made, and stopLocalMedia() unlocks them. Local, remote and screen video is published to
 * WebRtcContext under each stream id. createLocalStream() and createScreenStream() must run before
 * addPeer() for a session to receive their tracks, because addPeer() matches config.localPeerId
 * against the stored stream ids.
 */
package com.e1c.mobile.videocalls;

import android.os.Build;
import android.util.SparseArray;

import com.e1c.mobile.App;
import com.e1c.mobile.MultimediaToolsImpl;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Turns WebRTC and peer callbacks into CallConfig events on a FIFO queue that nextEvent()
 * hands out one at a time. event.peerId always carries the session or stream id.
 */
class VideoCallManager implements CallController, RemotePeerListener, FrameSink {

    private AudioTrack audioTrack;
    private VideoTrack videoTrack, screenTrack;
    private VideoCapturer cameraCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;

    /**
     * The shared EGL context from WebRtcContext. The codec factories and the camera's
     * SurfaceTextureHelper use it.
     */
    private final EglBase eglBase;
    private final PeerConnectionFactory peerFactory;
    /**
     * Sessions keyed by session id. closeStream() and onCallEnded() close them and remove them.
     */
    private final SparseArray<SignalingListener> peers = new SparseArray<>();

    /**
     * Starts with one permit, so the first wait in nextEvent() may return with the queue
     * still empty. It then loops and waits again, because extra permits only cost an extra pass.
     */
    private final Semaphore eventsAvailable = new Semaphore(1);
    /**
     * Guarded by its own monitor: enqueueEvent() adds and nextEvent() polls only while holding it.
     */
    private final Queue<CallConfig> pendingEvents = new LinkedList<>();

    /**
     * -1 means no stream of that kind exists. addPeer(), mute() and closeStream() compare incoming
     * ids against these.
     */
    private int localPeerId = -1, screenPeerId = -1;

    /**
     * devicesLocked turns true before the lock attempt, so startLocalMedia() does its work only
     * once until stopLocalMedia() clears it, even if the lock fails. videoLocked is true only
     * while the camera device lock is held.
     */
    private boolean devicesLocked = false, videoLocked = false;

    /**
     * The facing of the running or last started camera. It is None when no camera matched, and
     * queueCaptureDevice() reports it.
     */
    private CallConfig.CameraFacing captureType = CallConfig.CameraFacing.None;

    /**
     * Set only by startCapture(), always to 720x720. queueChangeStream() and sendBlackFrame() read
     * it.
     */
    private Size captureSize;
    private int frameRate;

    private boolean capturing = false;
    /**
     * -1 means no frames are owed. updatePeersStats() sends a frame only while this is above zero.
     */
    private int pendingFrames = -1;

    /**
     * screenSharer and screenSource are created only from Lollipop on. screenSink exists only
     * between createScreenStream() and stopScreenShare().
     */
    private ScreenFrameSource screenSharer;
    private VideoSinkController screenSource;
    private VideoSourceRelay screenSink;

    VideoCallManager() {

        audioTrack = null;
        videoTrack = null;

        // Создаем инстанс для отображения медиа потоков
        eglBase = WebRtcContext.getInstance().getEglBase();

        // Настраиваем конфигурацию WebRTC
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory
                        .InitializationOptions
                        .builder(App.sActivity.getApplicationContext())
                        .createInitializationOptions();

        // Инициализируем WebRTC
        PeerConnectionFactory.initialize(initializationOptions);

        DefaultVideoEncoderFactory videoEncoder = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),  /* enableIntelVp8Encoder */true, true/* enableH264HighProfile */);

        DefaultVideoDecoderFactory videoDecoder = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        // The factory is built only after PeerConnectionFactory.initialize(). Every source and
        // track below comes from it.
        peerFactory = PeerConnectionFactory.builder()
                .setOptions(new PeerConnectionFactory.Options())
                .setVideoEncoderFactory(videoEncoder)
                .setVideoDecoderFactory(videoDecoder).createPeerConnectionFactory();

        // On older systems screen sharing stays off. createScreenStream() then only queues the
        // open event, and stopScreenShare() and updatePeersStats() skip screenSource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             screenSource = new ScreenCapturer();
             screenSharer = new ScreenFrameSource();
        }
    }

    private void startLocalMedia() {
        if (!devicesLocked) {

            devicesLocked = true;

            // Device 1 carries audio. Without that lock, neither the audio track nor the video
            // track is made.
            if (MultimediaToolsImpl.NativeTryLockDevices(1, 1)) {

                MediaConstraints pcConstraints = new MediaConstraints();
                // These optional constraints ask for echo cancellation, gain control, high-pass
                // filtering and noise suppression on the audio source.
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));

                AudioSource audioSource = peerFactory.createAudioSource(pcConstraints);
                audioTrack = peerFactory.createAudioTrack("audio", audioSource);

                // This is an assignment: videoLocked records whether the video device lock
                // succeeded.
                if (videoLocked = MultimediaToolsImpl.NativeTryLockDevices(2, 1)) {
                    // false marks the camera source as not a screencast, unlike the screen source
                    // in createScreenStream().
                    videoSource = peerFactory.createVideoSource(false);
                    videoTrack = peerFactory.createVideoTrack("video", videoSource);
                }
                // Bluetooth routing is refreshed only when the permission is granted and a
                // CallService instance exists.
                if (App.requestBluetoothConnectPermission()) {
                    CallService callService = CallService.instance;
                    if (callService != null) {
                        callService.refreshBluetooth();
                    }
                }
            }
        }
    }

    private void stopLocalMedia() {

        if (devicesLocked) {

            devicesLocked = false;

            // The camera is unlocked before audio, the reverse of the lock order, and capture
            // stops before the video track is dropped.
            if (videoLocked) {
                videoLocked = false;
                stopCaptureDevice();
                videoSource = null;
                videoTrack = null;

                MultimediaToolsImpl.NativeUnlockDevices(2);
            }

            audioTrack = null;

            MultimediaToolsImpl.NativeUnlockDevices(1);
        }
    }

    /**
     * screenSource.stopCapture() stops and disposes the projection capturer first, so no frames
     * arrive while the sinks are being detached.
     */
    private void stopScreenShare() {

        if (screenSource == null) {
            return;
        }

        screenSource.stopCapture();

        // This detaches the three sinks that createScreenStream() attached, so a later
        // createScreenStream() can attach fresh ones.
        screenSource.removeSink(this);
        screenSource.removeSink(screenSharer);

        screenTrack = null;

        screenSource.removeSink(screenSink);
        screenSink = null;
    }

    private VideoCapturer openCamera(CallConfig.CameraFacing facing) {

        // false selects buffer capture rather than texture capture.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);

        // The first device whose facing matches wins. Facing None matches nothing and yields null.
        for (String name : enumerator.getDeviceNames()) {

            boolean frontCamera = enumerator.isFrontFacing(name);
            boolean backCamera = enumerator.isBackFacing(name);

            if ((frontCamera && facing == CallConfig.CameraFacing.FrontCamera)
                    || (backCamera && facing == CallConfig.CameraFacing.BackCamera)) {
                return enumerator.createCapturer(name, new CameraEventsAdapter() {
                    @Override
                    public void onFirstFrameAvailable() {
                        // Reports the facing once the camera delivers its first frame.
                        queueCaptureDevice();
                    }
                });
            }
        }

        return null;
    }

    private void startCapture(CallConfig.CameraFacing facing) {
        // Skipped when the same facing is already capturing. setCaptureDevice() stops the old
        // camera before it switches.
        if (!capturing || facing != captureType) {
            captureSize = new Size(720, 720);
            frameRate = 30;

            // A new helper is made on each start. stopCaptureDevice() or the failure branch
            // disposes it.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());

            VideoCapturer capturer = cameraCapturer = openCamera(facing);

            if (capturer != null) {
                capturer.initialize(surfaceTextureHelper, App.sActivity.getApplicationContext(), videoSource.getCapturerObserver());
                cameraCapturer.startCapture(captureSize.width, captureSize.height, frameRate);
                // Camera frames reach the video source's observer, which adapts them to 720x720 at
                // 30 fps.
                videoSource.adaptOutputFormat(captureSize.width, captureSize.height, frameRate);
                captureType = facing;
                capturing = true;
            } else{
                surfaceTextureHelper.dispose();
                captureType = CallConfig.CameraFacing.None;
                queueCaptureDevice();
            }
        }
    }

    private void stopCaptureDevice() {

        if (!capturing) {
            return;
        }

        // If stopping is interrupted, the remaining steps are skipped, but capturing still turns
        // false.
        try {
            cameraCapturer.stopCapture();
            cameraCapturer.dispose();
            cameraCapturer = null;
            surfaceTextureHelper.dispose();
        } catch (InterruptedException ex) {
        }

        capturing = false;
    }

    private void sendBlackFrame() {
        // A freshly allocated I420 buffer of captureSize, with rotation 0 and timestamp 0, is
        // pushed into the camera source's observer as if it had been captured.
        VideoFrame videoFrame = new VideoFrame(JavaI420Buffer.allocate(captureSize.width, captureSize.height),0, 0);

        videoSource.getCapturerObserver().onFrameCaptured(videoFrame);

        pendingFrames--;
    }

    private void enqueueEvent(CallConfig event) {
        // Each add releases one permit while holding the same lock, so a nextEvent() waiting on
        // the semaphore wakes for every event added.
        synchronized (pendingEvents) {
            pendingEvents.add(event);
            eventsAvailable.release();
        }
    }

    /**
     * An offer is tagged OnSDPOffer and an answer OnSDPAnswer. The SDP text goes in sdp.
     */
    private void queueSessionDescription(int sessionId, SessionDescription description, boolean offer) {
        CallConfig event = new CallConfig();

        event.action = offer ? CallConfig.CallAction.OnSDPOffer : CallConfig.CallAction.OnSDPAnswer;
        event.peerId = sessionId;
        event.sdp = description.description;

        enqueueEvent(event);
    }

    private void queueOpenStream(int sessionId) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnOpenStream;
        event.peerId = sessionId;

        enqueueEvent(event);
    }

    /**
     * Registers the local track under sessionId; videoTrackId repeats the id as the track key.
     * webcamStatus reports video and micStatus reports audio, each as Acquired or NotFound.
     */
    private void queueChangeStream(int sessionId) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnChangeStream;
        event.peerId = sessionId;

        if (videoLocked) {
            event.videoTrackId = sessionId;
            WebRtcContext.getInstance().addVideoTrack(sessionId, videoTrack);
            event.webcamStatus = CallConfig.CallStatus.Acquired;
            event.size.width = captureSize.width;
            event.size.height = captureSize.height;
        } else {
            event.webcamStatus = CallConfig.CallStatus.NotFound;
        }

        // The mic status depends only on whether an audio track exists.
        event.micStatus = audioTrack == null ? CallConfig.CallStatus.NotFound : CallConfig.CallStatus.Acquired;

        enqueueEvent(event);
    }

    private void queueRemoteStream(int sessionId, MediaStream stream, int width, int height) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnChangeStream;
        event.peerId = sessionId;

        // width and height are 0 when called from onStreamAdded() and the reported size when
        // called from onStreamSizeChanged(). Only the first remote video track is published.
        if (stream.videoTracks != null && stream.videoTracks.size() > 0) {

            event.videoTrackId = sessionId;
            WebRtcContext.getInstance().putVideoTrack(sessionId, stream.videoTracks.get(0));
            event.webcamStatus = CallConfig.CallStatus.Acquired;
            event.size.width = width;
            event.size.height = height;
        } else {
            event.webcamStatus = CallConfig.CallStatus.NotFound;
        }

        event.micStatus = stream.audioTracks.size() > 0 ? CallConfig.CallStatus.Acquired : CallConfig.CallStatus.NotFound;

        enqueueEvent(event);
    }

    private void queueCloseStream(int sessionId) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnCloseStream;
        event.peerId = sessionId;

        // Registrations are removed before the event is queued, so they are gone by the time the
        // event is handed out.
        WebRtcContext.getInstance().removeVideoTrack(sessionId);
        WebRtcContext.getInstance().removeScreenInfo(sessionId);

        enqueueEvent(event);
    }

    private void queueFailStream(int sessionId) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnFailStream;
        event.peerId = sessionId;

        WebRtcContext.getInstance().removeVideoTrack(sessionId);
        WebRtcContext.getInstance().removeScreenInfo(sessionId);

        enqueueEvent(event);
    }

    private void queueMute(int sessionId, boolean audioMuted, boolean videoMuted) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnMute;
        event.peerId = sessionId;
        event.audioMuted = audioMuted;
        event.videoMuted = videoMuted;

        enqueueEvent(event);
    }

    private void queueShutdown() {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnShutdown;

        enqueueEvent(event);
    }

    private void queueCaptureDevice() {
        // With no local stream, no capture-device event is queued.
        if (localPeerId == -1) {
            return;
        }

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnChangeCaptureDevice;
        event.peerId = localPeerId;
        event.cameraFacing = captureType;

        enqueueEvent(event);
    }

    private void queueLocalScreenShare(boolean shared) {
        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnLocalScreenSharing;
        // Tagged with the local stream id, or -1 when no local stream exists.
        event.peerId = localPeerId;
        event.shared = shared;

        enqueueEvent(event);
    }

    /**
     * config.peerId is the new session id and config.localPeerId the stream it attaches to. Local media
     * starts for every session type except server receive-only. Tracks are attached before the
     * peer is stored and announced.
     */
    @Override
    public void addPeer(CallConfig config) {
        int from = config.peerId, to = config.localPeerId;

        CallConfig.CallType callType = config.callType;
        SignalingListener peer = new CallPeer(from, this, config.iceServers, peerFactory);

        if (callType != CallConfig.CallType.RTCCT_Server_Receive) {
            startLocalMedia();

            // The camera and microphone tracks go only to sessions attached to the local stream,
            // and the screen track only to sessions attached to the screen stream. Any other
            // session gets no local tracks.
            if (to == localPeerId) {

                if (audioTrack != null) {
                    peer.addAudioTrack(audioTrack);
                }

                if (videoTrack != null) {
                    peer.addVideoTrack(videoTrack, config.useSimulcast);
                }
            } else if (to == screenPeerId) {

                if (screenTrack != null) {
                    peer.addVideoTrack(screenTrack, config.useSimulcast);
                }
            }
        }

        peers.put(from, peer);

        queueOpenStream(from);

        // Only Connect counts as outgoing, and only the outgoing side calls peer.createOffer().
        boolean outgoingCall = config.action == CallConfig.CallAction.Connect;

        // Before Lollipop, screenSharer is null at this point.
        if (callType == CallConfig.CallType.RTCCT_P2P_ShareV1) {
            peer.setupScreenSharing(screenSharer, outgoingCall);
        }

        if (outgoingCall) {
            // The local offer comes back through onLocalOffer() and is queued as OnSDPOffer.
            peer.createOffer();
        }
    }

    /**
     * config.audioMuted and config.videoMuted are inverted for setEnabled. Muting video stops the
     * camera and owes two frames: one is sent here, and the second is sent by updatePeersStats()
     * while the track stays disabled. Unmuting restarts the last facing unless it is None.
     */
    @Override
    public void mute(CallConfig config) {

        int sessionId = config.peerId;

        if (sessionId == localPeerId) {

            if (audioTrack != null) {
                audioTrack.setEnabled(!config.audioMuted);
            }

            // Video is toggled only while the camera lock is held. Otherwise only audio changes
            // before the mute event is queued.
            if (videoLocked) {

                videoTrack.setEnabled(!config.videoMuted);

                if (config.videoMuted) {
                    stopCaptureDevice();
                    pendingFrames = 2;
                    sendBlackFrame();
                } else {
                    if (captureType != CallConfig.CameraFacing.None) {
                        // -1 stops updatePeersStats() from sending more frames, and capture
                        // restarts with the last facing.
                        pendingFrames = -1;
                        startCapture(captureType);
                    }
                }
            }
        } else if (sessionId == screenPeerId) {

            VideoTrack screen = screenTrack;

            if (screen != null) {
                screen.setEnabled(!config.videoMuted);
            }
        }

        queueMute(config.peerId, config.audioMuted, config.videoMuted);
    }

    @Override
    public void createLocalStream(int streamId) {

        // The id is stored first, so queueCaptureDevice(), fired by the camera's first frame, tags
        // its event with it.
        localPeerId = streamId;

        startLocalMedia();

        queueOpenStream(streamId);

        if (videoLocked) {
            // Capture starts before queueChangeStream() because that event reads captureSize. As a
            // result, OnOpenStream is queued before OnChangeStream.
            startCapture(CallConfig.CameraFacing.FrontCamera);
        }

        queueChangeStream(streamId);
    }

    @Override
    public void createScreenStream(int streamId) {

        screenPeerId = streamId;

        if (screenSource != null) {

            // The sinks are attached in this order: this object, whose onFrame() does nothing,
            // then screenSharer, then the relay into the screen track's source.
            screenSource.addSink(this);
            screenSource.addSink(screenSharer);

            // true marks this source as a screencast.
            VideoSource source = peerFactory.createVideoSource(true);

            screenTrack = peerFactory.createVideoTrack("screen", source);

            screenSink = new VideoSourceRelay(source);

            screenSource.addSink(screenSink);
        }

        queueOpenStream(streamId);
    }

    @Override
    public void closeStream(int peerId) {

        // The local stream releases its devices, the screen stream tears down sharing, and any
        // other id closes and removes its session.
        if (peerId == localPeerId) {
            localPeerId = -1;
            stopLocalMedia();
        } else if (peerId == screenPeerId) {
            screenPeerId = -1;
            stopScreenShare();
        } else {
            SignalingListener peer;

            if ((peer = peers.get(peerId)) != null) {
                peer.close();
                peers.remove(peerId);
            }
        }

        // Registrations are cleared for every id, including ids that matched nothing.
        WebRtcContext.getInstance().removeVideoTrack(peerId);
        WebRtcContext.getInstance().removeScreenInfo(peerId);

        queueCloseStream(peerId);
    }

    @Override
    public void setRemoteOffer(CallConfig config) {

        SignalingListener peer;

        // Unknown sessions are ignored here and in the other signaling methods below.
        if ((peer = peers.get(config.peerId)) == null) {
            return;
        }

        // config.sdp holds the SDP text. It is wrapped as OFFER here and as ANSWER in
        // setRemoteAnswer().
        peer.setRemoteOffer(new SessionDescription(SessionDescription.Type.OFFER, config.sdp));
        // The answer comes back through onLocalAnswer() and is queued as OnSDPAnswer.
        peer.createAnswer();
    }

    @Override
    public void setRemoteAnswer(CallConfig config) {

        SignalingListener peer;

        if ((peer = peers.get(config.peerId)) == null) {
            return;
        }

        peer.setRemoteAnswer(new SessionDescription(SessionDescription.Type.ANSWER, config.sdp));
    }

    @Override
    public void addIceCandidate(CallConfig config) {

        SignalingListener peer;

        if ((peer = peers.get(config.peerId)) == null) {
            return;
        }

        // Unpacks the fields that onIceCandidate() packed.
        peer.addIceCandidate(new IceCandidate(config.sdpMid, config.sdpMLineIndex, config.sdp));
    }

    @Override
    public void setMediaProfile(CallConfig config) {

        SignalingListener peer;

        if ((peer = peers.get(config.peerId)) == null) {
            return;
        }

        peer.setVideoQualities(config.inVideoQuality, config.outVideoQuality);
    }

    @Override
    public void setMediaInfo(CallConfig config) {

        SignalingListener peer;

        if ((peer = peers.get(config.peerId)) == null) {
            return;
        }

        peer.setSourceSize(config.size);

    }

    @Override
    public CallConfig nextEvent() {
        // The first pass checks the queue without waiting. Later passes wait for a permit first.
        boolean acquire = false;

        while (true) {
            if (acquire) {
                try {
                    eventsAvailable.acquire();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            synchronized (pendingEvents) {

                if (pendingEvents.isEmpty()) {
                    acquire = true;
                } else {
                    return pendingEvents.poll();
                }
            }
        }
    }

    @Override
    public void onCallEnded() {

        // The shared EGL context and every published track and screen info are released before the
        // sessions are closed.
        WebRtcContext.getInstance().release();

        for (int i = 0; i < peers.size(); i++) {

            int key = peers.keyAt(i);
            SignalingListener peer = peers.get(key);

            peer.close();
        }

        peers.clear();

        // OnShutdown is queued only after every session is closed and the map is emptied.
        queueShutdown();
    }

    @Override
    public void setCaptureDevice(CallConfig.CameraFacing cameraFacing) {
        // Without the camera lock, or with the facing unchanged, the current facing is only
        // reported again.
        if (!videoLocked || captureType == cameraFacing) {
            queueCaptureDevice();
            return;
        }

        // Stopping first clears capturing, so startCapture() opens the new facing.
        stopCaptureDevice();
        startCapture(cameraFacing);
    }

    @Override
    public void openScreen(int streamId) {

        SignalingListener peer;

        // streamId names a session. Unknown ids are ignored.
        if ((peer = peers.get(streamId)) == null) {
            return;
        }

        peer.subscribeScreen();
    }

    @Override
    public void closeScreen(int streamId) {

        SignalingListener peer;

        if ((peer = peers.get(streamId)) == null) {
            return;
        }

        peer.unsubscribeScreen();
    }

    /**
     * Needs screenSource, which exists only from Lollipop on. ScreenCapturer.startCapture() requests
     * projection and starts capture; stopCapture() stops it.
     */
    @Override
    public void startScreenSharing() {
        screenSource.startCapture();
    }

    @Override
    public void stopScreenSharing() {
        screenSource.stopCapture();
    }

    @Override
    public void updatePeersStats() {
        for (int i = 0; i < peers.size(); i++) {

            int key = peers.keyAt(i);
            SignalingListener peer = peers.get(key);

            peer.requestStats();
        }

        // Each pass also rechecks the display rotation, so the screen capture format follows it.
        if (screenSource != null) {
            screenSource.applyRotation();
        }

        // The owed frame is sent only while video stays muted. After mute() this runs once, taking
        // pendingFrames from 1 to 0.
        if (videoLocked && videoTrack != null && !videoTrack.enabled() && pendingFrames > 0) {
            sendBlackFrame();
        }
    }

    /**
     * This object is a sink of screenSource and drops every frame it receives.
     */
    @Override
    public void onFrame(VideoFrame videoFrame) {

    }

    @Override
    public void onLocalOffer(int sessionId, SessionDescription sessionDescription) {
        queueSessionDescription(sessionId, sessionDescription, true);
    }

    @Override
    public void onLocalAnswer(int sessionId, SessionDescription sessionDescription) {
        queueSessionDescription(sessionId, sessionDescription, false);
    }

    /**
     * Packs the candidate into CallConfig fields; addIceCandidate() unpacks the same fields.
     */
    @Override
    public void onIceCandidate(int sessionId, IceCandidate iceCandidate) {

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnICECandidate;
        event.peerId = sessionId;
        event.sdp = iceCandidate.sdp;
        event.sdpMid = iceCandidate.sdpMid;
        event.sdpMLineIndex = iceCandidate.sdpMLineIndex;

        enqueueEvent(event);
    }

    @Override
    public void onStreamAdded(int streamId, MediaStream mediaStream) {
        // The size is not known yet, so 0 x 0 is reported until onStreamSizeChanged() sends a real
        // one.
        queueRemoteStream(streamId, mediaStream, 0, 0);
    }

    @Override
    public void onStreamClosed(int streamId) {
        queueCloseStream(streamId);
    }

    @Override
    public void onConnectionFailed(int streamId) {
        queueFailStream(streamId);
    }

    @Override
    public void onRemoteScreenSharing(int streamId, boolean enabled) {

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnRemoteScreenSharing;
        event.peerId = streamId;
        event.shared = enabled;

        enqueueEvent(event);
    }

    @Override
    public void onScreenOpened(int streamId, FrameHolder frame) {

        // The FrameHolder is published before the event is queued, so it can be found by stream id
        // when the event is handled. The size and dpi come from its header.
        WebRtcContext.getInstance().putScreenInfo(streamId, frame);

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnOpenScreen;
        event.peerId = streamId;
        event.videoTrackId = streamId;

        event.size.width = frame.getHeader().width;
        event.size.height = frame.getHeader().height;
        event.dpi = frame.getHeader().dpi;

        enqueueEvent(event);
    }

    @Override
    public void onScreenClosed(int streamId) {
        // Removes the screen info that onScreenOpened() published.
        WebRtcContext.getInstance().removeScreenInfo(streamId);

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnCloseScreen;
        event.peerId = streamId;

        enqueueEvent(event);

    }

    @Override
    public void onStatsReport(int streamId, CallConfig.ConnectionStats stats) {

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnQuality;
        event.peerId = streamId;
        event.stats = stats;

        enqueueEvent(event);
    }

    @Override
    public void onPeerTalking(int streamId, boolean talking) {

        CallConfig event = new CallConfig();

        event.action = CallConfig.CallAction.OnPeerTalking;
        event.peerId = streamId;
        event.talking = talking;

        enqueueEvent(event);
    }

    @Override
    public void onStreamSizeChanged(int streamId, MediaStream mediaStream, int width, int height) {
        queueRemoteStream(streamId, mediaStream, width, height);
    }

    @Override
    public void start() {

        // start() and stop() are this object's FrameSink callbacks, and they report local screen
        // sharing as on and off.
        queueLocalScreenShare(true);
    }

    @Override
    public void stop() {

        queueLocalScreenShare(false);
    }
}
