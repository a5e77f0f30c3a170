/*
 * Translates between JSON text and a call controller that each instance creates for itself.
 * sendMessage parses a message into a CallConfig and calls the matching controller method.
 * receiveMessage takes the controller's next event as a CallConfig and writes it back as JSON.
 * Incoming type names such as "setSDPOffer" map to command actions, while outgoing events use
 * "on..." names such as "onSDPOffer". Parsing errors are printed rather than thrown, and the
 * controller is the only state, so every message sent to one instance reaches the same call.
 */
package com.e1c.mobile.videocalls;

import androidx.annotation.Keep;

import com.e1c.mobile.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges JSON text and the call controller: sendMessage decodes one incoming message and
 * dispatches it, and receiveMessage encodes the controller's next event.
 */
public class RTCProcessImpl
{
    /**
     * Контроллер звонка.
     */
    private final CallController callController = new VideoCallManager();

    /**
     * Конструктор.
     */
    @Keep
    public RTCProcessImpl()
    {
    }

    /**
     * Сериализует параметры звонка в строку JSON.
     *
     * @param callConfig Параметры звонка.
     * @return Строка JSON.
     */
    private String serialize(CallConfig callConfig)
    {
        // The object is filled key by key, and which keys appear depends on the action, so a
        // reader of the result must check "type" before the other fields.
        JSONObject jsonObject = new JSONObject();

        // If any put fails, the stack trace is printed and the keys added before the failure are
        // still returned.
        try
        {
            // Each case writes a fixed "type" string first and then only the fields that event
            // carries; most cases also write peerId.
            switch (callConfig.action)
            {
                // Stream close, open and failure events each carry only peerId besides the type.
                case OnCloseStream:
                {
                    jsonObject.put("type", "onCloseMediaStream");
                    jsonObject.put("peerId", callConfig.peerId);

                    break;
                }
                case OnOpenStream:
                {
                    jsonObject.put("type", "onNewMediaStream");
                    jsonObject.put("peerId", callConfig.peerId);

                    break;
                }
                case OnFailStream:
                {
                    jsonObject.put("type", "onMediaStreamFailure");
                    jsonObject.put("peerId", callConfig.peerId);

                    break;
                }
                // Only this event carries dpi, alongside the video track id and the width and
                // height from size.
                case OnOpenScreen:
                {
                    jsonObject.put("type", "onOpenScreen");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("videoTrack", callConfig.videoTrackId);
                    jsonObject.put("width", callConfig.size.width);
                    jsonObject.put("height", callConfig.size.height);
                    jsonObject.put("dpi", callConfig.dpi);

                    break;
                }
                case OnCloseScreen:
                {
                    jsonObject.put("type", "onCloseScreen");
                    jsonObject.put("peerId", callConfig.peerId);

                    break;
                }
                // Offer and answer events use the same peerId and sdp keys that deserialize reads,
                // and differ only in the type string.
                case OnSDPOffer:
                {
                    jsonObject.put("type", "onSDPOffer");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("sdp", callConfig.sdp);

                    break;
                }
                case OnSDPAnswer:
                {
                    jsonObject.put("type", "onSDPAnswer");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("sdp", callConfig.sdp);

                    break;
                }
                // The candidate text travels in the same sdp key used for offers and answers, with
                // sdpMid and sdpMLineIndex beside it; deserialize reads these same three keys
                // back.
                case OnICECandidate:
                {
                    jsonObject.put("type", "onIceCandidate");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("sdp", callConfig.sdp);
                    jsonObject.put("sdpMid", callConfig.sdpMid);
                    jsonObject.put("sdpMLineIndex", callConfig.sdpMLineIndex);

                    break;
                }
                // Shutdown carries no peerId, so the message holds only the type.
                case OnShutdown:
                {
                    jsonObject.put("type", "onShutdown");

                    break;
                }
                case OnQuality:
                {
                    jsonObject.put("type", "onVideoQualityChanged");
                    jsonObject.put("peerId", callConfig.peerId);

                    // A quality value outside Good, Average and Bad leaves out the quality key,
                    // but stalled is still written after the switch.
                    switch (callConfig.stats.quality)
                    {
                        case Good:
                            jsonObject.put("quality", "good");
                            break;
                        case Average:
                            jsonObject.put("quality", "average");
                            break;
                        case Bad:
                            jsonObject.put("quality", "bad");
                            break;
                    }

                    jsonObject.put("stalled", callConfig.stats.stalled);

                    break;
                }
                // frameRate and defaultProfile use the same key names that deserialize reads into
                // size.
                case OnMediaInfo:
                {
                    jsonObject.put("type", "onMediaInfoChanged");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("width", callConfig.size.width);
                    jsonObject.put("height", callConfig.size.height);
                    jsonObject.put("frameRate", callConfig.size.frameRate);
                    jsonObject.put("defaultProfile", callConfig.size.defaultProfile);

                    break;
                }
                case OnChangeCaptureDevice:
                {
                    jsonObject.put("type", "onChangeCaptureDevice");
                    jsonObject.put("peerId", callConfig.peerId);

                    // These names match parseCaptureDevice, so "frontCamera" and "backCamera"
                    // round-trip, and "none" maps back to None through that method's fallback.
                    switch (callConfig.cameraFacing)
                    {
                        case None:
                            jsonObject.put("captureDevice", "none");
                            break;
                        case FrontCamera:
                            jsonObject.put("captureDevice", "frontCamera");
                            break;
                        case BackCamera:
                            jsonObject.put("captureDevice", "backCamera");
                            break;
                    }

                    break;
                }
                // Mic and webcam states go through statusToString; a null status there throws
                // NullPointerException, which is not a JSONException and so is not caught by this
                // method.
                case OnChangeStream:
                {
                    jsonObject.put("type", "onChangeMediaStream");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("videoTrack", callConfig.videoTrackId);
                    jsonObject.put("micStatus", statusToString(callConfig.micStatus));
                    jsonObject.put("webcamStatus", statusToString(callConfig.webcamStatus));
                    jsonObject.put("width", callConfig.size.width);
                    jsonObject.put("height", callConfig.size.height);

                    break;
                }
                // Local and remote sharing events write the same two keys and differ only in type.
                case OnLocalScreenSharing:
                {
                    jsonObject.put("type", "onLocalScreenSharing");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("enabled", callConfig.shared);

                    break;
                }
                case OnRemoteScreenSharing:
                {
                    jsonObject.put("type", "onRemoteScreenSharing");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("enabled", callConfig.shared);

                    break;
                }
                case OnPeerTalking:
                {
                    jsonObject.put("type", "onPeerTalking");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("isTalking", callConfig.talking);

                    break;
                }
                // The video and audio keys are the same ones deserialize reads into videoMuted and
                // audioMuted.
                case OnMute:
                {
                    jsonObject.put("type", "onMute");
                    jsonObject.put("peerId", callConfig.peerId);
                    jsonObject.put("video", callConfig.videoMuted);
                    jsonObject.put("audio", callConfig.audioMuted);

                    break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Десериализует строку jsonMessage в объект параметров звонка.
     *
     * @param jsonMessage Строка JSON.
     * @return Объект параметров звонка.
     */
    private CallConfig deserialize(String jsonMessage)
    {
        // The config is created before parsing so that a failure still returns an object; fields
        // not reached keep whatever values CallConfig starts with.
        CallConfig callConfig = new CallConfig();

        try
        {
            // Text that is not a JSON object throws here, so nothing is set on the config.
            JSONObject messageObject = new JSONObject(jsonMessage);

            // A missing type goes to the same catch as malformed JSON.
            if (!messageObject.has("type"))
                throw new Exception("deserialize");

            // Type is parsed first, and an unknown type throws IllegalStateException, so none of
            // the later keys are read; for example {"type":"ping","peerId":3} returns a config
            // without that peerId.
            callConfig.action = parseMessageType(messageObject.getString("type"));

            // Each optional key is copied only when present; a present key of the wrong kind, such
            // as peerId given as "abc", throws JSONException and stops parsing there while keeping
            // the fields already set.
            if (messageObject.has("peerId"))
                callConfig.peerId = messageObject.getInt("peerId");

            if (messageObject.has("localPeerId"))
                callConfig.localPeerId = messageObject.getInt("localPeerId");

            if (messageObject.has("sdp"))
                callConfig.sdp = messageObject.getString("sdp");

            if (messageObject.has("sdpMid"))
                callConfig.sdpMid = messageObject.getString("sdpMid");

            if (messageObject.has("sdpMLineIndex"))
                callConfig.sdpMLineIndex = messageObject.getInt("sdpMLineIndex");

            if (messageObject.has("video"))
                callConfig.videoMuted = messageObject.getBoolean("video");

            if (messageObject.has("audio"))
                callConfig.audioMuted = messageObject.getBoolean("audio");

            // Width, height, frame rate and profile flag are written into the existing size
            // object.
            if (messageObject.has("width"))
                callConfig.size.width = messageObject.getInt("width");

            if (messageObject.has("height"))
                callConfig.size.height = messageObject.getInt("height");

            if (messageObject.has("frameRate"))
                callConfig.size.frameRate = messageObject.getInt("frameRate");

            if (messageObject.has("defaultProfile"))
                callConfig.size.defaultProfile = messageObject.getBoolean("defaultProfile");

            // parseVideoProfile never throws, so an unrecognised profile string becomes Default
            // instead of ending the parse.
            if (messageObject.has("inVideoProfile"))
            {
                callConfig.inVideoQuality = parseVideoProfile(messageObject.getString("inVideoProfile"));
            }

            if (messageObject.has("outVideoProfile"))
            {
                callConfig.outVideoQuality = parseVideoProfile(messageObject.getString("outVideoProfile"));
            }

            // Аудиопрофили разбираются, но не сохраняются.
            if (messageObject.has("inAudioProfile"))
                parseVideoProfile(messageObject.getString("inAudioProfile"));

            if (messageObject.has("outAudioProfile"))
                parseVideoProfile(messageObject.getString("outAudioProfile"));

            if (messageObject.has("captureDevice"))
                callConfig.cameraFacing = parseCaptureDevice(messageObject.getString("captureDevice"));

            if (messageObject.has("iceServers"))
                callConfig.iceServers = parseIceServers(messageObject.getJSONArray("iceServers"));

            // The value is read only as a type check; a non-boolean ends parsing before connType
            // and useSimulcast.
            if (messageObject.has("proximityState"))
                messageObject.getBoolean("proximityState");

            // connType must be an integer from 0 to 3; any other value throws from
            // parseConnectionType and leaves useSimulcast unread.
            if (messageObject.has("connType"))
                callConfig.callType = parseConnectionType(messageObject.getInt("connType"));

            if (messageObject.has("useSimulcast"))
                callConfig.useSimulcast = messageObject.getBoolean("useSimulcast");
        }
        catch (Exception exception)
        {
            // The whole input text goes to standard output, not through Utils.logDebug.
            System.out.println("Deserialize exception in " + jsonMessage);
        }

        return callConfig;
    }

    /**
     * Преобразует состояние потока в строковое значение.
     *
     * @param status Состояние потока.
     * @return Строковое значение статуса потока.
     */
    private String statusToString(CallConfig.CallStatus status)
    {
        // Each listed status maps to a fixed string; switching on a null status throws
        // NullPointerException before any case is tried.
        switch (status)
        {
            case Busy:
                return "busy";
            case Acquired:
                return "acquired";
            case Error:
                return "Error";
            case Unknown:
                return "unknown";
        }

        // Reached only for a status with no case above.
        return "notFound";
    }

    /**
     * Преобразует строку jsonMessageType в действие звонка.
     *
     * @param jsonMessageType Строка JSON типа.
     * @return Действие звонка.
     */
    private CallConfig.CallAction parseMessageType(String jsonMessageType)
    {
        // Matching is exact and case-sensitive, so "Mute" does not match "mute" and falls through
        // to the throw below.
        switch (jsonMessageType)
        {
            case "receive":
                return CallConfig.CallAction.Receive;
            case "makeLocalStream":
                return CallConfig.CallAction.CreateLocalStream;
            case "makeScreenStream":
                return CallConfig.CallAction.CreateScreenStream;
            case "closeMediaStream":
                return CallConfig.CallAction.CloseStream;
            case "openScreenStream":
                return CallConfig.CallAction.OpenScreen;
            case "closeScreenStream":
                return CallConfig.CallAction.CloseScreen;
            case "startScreenSharing":
                return CallConfig.CallAction.ShareScreen;
            case "stopScreenSharing":
                return CallConfig.CallAction.UnshareScreen;
            case "setSDPOffer":
                return CallConfig.CallAction.SDPOffer;
            case "setSDPAnswer":
                return CallConfig.CallAction.SDPAnswer;
            case "setIceCandidate":
                return CallConfig.CallAction.ICECandidate;
            case "mute":
                return CallConfig.CallAction.Mute;
            case "shutdown":
                return CallConfig.CallAction.Shutdown;
            case "setMediaInfo":
                return CallConfig.CallAction.SetMediaInfo;
            case "setMediaProfile":
                return CallConfig.CallAction.SetMediaProfile;
            case "setCaptureDevice":
                return CallConfig.CallAction.SetCaptureDevice;
            case "updatePeersStats":
                return CallConfig.CallAction.UpdatePeersStats;
            case "setProximityState":
                return CallConfig.CallAction.SetProximityState;
            case "connect":
                return CallConfig.CallAction.Connect;
        }

        // deserialize catches this exception, so the config's action is never assigned for that
        // message.
        throw new IllegalStateException("Deserialize message: Unexpected message type: message.type = " + jsonMessageType);
    }

    /**
     * Преобразует строку jsonBandwidth в профиль качества видео.
     *
     * @param jsonBandwidth Строка профиля качества.
     * @return Профиль качества видео.
     */
    private CallConfig.VideoQuality parseVideoProfile(String jsonBandwidth)
    {
        // Matching is exact; for example "medium" returns Default and "off" returns Mute.
        switch (jsonBandwidth)
        {
            case "low":
                return CallConfig.VideoQuality.Low;
            case "off":
                return CallConfig.VideoQuality.Mute;
            case "high":
                return CallConfig.VideoQuality.High;
        }

        return CallConfig.VideoQuality.Default;
    }

    /**
     * Преобразует строку jsonCaptureDevice в параметр камеры.
     *
     * @param jsonCaptureDevice Строка параметра камеры.
     * @return Параметр камеры.
     */
    private CallConfig.CameraFacing parseCaptureDevice(String jsonCaptureDevice)
    {
        // Any other string, including "none", yields None.
        switch (jsonCaptureDevice)
        {
            case "backCamera":
                return CallConfig.CameraFacing.BackCamera;
            case "frontCamera":
                return CallConfig.CameraFacing.FrontCamera;
        }

        return CallConfig.CameraFacing.None;
    }

    /**
     * Преобразует значение jsonConnectionType в тип звонка.
     *
     * @param jsonConnectionType Значение типа звонка.
     * @return Тип звонка.
     */
    private CallConfig.CallType parseConnectionType(int jsonConnectionType)
    {
        // Codes 0 to 3 map in order to the four call types.
        switch (jsonConnectionType)
        {
            case 0:
                return CallConfig.CallType.RTCCT_P2P;
            case 1:
                return CallConfig.CallType.RTCCT_Server_Send;
            case 2:
                return CallConfig.CallType.RTCCT_Server_Receive;
            case 3:
                return CallConfig.CallType.RTCCT_P2P_ShareV1;
            default:
                throw new IllegalStateException("Deserialize message: Unexpected connectionType = " + jsonConnectionType);
        }
    }

    /**
     * Преобразует массив jsonIceServers в список настроек серверов Ice.
     *
     * @param jsonIceServers Массив настроек серверов Ice.
     * @return Список настроек серверов Ice.
     */
    private List<CallConfig.IceServerConfig> parseIceServers(JSONArray jsonIceServers)
    {
        // An empty array gives an empty list, not null.
        List<CallConfig.IceServerConfig> iceServers = new ArrayList<>();

        for (int i = 0; i < jsonIceServers.length(); i++)
        {
            // optJSONObject returns null for an element that is not an object, so such elements
            // are skipped rather than throwing.
            JSONObject jsonIceServer = jsonIceServers.optJSONObject(i);

            // Entries lacking any one of url, username or password are dropped; for example, three
            // entries where one has no password give a list of two.
            if (jsonIceServer != null && jsonIceServer.has("url") && jsonIceServer.has("username") && jsonIceServer.has("password"))
            {
                CallConfig.IceServerConfig iceServer = new CallConfig.IceServerConfig();
                iceServer.url = jsonIceServer.optString("url");
                iceServer.username = jsonIceServer.optString("username");
                // The JSON key "password" is stored in the credential field.
                iceServer.credential = jsonIceServer.optString("password");

                iceServers.add(iceServer);
            }
        }

        return iceServers;
    }

    /**
     * Передаёт сообщение jsonMessage контроллеру звонка.
     *
     * @param jsonMessage Текст сообщения.
     */
    @Keep
    public void sendMessage(String jsonMessage)
    {
        // Parsing runs before the debug log, so for a failed message the printed exception line
        // appears first.
        CallConfig callConfig = deserialize(jsonMessage);

        Utils.logDebug(jsonMessage);

        // A message without a known type has only been logged by deserialize.
        if (callConfig.action == null)
            return;

        // Connect and Receive both add a peer using the whole config, while SetProximityState has
        // no case here and results in no controller call.
        switch (callConfig.action)
        {
            case Connect:
            case Receive:
                callController.addPeer(callConfig);
                break;
            case CreateLocalStream:
                // Stream and screen actions pass only peerId, so any other fields parsed from the
                // message are not used for them.
                callController.createLocalStream(callConfig.peerId);
                break;
            case CreateScreenStream:
                callController.createScreenStream(callConfig.peerId);
                break;
            case CloseStream:
                callController.closeStream(callConfig.peerId);
                break;
            case OpenScreen:
                callController.openScreen(callConfig.peerId);
                break;
            case CloseScreen:
                callController.closeScreen(callConfig.peerId);
                break;
            // Starting and stopping screen sharing take no arguments, so any peerId in the message
            // is ignored.
            case ShareScreen:
                callController.startScreenSharing();
                break;
            case UnshareScreen:
                callController.stopScreenSharing();
                break;
            // The whole config is passed, which carries the inVideoQuality and outVideoQuality
            // parsed from the profile keys.
            case SetMediaProfile:
                callController.setMediaProfile(callConfig);
                break;
            case Shutdown:
                callController.onCallEnded();
                break;
            case Mute:
                callController.mute(callConfig);
                break;
            case SDPOffer:
                callController.setRemoteOffer(callConfig);
                break;
            case SDPAnswer:
                callController.setRemoteAnswer(callConfig);
                break;
            case ICECandidate:
                callController.addIceCandidate(callConfig);
                break;
            case SetCaptureDevice:
                // Only the facing is passed; an unrecognised captureDevice string has already
                // become None during parsing.
                callController.setCaptureDevice(callConfig.cameraFacing);
                break;
            case UpdatePeersStats:
                callController.updatePeersStats();
                break;
            case SetMediaInfo:
                callController.setMediaInfo(callConfig);
                break;
        }
    }

    /**
     * Возвращает текущее состояние CallController сериализованное в JSON.
     *
     * @return Строка JSON текущего состояния CallController.
     */
    @Keep
    public String receiveMessage()
    {
        // The controller's next event is encoded with the outgoing "on..." type names. Any
        // action not handled by serialize yields "{}".
        String jsonMessage = serialize(callController.nextEvent());

        // Each outgoing message is logged before it is returned to the caller.
        Utils.logDebug(jsonMessage);

        return jsonMessage;
    }
}
