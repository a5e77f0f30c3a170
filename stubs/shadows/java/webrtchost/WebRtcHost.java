package webrtchost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Stands in for WebRTC's native library (libjingle_peerconnection_so), which can't load on the JVM:
 * the in-process state behind the Shadow* classes of this package. Peer connections of one process
 * link through made-up SDP that names the connection, its tracks and its data channels; once both
 * sides hold a local and a remote description they are connected and their data channels deliver
 * to each other. Frames captured into a video source reach the sinks of its tracks and of the other
 * side's remote tracks, and are what the other side's stats count; a test sets the level an audio
 * source hears. Callbacks come on one signalling thread, as the native library's do.
 */
public final class WebRtcHost {

    public static final class Track {
        public final long handle;
        public final String kind;
        public final Source source;
        public boolean enabled = true;
        public final List<VideoSink> sinks = new ArrayList<>();

        Track(long handle, String kind, Source source) {
            this.handle = handle;
            this.kind = kind;
            this.source = source;
        }
    }

    public static final class Source {
        public final long handle;
        /** Audio: the level the microphone hears (0..1). */
        public double level;
        /** Video: frames captured so far, the last one's rotated size, the asked output format. */
        public long frames;
        public int width, height;
        public int[] format;

        Source(long handle) {
            this.handle = handle;
        }
    }

    public static final class Pc {
        public final long handle;
        final PeerConnection.Observer observer;
        public final List<PeerConnection.IceServer> iceServers;
        public final List<Track> tracks = new ArrayList<>();
        public final List<RtpParameters> senderParameters = new ArrayList<>();
        public final List<Channel> channels = new ArrayList<>();
        public final List<IceCandidate> remoteCandidates = new ArrayList<>();
        public SessionDescription local, remote;
        public Pc other;
        public boolean connected, closed;
        /** Remote tracks made from the other side's tracks, by the other side's track. */
        final Map<Track, Track> remoteTracks = new HashMap<>();

        Pc(long handle, PeerConnection.Observer observer, List<PeerConnection.IceServer> iceServers) {
            this.handle = handle;
            this.observer = observer;
            this.iceServers = iceServers;
        }
    }

    public static final class Channel {
        public final long handle;
        public final String label;
        Channel paired;
        DataChannel.Observer observer;
        public DataChannel.State state = DataChannel.State.CONNECTING;
        final ExecutorService delivery = Executors.newSingleThreadExecutor(WebRtcHost::daemon);

        Channel(long handle, String label) {
            this.handle = handle;
            this.label = label;
        }
    }

    static final Map<Long, Object> handles = new HashMap<>();
    static final Map<Long, PeerConnection.Observer> observers = new HashMap<>();
    public static final List<Track> tracks = new ArrayList<>();
    public static final List<Pc> pcs = new ArrayList<>();
    static long next = 100;
    static final ExecutorService signalling = Executors.newSingleThreadExecutor(WebRtcHost::daemon);

    private WebRtcHost() {
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "webrtc-standin");
        t.setDaemon(true);
        return t;
    }

    /** Lets the callbacks under way finish, then forgets every connection, track and source. */
    public static void reset() throws Exception {
        signalling.submit(() -> { }).get(5, java.util.concurrent.TimeUnit.SECONDS);
        synchronized (WebRtcHost.class) {
            handles.clear();
            observers.clear();
            tracks.clear();
            pcs.clear();
        }
    }

    static synchronized long put(Object o) {
        long h = next++;
        handles.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> T get(long handle) {
        return (T) handles.get(handle);
    }

    /** The tracks of a kind made so far, in order ("audio" or "video"), remote ones included. */
    public static synchronized List<Track> tracks(String kind) {
        List<Track> list = new ArrayList<>();
        for (Track t : tracks)
            if (t.kind.equals(kind))
                list.add(t);
        return list;
    }

    static synchronized Track newTrack(String kind, Source source) {
        Track t = new Track(next, kind, source);
        put(t);
        tracks.add(t);
        return t;
    }

    static synchronized Source newSource() {
        Source s = new Source(next);
        put(s);
        return s;
    }

    static void later(Runnable r) {
        signalling.execute(r);
    }

    /** The made-up SDP: the connection's handle, its tracks and its data channels. */
    static String sdp(Pc pc, String type) {
        // Carries no codecs, ICE credentials or fingerprints, only handles and labels, enough for
        // named to find the connection.
        StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(pc.handle).append(" 2 IN IP4 127.0.0.1\r\ns=").append(type).append("\r\n");
        for (Track t : pc.tracks)
            sb.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF\r\na=msid:stream ").append(t.handle).append("\r\n");
        for (Channel c : pc.channels)
            sb.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=label:").append(c.label).append("\r\n");
        return sb.toString();
    }

    /** The connection an SDP names, or null when it names none of this process. */
    static Pc named(String sdp) {
        int at = sdp == null ? -1 : sdp.indexOf("o=- ");
        if (at < 0)
            return null;
        try {
            Object o = get(Long.parseLong(sdp.substring(at + 4, sdp.indexOf(' ', at + 4))));
            return o instanceof Pc ? (Pc) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Both sides hold both descriptions: tell both observers and open their channels. */
    static void connectIfReady(Pc pc) {
        Pc o = pc.other;
        // Connects as soon as both sides hold both descriptions, with no ICE checks or DTLS, so
        // CHECKING and CONNECTING states never come.
        if (o == null || pc.connected || pc.local == null || pc.remote == null || o.local == null || o.remote == null)
            return;
        for (Pc p : new Pc[] {pc, o}) {
            p.connected = true;
            p.observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
            p.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
        }
        for (Pc p : new Pc[] {pc, o})
            for (Channel c : p.channels)
                setState(c, DataChannel.State.OPEN);
    }

    static void setState(Channel c, DataChannel.State state) {
        c.state = state;
        DataChannel.Observer obs = c.observer;
        if (obs != null)
            obs.onStateChange();
    }

    /** A captured frame: counted on its source and shown to the sinks of every track it feeds. */
    static void frame(Source source, VideoFrame frame) {
        // Remote tracks share the sending side's source, so a remote sink gets the very frame
        // captured, unencoded, at full size and with no network delay.
        List<VideoSink> sinks = new ArrayList<>();
        synchronized (WebRtcHost.class) {
            source.frames++;
            source.width = frame.getRotatedWidth();
            source.height = frame.getRotatedHeight();
            for (Track t : tracks)
                if (t.source == source && t.enabled)
                    sinks.addAll(t.sinks);
        }
        for (VideoSink sink : sinks)
            sink.onFrame(frame);
    }
}
