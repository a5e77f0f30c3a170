/*
 * Sends the local screen to the peer and receives the peer's screen over a WebRTC DataChannel,
 * using binary messages that start with a short signature and a short type. Outgoing: tiles from
 * the ObserverRegistry source arrive via onTilesUpdated, the first batch creates and announces a
 * local session, and flushTiles sends a frame header plus tile messages only while the peer is
 * subscribed and has acknowledged the previous frame. Incoming: onDataMessage dispatches on the
 * worker executor. An announce records remoteHeader, subscribe() sends a subscription, onFrame
 * sets how many blocks to expect, and onBlock draws them into the FrameRenderer, handing the
 * bitmap to the FrameHolder when the count reaches zero. The peer must handshake with flag bit 0
 * before any announce is sent.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;

/**
 * This class implements screen sharing data transmission logic using the DataChannel.
 * Local frames arrive as tiles of 128x128 pixels and are sent block by block;
 * frames of the remote side are received block by block and assembled.
 */
public class ScreenSharingConnection implements DataChannelListener, MediaEventListener {

    /**
     * Static, so session ids keep increasing across all connections in the process; the code
     * treats id 0 as no session.
     */
    private static short sessionCounter = 0;
    private MediaStateListener handler;
    private DataChannel channel;
    /**
     * Set by a handshake with bit 0 of its flags; sendAnnounce does nothing until then.
     */
    private boolean remoteReady = false;
    /**
     * The code treats sessionId 0 as no remote session announced.
     */
    private FrameHeader remoteHeader = new FrameHeader();
    /**
     * subscribedSessionId is non-zero while frames of that remote session are wanted; frameIndex
     * and remainingBlocks track the remote frame being assembled.
     */
    private short subscribedSessionId, frameIndex, remainingBlocks;
    /**
     * When true, the next completed remote frame calls onScreenOpened, then it is cleared.
     */
    boolean needsRefresh = true;
    private final FrameRenderer assembler = new FrameRenderer();
    private final FrameHolder frameHolder = new FrameHolder();
    private ObserverRegistry source;
    private boolean active = false, subscribed = false;
    /**
     * sessionId stays 0 until the first tiles arrive and is reset when capture stops.
     */
    private FrameHeader localHeader = new FrameHeader();
    private short width = 0, height = 0;
    /**
     * sendPending means the peer can take another frame (just subscribed or just acknowledged);
     * tilesReady means tiles wait to be sent; headerDirty means the resolution changed since the
     * last announce or header update.
     */
    private boolean sendPending = false, tilesReady = false, headerDirty=false;
    private int timestamp=0;
    private short sequence=0;
    /**
     * Local copy of the tile grid in row-major order; non-null data marks a tile not yet sent.
     */
    private List<RawFrame> tiles = new ArrayList<>();

    /**
     * Constructor
     *
     * @param player MediaStateListener implementation
     * @param source ObserverRegistry implementation
     */
    ScreenSharingConnection(MediaStateListener player, ObserverRegistry source) {
        handler = player;
        this.source = source;
    }

    private void attachToSource(){
        // Registration runs on the callback executor, so the state replay done by addObserver also
        // happens on that thread.
        ExecutorHolder.callbackExecutor.execute(() -> source.addObserver(this));
    }

    private void detachFromSource(){
        ExecutorHolder.callbackExecutor.execute(() -> source.removeObserver(this));
    }

    /**
     * Channel state change handler
     */
    private void onChannelOpen() {
        sendHandshake();
    }

    /**
     * Channel state change handler
     */
    private void onChannelClosed() {
    }

    /**
     * Callback function.
     * Network data event listener
     */
    private void onDataMessage(ByteBuffer message) {
        // Four bytes are the minimum for the signature and type shorts.
        if (message.limit() < 4) {
            Utils.logDebug("RTCScreenSharingConnection onDataMessage MESSAGE SIZE < REQUIRED HEADER SIZE");
            return;
        }
        // The payload is copied into a heap array so the worker task reads its own buffer rather
        // than the channel's.
        byte[] arr = new byte[message.remaining()];
        message.get(arr);
        ByteBuffer data = ByteBuffer.wrap(arr);
        ExecutorHolder.workerExecutor.execute(() -> {
            short sig = data.getShort();
            short type = data.getShort();
            // Only two signatures are handled; anything else, or the 0x1C00 signature with a
            // non-zero type, is dropped silently.
            if (sig == (short) 0x1C01) {
                switch (type) {
                    case 0:
                        onAnnounce(data);
                        break;
                    case 1:
                        onDenounce(data);
                        break;
                    case 2:
                        onFrame(data);
                        break;
                    case 3:
                        onBlock(data);
                        break;
                    case 4:
                        onHeaderUpdate(data);
                        break;
                    case 0x1000:
                        onSubscribe(data);
                        break;
                    case 0x1001:
                        onUnsubscribe(data);
                        break;
                    case 0x1002:
                        onAcknowledgement(data);
                        break;
                    default:
                        Utils.logDebug("RTCScreenSharingConnection onDataMessage API1 header type not found");
                        break;
                }
            } else if (sig == (short) 0x1C00 && type == 0) {
                onHandshake(data);
            }
        });
    }

    private boolean isRemoteReady() {
        return remoteReady;
    }

    private void applyHeader(FrameHeader hdr) {
        short sessionId = hdr.sessionId;
        // sessionId is captured now, but the remoteHeader check runs later on the worker, so
        // nothing is sent if no remote session is announced by then.
        ExecutorHolder.workerExecutor.execute(() -> {
            if (remoteHeader.sessionId != 0) {
                subscribedSessionId = hdr.sessionId;
                frameHolder.setHeader(hdr);
                // The renderer is resized before subscribing, and needsRefresh makes the first
                // complete frame open the screen.
                assembler.resize(hdr.width, hdr.height);
                needsRefresh = true;
                sendSubscribe(sessionId);
            }
        });
    }

    private void resetSharing(short sessionId) {
        ExecutorHolder.workerExecutor.execute(() -> {
            frameHolder.setHeader(new FrameHeader());
            handler.onScreenClosed();
            // An unsubscribe message goes out only when a subscription was active.
            if (subscribedSessionId != 0) {
                subscribedSessionId = 0;
                sendUnsubscribe(sessionId);
            }
        });
    }

    /**
     * Sends only when the peer can take a frame and tiles are waiting. A header update goes first
     * if the resolution changed, then a frame header with the number of unsent tiles, then each
     * tile, clearing its data. With 2 of 6 cells pending, blockCount is 2 and two tile messages
     * follow. Clearing sendPending makes the next frame wait for an acknowledgement.
     */
    private void flushTiles() {
        if (sendPending && tilesReady) {
            if (headerDirty) {
                localHeader.width=width;
                localHeader.height=height;
                headerDirty=false;
                sendHeaderUpdate(localHeader);
            }
            short count = 0;
            for (RawFrame frame : tiles) {
                if (frame.data != null) {
                    count++;
                }
            }
            sendPending = false;
            sendFrameHeader(localHeader.sessionId, sequence, timestamp, count);
            for (RawFrame frame : tiles) {
                if (frame.data != null) {
                    ByteBuffer data = ByteBuffer.wrap(frame.data);
                    sendTile(localHeader.sessionId, sequence, frame.top, frame.left, data);
                    frame.data = null;
                }
            }
            tilesReady = false;
        }
    }

    private void sendBuffer(ByteBuffer buf) {
        // Puts leave the position at the end; rewinding sends the whole buffer, each builder
        // filling its buffer to exact capacity.
        buf.rewind();
        channel.send(new DataChannel.Buffer(buf, true));
    }

    private void sendHandshake() {
        // Handshake layout is signature, type 0 and an int of flags; the peer checks bit 0 as in
        // onHandshake.
        ByteBuffer buffer = ByteBuffer.allocateDirect(8);
        buffer.putShort((short) 0x1C00);
        buffer.putShort((short) 0);
        buffer.putInt(1);
        sendBuffer(buffer);
    }

    private void sendAnnounce(FrameHeader hdr) {
        if (!isRemoteReady()) {
            return;
        }
        // 13 bytes: signature, type 0, session id, width, height, dpi (two bytes each), then one
        // flags byte, matching the 9-byte payload read by onAnnounce.
        ByteBuffer buffer = ByteBuffer.allocateDirect(13);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 0);
        buffer.putShort(hdr.sessionId);
        buffer.putShort(hdr.width);
        buffer.putShort(hdr.height);
        buffer.putShort(hdr.dpi);
        buffer.put(hdr.flags);
        sendBuffer(buffer);
    }

    private void sendDenounce(short sessionId) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(6);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 1);
        buffer.putShort(sessionId);
        sendBuffer(buffer);
    }

    private void sendFrameHeader(short sessionId, short sequence, int timestamp, short blockCount) {
        // 14 bytes: signature, type 2, session id, sequence, int timestamp, block count.
        ByteBuffer buffer = ByteBuffer.allocateDirect(14);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 2);
        buffer.putShort(sessionId);
        buffer.putShort(sequence);
        buffer.putInt(timestamp);
        buffer.putShort(blockCount);
        sendBuffer(buffer);
    }

    private void sendTile(short sessionId, short sequence, short top, short left, ByteBuffer data) {
        // A 16-byte head (six shorts and an int size) followed by the JPEG bytes; the receiver
        // requires the size field to equal the rest of the message exactly.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 + data.capacity());
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 3);
        buffer.putShort(sessionId);
        buffer.putShort(sequence);
        buffer.putShort(top);
        buffer.putShort(left);
        buffer.putInt(data.capacity());
        data.rewind();
        buffer.put(data);
        sendBuffer(buffer);
    }

    private void sendHeaderUpdate(FrameHeader hdr) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(12);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 4);
        buffer.putShort(hdr.sessionId);
        buffer.putShort(hdr.width);
        buffer.putShort(hdr.height);
        buffer.putShort(hdr.dpi);
        sendBuffer(buffer);
    }

    private void sendSubscribe(short sessionId) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(6);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 0x1000);
        buffer.putShort(sessionId);
        sendBuffer(buffer);
    }

    private void sendUnsubscribe(short sessionId) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(6);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 0x1001);
        buffer.putShort(sessionId);
        sendBuffer(buffer);
    }

    /**
     * Callers pass the frame sequence as the second value; the receiving onAcknowledgement reads
     * only the session id.
     */
    private void sendAcknowledgement(short sessionId, short blockCount) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(8);
        buffer.putShort((short) 0x1C01);
        buffer.putShort((short) 0x1002);
        buffer.putShort(sessionId);
        buffer.putShort(blockCount);
        sendBuffer(buffer);
    }

    /**
     * Callback function.
     * Receives session handshake.
     *
     * @param data ByteBuffer
     */
    private void onHandshake(ByteBuffer data) {
        if (data.limit() - data.position() < 4) {
            Utils.logDebug("RTCScreenSharingConnection onHandshake PAYLOAD SIZE < REQUIRED HANDSHAKE PAYLOAD SIZE");
            return;
        }
        int flags = data.getInt();
        // Only bit 0 matters; a local session that already exists is announced right away so a
        // peer that connects later still learns of it.
        if ((flags & 0x1) != 0) {
            remoteReady = true;
            if (localHeader.sessionId != 0) {
                sendAnnounce(localHeader);
            }
        }
    }

    /**
     * Callback function.
     * Receives remote user-generated session announcement.
     *
     * @param data ByteBuffer
     */
    private void onAnnounce(ByteBuffer data) {
        if (data.limit() - data.position() < 9) {
            Utils.logDebug("RTCScreenSharingConnection onAnnounce PAYLOAD SIZE < REQUIRED ANNOUNCE PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        short width = data.getShort();
        short height = data.getShort();
        short dpi = data.getShort();
        byte flags = data.get();
        // Sizes above 32767 arrive as negative shorts and are rejected here.
        if (width < 0 || height < 0) {
            Utils.logDebug("RTCScreenSharingConnection onAnnounce INVALID FRAME SIZE");
            return;
        }
        // Replaces any earlier remote header without unsubscribing from it.
        remoteHeader = new FrameHeader(sessionId, width, height, dpi, flags);
        handler.onRemoteSharingChanged(true);
    }

    /**
     * Callback function.
     * Receives remote user-generated session denounce.
     *
     * @param data ByteBuffer
     */
    private void onDenounce(ByteBuffer data) {
        if (data.limit() - data.position() < 2) {
            Utils.logDebug("RTCScreenSharingConnection onDenounce PAYLOAD SIZE < REQUIRED DENOUNCE PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        // Only the announced remote session can be denounced; the screen is closed and all receive
        // state reset.
        if (remoteHeader.sessionId == sessionId) {
            frameHolder.setHeader(new FrameHeader());
            handler.onScreenClosed();
            subscribedSessionId = 0;
            needsRefresh = false;
            handler.onRemoteSharingChanged(false);
            remoteHeader = new FrameHeader();
        }
    }

    /**
     * Callback function.
     * Receives remote frame header and prepares
     * the reception of its blocks in onBlock
     *
     * @param data ByteBuffer with data
     */
    private void onFrame(ByteBuffer data) {
        if (data.limit() - data.position() < 10) {
            Utils.logDebug("RTCScreenSharingConnection onFrame PAYLOAD SIZE < REQUIRED FRAME PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        short sequence = data.getShort();
        int timeStamp = data.getInt();
        short blockCount = data.getShort();
        // Frames of sessions not subscribed to are ignored, and blocks of an older sequence are
        // then dropped in onBlock.
        if (sessionId != subscribedSessionId) {
            return;
        }
        frameIndex = sequence;
        remainingBlocks = blockCount;
        // A zero-block frame is acknowledged at once, since no onBlock call would ever complete
        // it.
        if (remainingBlocks == 0) {
            sendAcknowledgement(subscribedSessionId, sequence);
            if (needsRefresh) {
                handler.onScreenOpened(frameHolder);
                needsRefresh = false;
            }
        }
    }

    /**
     * Callback function.
     * Receives remote user video frame block, draws it
     * and passes the assembled bitmap to the frame holder
     *
     * @param data ByteBuffer with data
     */
    private void onBlock(ByteBuffer data) {
        if (data.limit() - data.position() < 12) {
            Utils.logDebug("RTCScreenSharingConnection onBlock PAYLOAD SIZE < REQUIRED BLOCK PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        short sequence = data.getShort();
        short top = data.getShort();
        short left = data.getShort();
        int size = data.getInt();
        // A block counts only if it matches the subscribed session and current frame, its stated
        // size equals the remaining bytes, and its origin lies inside the announced size.
        if (subscribedSessionId != sessionId || frameIndex != sequence) {
            return;
        }
        if (data.limit() - data.position() != size) {
            return;
        }
        if (top < 0 || left < 0 || top >= remoteHeader.height || left >= remoteHeader.width) {
            return;
        }
        remainingBlocks--;
        assembler.drawFrame(top, left, data);
        // The last block hands the bitmap to the holder and acknowledges, which lets the sender
        // send its next frame.
        if (remainingBlocks == 0) {
            frameHolder.setBitmap(assembler.getBitmap());
            sendAcknowledgement(subscribedSessionId, frameIndex);
            if (needsRefresh) {
                handler.onScreenOpened(frameHolder);
                needsRefresh = false;
            }
        }
    }

    private void onHeaderUpdate(ByteBuffer data) {
        if (data.limit() - data.position() < 8) {
            Utils.logDebug("RTCScreenSharingConnection onAnnounce PAYLOAD SIZE < REQUIRED ANNOUNCE PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        short width = data.getShort();
        short height = data.getShort();
        short dpi = data.getShort();
        if (width < 0 || height < 0) {
            Utils.logDebug("RTCScreenSharingConnection onHeaderUpdate INVALID FRAME SIZE");
            return;
        }
        // Updates for other sessions are ignored; the matching one resizes the renderer and
        // reopens the screen on the next complete frame.
        if (remoteHeader.sessionId == sessionId) {
            remoteHeader.width=width;
            remoteHeader.height=height;
            remoteHeader.dpi=dpi;
            frameHolder.setHeader(remoteHeader);
            assembler.resize(remoteHeader.width,remoteHeader.height);
            needsRefresh = true;
        }
    }

    /**
     * Callback function.
     * Receives subscription request.
     *
     * @param data ByteBuffer with data
     */
    private void onSubscribe(ByteBuffer data) {
        if (data.limit() - data.position() < 2) {
            Utils.logDebug("RTCScreenSharingConnection onSubscribe PAYLOAD SIZE < REQUIRED SUBSCRIBE PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        // A repeated subscribe is ignored. Otherwise the source replays resolution and all tiles
        // through onResolutionChanged and onTilesUpdated, which then flushes them.
        if (localHeader.sessionId != sessionId || subscribed) {
            return;
        }
        subscribed = true;
        sendPending=true;
        if (source != null) {
            ExecutorHolder.callbackExecutor.execute(() -> source.requestRefresh(this));
        }
    }

    /**
     * Callback function.
     * Receives unsubscribe request.
     *
     * @param data ByteBuffer with data
     */
    private void onUnsubscribe(ByteBuffer data) {
        if (data.limit() - data.position() < 2) {
            Utils.logDebug("RTCScreenSharingConnection onUnsubscribe PAYLOAD SIZE < REQUIRED UNSUBSCRIBE PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        if (localHeader.sessionId != sessionId) {
            return;
        }
        // Clearing sendPending stops flushTiles until a new subscribe.
        subscribed = false;
        sendPending=false;
    }

    /**
     * Callback function.
     * Receives frame acknowledgement.
     *
     * @param data ByteBuffer with data
     */
    private void onAcknowledgement(ByteBuffer data) {
        if (data.limit() - data.position() < 4) {
            Utils.logDebug("RTCScreenSharingConnection onAcknowledgement PAYLOAD SIZE < REQUIRED ACKNOWLEDGEMENT PAYLOAD SIZE");
            return;
        }
        short sessionId = data.getShort();
        if (localHeader.sessionId != sessionId) {
            return;
        }
        // Re-arms sending only if still subscribed; the flush then sends any tiles that piled up
        // while waiting.
        sendPending = subscribed;
        ExecutorHolder.callbackExecutor.execute(this::flushTiles);
    }

    /**
     * Detaches from the data channel and the frame source.
     */
    @Override
    public void close() {
        // onDataChannel(null) unregisters the observer but keeps the channel field, so detaching
        // happens whenever a channel was ever set.
        onDataChannel(null);
        if (source != null && channel != null) {
            detachFromSource();
        }
    }

    /**
     * Event Listener.
     * Connects to a data channel.
     *
     * @param newChannel Incoming data channel
     */
    @Override
    public void onDataChannel(DataChannel newChannel) {
        // Because the observer is registered afterwards, a channel that is already open is handled
        // here directly.
        if (channel != null) {
            channel.unregisterObserver();
        }
        if (newChannel == null) {
            return;
        }
        channel = newChannel;
        if (newChannel.state() == DataChannel.State.OPEN) {
            onChannelOpen();
        }
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) {

            }

            @Override
            public void onStateChange() {
                if (newChannel.state() == DataChannel.State.OPEN) {
                    onChannelOpen();
                } else if (channel.state() == DataChannel.State.CLOSED) {
                    onChannelClosed();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                onDataMessage(buffer.data);
            }
        });
        if (source != null) {
            // Runs for every new channel; addObserver ignores a repeated registration.
            attachToSource();
        }
    }

    @Override
    public void subscribe() {
        // Subscribes to whatever remote session is announced at call time.
        applyHeader(remoteHeader);
    }

    @Override
    public void unsubscribe() {
        resetSharing(subscribedSessionId);
    }

    @Override
    public void onCaptureStarted() {
        active = true;
    }

    @Override
    public void onCaptureStopped() {
        // A session that was never announced needs no denounce; otherwise the peer is told, and
        // the next tiles create a new session id.
        active = false;
        short sessionId = localHeader.sessionId;
        if (sessionId == 0) {
            return;
        }
        sendDenounce(sessionId);
        subscribed = false;
        sendPending=false;
        localHeader=new FrameHeader();
    }

    @Override
    public void onResolutionChanged(short width, short height) {
        // headerDirty makes the next flush send a header update; the grid is rebuilt, dropping
        // tiles not yet sent.
        this.width=width;
        this.height=height;
        headerDirty=true;
        tiles.clear();
        int widthTiles=(int)Math.ceil((double)(width)/128);
        int heightTiles=(int)Math.ceil((double)(height)/128);
        tiles=new ArrayList<>();
        for (int i = 0; i < widthTiles * heightTiles; i++) {
            tiles.add(new RawFrame());
        }
    }

    @Override
    public void onTilesUpdated(List<RawFrame> updates, short sequence, int timestamp) {
        // Tiles are ignored until capture has started. The first batch creates and announces a
        // session; headerDirty is cleared because the announce already carries the size.
        if (!active) {
            return;
        }
        this.sequence =sequence;
        this.timestamp =timestamp;
        if (localHeader.sessionId == 0) {
            sessionCounter++;
            localHeader=new FrameHeader(sessionCounter, width, height, (short) Utils.getScreenDpi(), (byte) 0);
            headerDirty=false;
            sendAnnounce(localHeader);
        }
        for (RawFrame update : updates) {
            // Maps a tile's origin to its cell: with width 300, left 256 and top 128 give column
            // 2, row 1 and ntx 3, so index 5. Newer data replaces unsent data in the same cell.
            int column = update.left / 128, row = update.top / 128;
            int ntx = (int) Math.ceil((double)(width) / 128);
            RawFrame frame = tiles.get(ntx * row + column);
            frame.top=update.top;
            frame.left=update.left;
            frame.data=update.data;
        }
        tilesReady = true;
        flushTiles();
    }

    @Override
    public boolean isActive() {
        // True while the peer waits for a frame, or before a local session exists, so the source
        // keeps converting until the first tiles create and announce one.
        return (subscribed && sendPending) || localHeader.sessionId == 0;
    }
}
