/*
 * Picks one audio route for a call and puts the prior audio settings back when the call ends.
 * start() saves the speakerphone, mic-mute and mode values, requests voice-call focus, enters
 * communication mode, initializes the nested SCO manager when Bluetooth permission allows, and
 * registers a wired-headset receiver. stop() reverses these steps. Plug broadcasts, Bluetooth
 * broadcasts, profile-proxy callbacks, the SCO timeout and setUseEarpiece all lead to
 * updateAudioDevice(). That method reads and advances the SCO manager's ScoState, then applies the
 * first match of connected SCO, wired headset, requested earpiece, or speaker.
 */
package com.e1c.mobile.videocalls;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.e1c.mobile.App;
import com.e1c.mobile.Utils;

import java.util.List;

// Routes call audio to the active device: Bluetooth SCO, wired headset, earpiece, or speaker.
class AudioDeviceManager {
  /**
   * Resolved from App.sActivity while the object is built, so the activity must already exist
   * before an instance is created.
   */
  private final AudioManager audioManager =
      (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
  /** Call to AudioManager.isSpeakerphoneOn() in registering, Call to AudioManager.setSpeakerphoneOn() in unregistering. */
  private boolean savedSpeakerphoneOn;
  /** Call to AudioManager.isMicrophoneMute() in registering, Call to AudioManager.setMicrophoneMute() in unregistering. */
  private boolean savedMicMuted;
  /** Call to AudioManager.getMode() in registering, Call to AudioManager.setMode() in unregistering. */
  private int savedAudioMode;

  /**
   * Makes repeated start() calls no-ops, so the saved values are not overwritten by settings this
   * class changed itself. It also makes stop() and refreshBluetooth() no-ops outside a started
   * session.
   */
  private boolean started = false;

  /**
   * NONE means no route has been applied yet. setAudioDevice logs it as invalid but still records
   * it.
   */
  enum AudioDevice { SPEAKERPHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH_HEADSET, NONE }
  
  /**
   * The last route applied. setAudioDevice compares against it to skip repeated work.
   */
  private AudioDevice selectedDevice = AudioDevice.NONE;
  /**
   * Seeded from hasWiredHeadset() in start(), then overwritten by each plug broadcast.
   */
  private boolean wiredHeadsetConnected;

  private BroadcastReceiver headsetReceiver;
  private AudioManager.OnAudioFocusChangeListener audioFocusListener;

  /**
   * Created once per instance. init() and close() are paired with each start() and stop().
   */
  private final BluetoothScoManager bluetoothManager;
  /**
   * Consulted only when neither connected SCO nor a wired headset wins; false falls through to the
   * speaker.
   */
  private boolean useEarpiece = false;
  
  public AudioDeviceManager() {
    bluetoothManager = new BluetoothScoManager(this);
  }

  /**
   * Registered on the application context, and unregisterHeadsetReceiver uses the same context.
   * ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state normally arrives right
   * after registration.
   */
  private void registerHeadsetReceiver()
  {
    IntentFilter headsetFilter = new IntentFilter();
    headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_HEADSET_PLUG))
            {
              // A state of 1 means plugged; any other value, including the missing-extra default
              // 0, is treated as unplugged.
              int state = intent.getIntExtra("state", 0);
              int microphone = intent.getIntExtra("microphone", 0);
              String name = intent.getStringExtra("name");
              wiredHeadsetConnected = state == 1;
              // Re-runs selection with the new wired flag. For example, plugging in while on
              // speaker switches to WIRED_HEADSET unless SCO is already connected.
              updateAudioDevice();
              Log.d("RTCAudioManager", "ACTION_HEADSET state:" + state + ", micro: " + microphone + ", name: " + name);
            }
        }
    };
    Context context = App.sActivity.getApplicationContext();
    context.registerReceiver(headsetReceiver, headsetFilter);
  }

  private void unregisterHeadsetReceiver() {
    Context context = App.sActivity.getApplicationContext();
    context.unregisterReceiver(headsetReceiver);
    headsetReceiver = null;
  }

  /** Helper method for enabling/disabling the main loudspeaker. */
  private void setSpeakerphoneOn(boolean on) {
    // Skips the system call when the flag already matches.
    boolean wasOn = audioManager.isSpeakerphoneOn();
    if (wasOn == on) {
        return;
    }
    audioManager.setSpeakerphoneOn(on);
  }

  /** Helper method for enabling/disabling the microphone mute. */
  private void setMicrophoneMuted(boolean on) {
      if (audioManager.isMicrophoneMute() == on)
      {
        return;
      }
      audioManager.setMicrophoneMute(on);
  }

  /** Checks whether a wired or USB headset is connected. */
  private boolean hasWiredHeadset() {
    // Before API 23 only the AudioManager flag is available. From API 23 the device list is
    // scanned, and a wired headset, wired headphones or any USB audio device counts as wired.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return audioManager.isWiredHeadsetOn();
    } else {
      final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
      for (AudioDeviceInfo device : devices) {
        final int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
          return true;
        } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
          return true;
        } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Only the speakerphone flag is changed here. The wired, earpiece and Bluetooth routes all
   * switch the speaker off and leave the actual path to the plugged headset or the active SCO
   * link. When the device equals selectedDevice, the method returns without touching the flag.
   */
  private void setAudioDevice(AudioDevice device)
  {
    Log.d("RTCAudioManager", "setAudioDevice device:" + device);
    if (selectedDevice == device) return;
    switch (device) {
        case SPEAKERPHONE:
            setSpeakerphoneOn(true);
            break;
        case WIRED_HEADSET:
        case BLUETOOTH_HEADSET:
        case EARPIECE:
            setSpeakerphoneOn(false);
            break;
        // Reached for NONE. The value is still stored in selectedDevice below.
        default:
            Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
            break;
    }
    selectedDevice = device;
  }

  /** Starts audio manager. */
  public void start() {
    if (started)
    {
      return;
    }
    // Saved before any change so stop() can restore the exact pre-call values.
    savedAudioMode = audioManager.getMode();
    savedMicMuted = audioManager.isMicrophoneMute();
    savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    wiredHeadsetConnected = hasWiredHeadset();
    // The listener only logs focus changes. It does not alter routing.
    AudioManager.OnAudioFocusChangeListener listener = focusChange -> {
      String status;
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          status = "AUDIOFOCUS_GAIN";
          break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
          status = "AUDIOFOCUS_GAIN_TRANSIENT";
          break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
          status = "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
          break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
          status = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          status = "AUDIOFOCUS_LOSS";
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          status = "AUDIOFOCUS_LOSS_TRANSIENT";
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          status = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
          break;
        default:
          status = "AUDIOFOCUS_DEFAULT";
          break;
      }
      Utils.logDebug("RTC AudioFocus Change " + status);
    };
    audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    // Kept so that the same focus request can be abandoned in stop().
    audioFocusListener = listener;
    // Switches the system to voice-communication mode for the duration of the call. stop()
    // restores savedAudioMode.
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // The microphone is forced on for the call regardless of its saved state.
    setMicrophoneMuted(false);
    // Cleared so that setAudioDevice's equality check cannot skip applying the route left over
    // from an earlier session.
    selectedDevice = AudioDevice.NONE;

    // BLUETOOTH_CONNECT is a runtime permission starting with Android 12.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        App.sActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
      // Without the permission, ScoState stays NONE. updateAudioDevice then ignores Bluetooth and
      // picks among wired, earpiece and speaker.
      bluetoothManager.init();
    }

    // Applies an initial route before the headset receiver starts delivering plug events.
    updateAudioDevice();
    registerHeadsetReceiver();
    // Set only after all setup, so refreshBluetooth and setUseEarpiece do not act on a
    // half-started manager.
    started = true;
  }

  /**
   * Intended for use after the Bluetooth permission is granted mid-call. If the SCO manager is
   * already initialized, init() only logs a warning and returns.
   */
  public void refreshBluetooth() {
    if (!started) {
      return;
    }
    // BLUETOOTH_CONNECT is a runtime permission starting with Android 12.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        App.sActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
      bluetoothManager.init();
      updateAudioDevice();
    }
  }

  /** Stops and closes all components of audio manager to release the associated resources. */
  public void stop() {
    if (!started)
    {
      return;
    }
    // The plug receiver is removed first, so plug events cannot re-route audio while settings are
    // being restored. Bluetooth is closed before the speaker, mute and mode values are restored.
    unregisterHeadsetReceiver();
    bluetoothManager.close();
    setSpeakerphoneOn(savedSpeakerphoneOn);
    setMicrophoneMuted(savedMicMuted);
    audioManager.setMode(savedAudioMode);
    // Must be the same listener instance passed to requestAudioFocus in start().
    audioManager.abandonAudioFocus(audioFocusListener);
    audioFocusListener = null;
    started = false;
  }

  public void setUseEarpiece(boolean isEarpiece)
  {
    // Stored even when not started, so the choice applies at the next start().
    useEarpiece = isEarpiece;
    if (started)
      updateAudioDevice();
  }
  
  void updateAudioDevice()
  {
    BluetoothScoManager.ScoState prevState = bluetoothManager.getScoState();
    Log.d("RTCAudioManager", "updateAudioDevice wired: " + wiredHeadsetConnected + ", state:" + prevState);
    // Update the set of available audio devices.
    if (prevState == BluetoothScoManager.ScoState.SCO_DISCONNECTING ||
        prevState == BluetoothScoManager.ScoState.HEADSET_AVAILABLE ||
        prevState == BluetoothScoManager.ScoState.HEADSET_UNAVAILABLE)
    {
      bluetoothManager.updateDeviceState();
    }
    // Update selection of an active audio device.
    if (bluetoothManager.getScoState() == BluetoothScoManager.ScoState.HEADSET_AVAILABLE) {
      bluetoothManager.startScoAudio();
    }
    if (bluetoothManager.getScoState() == BluetoothScoManager.ScoState.SCO_CONNECTED) {
      setAudioDevice(AudioDevice.BLUETOOTH_HEADSET);
    } else if (wiredHeadsetConnected) {
      setAudioDevice(AudioDevice.WIRED_HEADSET);
    } else if (useEarpiece) {
      setAudioDevice(AudioDevice.EARPIECE);
    } else {
      setAudioDevice(AudioDevice.SPEAKERPHONE);
    }
    Log.d("RTCAudioManager", "new selected device: " + selectedDevice);
  }

  /**
   * Tracks one headset-profile proxy and the SCO audio link as a small state machine. Every state
   * change it makes is followed by a call back to the owner's updateAudioDevice().
   */
  static class BluetoothScoManager {

    /**
     * Time allowed for the SCO audio-connected broadcast after startScoAudio before onScoTimeout
     * checks the link itself.
     */
    private static final long BLUETOOTH_SCO_TIMEOUT_MS = 4000L;
    /**
     * Example: the first attempt raises scoRetries to 1. If it times out, the next
     * updateAudioDevice tries again, raising it to 2. After a second timeout, startScoAudio
     * refuses to run, and the state stays HEADSET_AVAILABLE until a headset-connected broadcast or
     * init() resets the count.
     */
    private static final int MAX_SCO_RETRIES = 2;

    /**
     * NONE means not initialized, either before init() completes or after close().
     * updateDeviceState and the proxy listener ignore everything in that state.
     */
    private ScoState scoState = ScoState.NONE;

    private final AudioManager audioManager =
        (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);

    private BroadcastReceiver scoReceiver;
    private final AudioDeviceManager owner;

    private final BluetoothServiceListener profileListener = new BluetoothServiceListener();
    private BluetoothHeadset headset;
    private BluetoothAdapter adapter;

    /**
     * Bound to the main looper, so the timeout runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int scoRetries = 0;

    /**
     * A single Runnable instance, so removeCallbacks in cancelTimer matches the one posted by
     * startTimer.
     */
    private final Runnable timeoutTask = this::onScoTimeout;
    
    BluetoothScoManager(AudioDeviceManager owner) {
      this.owner = owner;
    }

    enum ScoState {
      HEADSET_UNAVAILABLE,
      HEADSET_AVAILABLE,
      SCO_CONNECTING,
      SCO_DISCONNECTING,
      SCO_CONNECTED,
      NONE
    }

    /**
     * Listens for headset connect and disconnect events and for changes in the SCO audio link.
     */
    private void registerScoReceiver() {
      IntentFilter scoFilter = new IntentFilter();
      scoFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
      scoFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
      scoReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if (action == null) {
                  return;
              }
              if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A newly connected headset restores the full retry budget. The owner's update
                // then re-reads the device list and may start SCO.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    scoRetries = 0;
                    owner.updateAudioDevice();
                  } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    // Moves a pending or live link to SCO_DISCONNECTING, so the following update
                    // re-reads the device list instead of keeping a connected state.
                    stopScoAudio();
                    owner.updateAudioDevice();
                }
                Log.d("RTCBluetoothManager", "ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState);
              } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                 if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                  // An audio connection is accepted only while this class is waiting for one it
                  // requested.
                  if (scoState == ScoState.SCO_CONNECTING) {
                    Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                    scoRetries = 0;
                    scoState = ScoState.SCO_CONNECTED;
                    owner.updateAudioDevice();
                  }
                } else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
                  Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTING NOW");
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                  Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
                  owner.updateAudioDevice();
                }
              }
          }
      };
      Context context = App.sActivity.getApplicationContext();
      context.registerReceiver(scoReceiver, scoFilter);
    }

    private void unregisterScoReceiver() {
      Context context = App.sActivity.getApplicationContext();
      context.unregisterReceiver(scoReceiver);
      scoReceiver = null;
    }

    /**
     * Does nothing unless a link is pending or live. The timeout is cancelled so it cannot fire
     * after the request is withdrawn. SCO_DISCONNECTING is then turned into available or
     * unavailable by the next updateAudioDevice.
     */
    private void stopScoAudio()
    {
      Log.d("RTCBluetoothManager", "stopScoAudio state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn());
      if (scoState != ScoState.SCO_CONNECTING && scoState != ScoState.SCO_CONNECTED) {
          Log.d("RTCBluetoothManager", "startSco ISN'T DONE: Sco is not Connected/Connecting");
          return;
      }
      cancelTimer();
      audioManager.stopBluetoothSco();
      audioManager.setBluetoothScoOn(false);
      scoState = ScoState.SCO_DISCONNECTING;
      Log.d("RTCBluetoothManager", "stopScoAudio is DONE, state: " + scoState  + ", scoIsOn:" + audioManager.isBluetoothScoOn());
    }
    
    private void onScoTimeout() {
      Log.d("RTCBluetoothManager", "bluetoothTimeout state: " + scoState);
      // A successful connection does not cancel the timer, so the timeout still fires and is
      // dropped here because the state has already moved to SCO_CONNECTED.
      if (scoState != ScoState.SCO_CONNECTING) {
        return;
      }
      boolean scoConnected = false;

      // Only the first connected device is checked. If the list is empty, scoConnected stays false
      // and the request is withdrawn.
      final List<BluetoothDevice> devices = headset.getConnectedDevices();
      if (!devices.isEmpty()) {
        final BluetoothDevice device = devices.get(0);
        if (headset.isAudioConnected(device)) {
          Log.d("RTCBluetoothManager", "SCO is CONNECTED with " + device.getName());
          scoConnected = true;
        } else {
          Log.d("RTCBluetoothManager", "SCO is NOT CONNECTED with " + device.getName());
          scoConnected = false;
        }
      }
      if (scoConnected) {
        // We thought BT had timed out, but it's actually on; updating state.
        scoState = ScoState.SCO_CONNECTED;
        scoRetries = 0;
      } else {
        // Give up and "cancel" our request by calling stopBluetoothSco().
        stopScoAudio();
      }
      // Re-runs selection either way: the route becomes Bluetooth if the link was found connected,
      // and otherwise updateAudioDevice may start a retry.
      owner.updateAudioDevice();
      Log.d("RTCBluetoothManager", "bluetoothTimeout DONE state: " + scoState);
    }

    private void startTimer() {
      Log.d("RTCBluetoothManager", "startTimer");
      handler.postDelayed(timeoutTask, BLUETOOTH_SCO_TIMEOUT_MS);
    }

    private void cancelTimer() {
        Log.d("RTCBluetoothManager", "cancelTimer");
        handler.removeCallbacks(timeoutTask);
    }

    /** Initializes the Bluetooth headset profile proxy and starts listening for headset events. */
    void init() {
      if (scoState != ScoState.NONE)
      {
         Log.w("RTCBluetoothManager", "Invalid BT state: " + scoState);
         return;
      }
      headset = null;
      adapter = BluetoothAdapter.getDefaultAdapter();
      scoRetries = 0;
      if (adapter == null) {
        Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
        return;
      }
      // Check if a Bluetooth SCO device is available off call
      if (!audioManager.isBluetoothScoAvailableOffCall()) {
        Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
        return;
      }
      if (!adapter.getProfileProxy(App.sActivity.getApplicationContext(),
                                   profileListener,
                                   BluetoothProfile.HEADSET)) {
        Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
        return;
      }
      registerScoReceiver();
      // Leaving NONE is what lets the proxy listener accept its callbacks.
      scoState = ScoState.HEADSET_UNAVAILABLE;
    }

    /** Stops and closes all components related to Bluetooth audio. */
    void close() {
      if (adapter == null) {
        return;
      }
      stopScoAudio();
      if (scoState == ScoState.NONE)
      {
        return;
      }
      unregisterScoReceiver();
      cancelTimer();
      if (headset != null) {
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        headset = null;
      }
      adapter = null;
      scoState = ScoState.NONE;
    }

    ScoState getScoState()
    {
      return scoState;
    }
    
    void startScoAudio()
    {
      Log.d("RTCBluetoothManager", "startScoAudio state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn());
      // The retry limit is checked before the state. Each accepted request counts as one attempt
      // and arms the timeout.
      if (scoRetries >= MAX_SCO_RETRIES)
      {
        Log.d("RTCBluetoothManager", "TOO MANY ATTEMPS");
        return;
      }
      if (scoState != ScoState.HEADSET_AVAILABLE) {
          Log.d("RTCBluetoothManager", "startSco failed: Headset is unavailable");
          return;
      }
      scoState = ScoState.SCO_CONNECTING;
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
      scoRetries++;
      startTimer();
      Log.d("RTCBluetoothManager", "startScoAudio is DONE, state: " + scoState + ", scoIsOn:" + audioManager.isBluetoothScoOn());
    }
    
    /**
     * Needs the proxy, so the state stays HEADSET_UNAVAILABLE until onServiceConnected supplies
     * it. Any connected headset makes the state HEADSET_AVAILABLE.
     */
    void updateDeviceState()
    {
      if (scoState == ScoState.NONE || headset == null)
      {
        return;
      }
      Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
      List<BluetoothDevice> devices = headset.getConnectedDevices();
      if (devices.isEmpty()) {
        scoState = ScoState.HEADSET_UNAVAILABLE;
      } else {
        scoState = ScoState.HEADSET_AVAILABLE;
      }
      Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: " + scoState);
    }

    /**
     * Here owner is the enclosing BluetoothScoManager, and owner.owner is the AudioDeviceManager.
     */
    private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
        private final BluetoothScoManager owner;
        private BluetoothServiceListener()
        {
          owner = BluetoothScoManager.this;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
          // Ignores other profiles and any callback that arrives while the manager is
          // uninitialized or closed.
          if (profile != BluetoothProfile.HEADSET || owner.scoState == ScoState.NONE) {
              return;
          }
          Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
          owner.headset = (BluetoothHeadset) proxy;
          owner.owner.updateAudioDevice();
          Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: " + owner.scoState);
        }

        @Override
        public void onServiceDisconnected(int profile) {
          if (profile != BluetoothProfile.HEADSET || owner.scoState == ScoState.NONE) {
              return;
          }
          Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
          owner.stopScoAudio();
          owner.headset = null;
          // Set directly because updateDeviceState cannot run once the proxy is gone.
          owner.scoState = ScoState.HEADSET_UNAVAILABLE;
          owner.owner.updateAudioDevice();
          Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: " + owner.scoState);
        }
    }
  }

}
