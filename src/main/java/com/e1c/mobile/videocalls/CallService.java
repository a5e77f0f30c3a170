/*
 * Keeps a call running while the app is in the background. startCall starts audio routing and
 * binds a local foreground service. Once the binding connects, the service is promoted to
 * foreground with an ongoing notification that shows the subscriber text. updateCall refreshes
 * that notification, and endCall stops audio and unbinds. The static instance is non-null only
 * between startCall and endCall. Every Context is taken from App.sActivity, which must be set
 * before any of these methods run.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.e1c.mobile.App;
import com.e1c.mobile.PushNotificationService;
import com.e1c.mobile.R;

public class CallService {
	public static CallService instance = null;

	/**
	 * Stays null until onServiceConnected runs, so notification updates made before the connection
	 * are skipped.
	 */
	private ECSVideoCallForegroundService service = null;
	private boolean bound = false;
	private String contentText = "";
	private final AudioDeviceManager audioController = new AudioDeviceManager();

	@Keep
	CallService() {
	}

	void refreshBluetooth() {
		audioController.refreshBluetooth();
	}

	private void bindForegroundService() {
		if (service == null) {
			Context ctxt = App.sActivity.getApplicationContext();
			ctxt.bindService(new Intent(ctxt, ECSVideoCallForegroundService.class), serviceConnection,
					Context.BIND_AUTO_CREATE);
			// bound is set as soon as the bind request is made, before the connection arrives, so
			// endCall can unbind even a pending connection.
			bound = true;
		}

	}

	private void unbindForegroundService() {
		if (bound) {
			App.sActivity.getApplicationContext().unbindService(serviceConnection);
			bound = false;
			// Clearing service makes updateNotification do nothing after the call ends.
			service = null;
		}
	}

	private Notification buildNotification(String title, String text) {

		Context ctxt = App.sActivity.getApplicationContext();

		Notification.Builder builder = new Notification.Builder(ctxt).setContentTitle(title)
				.setContentText(text);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Passing a null sound keeps the ongoing call notification silent.
			builder.setSound(null, null);
		}

		Intent notificationIntent = new Intent(ctxt, App.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Below API 23 no flags are used; from 23 on, the PendingIntent is immutable and replaces
		// any earlier one with the same request code 0.
		int intentFlags = 0;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			intentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

		}

		PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, 0, notificationIntent, intentFlags);

		builder.setContentIntent(pendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This id must match the channel registered in createNotificationChannel, or the
			// notification is not shown from API 26 on.
			builder.setChannelId("1c_mobile_call_channel");
		} else {
			// Before channels existed, low priority stood in for the channel's IMPORTANCE_LOW.
			builder.setPriority(Notification.PRIORITY_LOW);
		}
		PushNotificationService.applyIcons(ctxt, builder);
		return builder.build();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel() {

		Context ctxt = App.sActivity.getApplicationContext();

		String name = "ECS Calls Service Channel";
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel notificationChannel = new NotificationChannel("1c_mobile_call_channel", name,
				importance);
		notificationChannel.enableVibration(false);

		NotificationManager notificationManager = ctxt.getSystemService(NotificationManager.class);
		// Creating a channel that already exists with the same id is allowed, so this can run on
		// every connection.
		notificationManager.createNotificationChannel(notificationChannel);
	}

	private void updateNotification() {
		if (service == null) {
			return;
		}

		String title = App.sActivity.getString(R.string.LOC_ECS_CALL);
		Notification notification = buildNotification(title, contentText);

		NotificationManager notificationManager = (NotificationManager) App.sActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id as startForeground, so the foreground notification is replaced rather
		// than a second one being added.
		notificationManager.notify(1879048194, notification);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel must exist before startForeground posts a notification on it.
				createNotificationChannel();
			}
			ECSVideoCallForegroundService.LocalBinder binder = (ECSVideoCallForegroundService.LocalBinder) iBinder;
			// The cast holds because the service is bound in the same process and its onBind
			// returns a LocalBinder.
			service = binder.getService();

			String title = App.sActivity.getString(R.string.LOC_ECS_CALL);
			Notification notification = buildNotification(title, contentText);
			// From API 29 a foreground service type is passed; the value given must also be
			// declared for the service in the manifest.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				service.startForeground(1879048194, notification,
						ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			} else {
				service.startForeground(1879048194, notification);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			service = null;
		}
	};

	@Keep
	void startCall(String callId, String subscriberPresentation) {
		instance = this;
		audioController.start();
		this.contentText = subscriberPresentation;
		bindForegroundService();
	}

	@Keep
	void updateCall(String callId, String subscriberPresentation) {
		// The notification is rebuilt only when the text changes; for example, two updates with
		// the same name post nothing new.
		if (!subscriberPresentation.equals(contentText)) {
			contentText = subscriberPresentation;
			updateNotification();
		}
	}

	@Keep
	void endCall(String callId) {

		instance = null;
		audioController.stop();
		contentText = "";
		unbindForegroundService();
	}

	@Keep
	void setAudioState(boolean audioOnSpeaker) {
		// The flag is inverted because the audio manager takes the earpiece setting: true for the
		// speaker becomes false for the earpiece.
		audioController.setUseEarpiece(!audioOnSpeaker);
	}

}
