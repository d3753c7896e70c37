/*
 * Plays one sound at a time through a single static MediaPlayer. playSound first ends any current
 * sound through stopPlayback, then prepares a new player synchronously and stores it only once it
 * has started. Both completion and stopPlayback end in releasePlayer. releasePlayer clears the
 * static only when it still points at the player being released, so a late completion cannot drop
 * a newer sound. The stop notification is posted after start and cancelled on completion or stop.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Plays the sound of a play-sound action once, one sound at a time. A new sound stops the one
 * playing. When asked, the "playing sound" notification is posted; its Stop button, tap and
 * dismiss reach StopSoundReceiver, which calls stopPlayback.
 */
public class Player {
	/**
	 * The player that is currently playing, or null. Every method that touches it is synchronized
	 * on the class.
	 */
	private static MediaPlayer mediaPlayer = null;

	/**
	 * value is a content:// (or other) URI, or a file path.
	 * bNotificationRequired (long sounds) posts the stop notification while the sound plays.
	 * bNotificationStream (the short-sound action) plays on the notification stream; otherwise
	 * the media stream is used.
	 */
	public static synchronized void playSound(Context context, String value, boolean bNotificationRequired, boolean bNotificationStream) {
		// Empty input returns before stopPlayback, so whatever sound is playing keeps playing.
		if (context == null || value == null || value.equals(""))
			return;

		// The old sound and its notification end first, so at most one sound and one notification
		// exist at any time.
		stopPlayback(context);

		// The application context is used because the completion listener keeps a reference to it
		// after this call returns.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		MediaPlayer player = new MediaPlayer();
		try {
			// The stream has to be chosen before prepare for it to take effect.
			player.setAudioStreamType(bNotificationStream ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC);

			if (value.startsWith("/"))
				player.setDataSource(value);
			else
				player.setDataSource(appContext, Uri.parse(value));

			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When the sound ends on its own, the player is released and the notification
					// removed.
					releasePlayer(mp);
					BGService.cancelPlaySoundNotification(appContext);
				}
			});

			// prepare blocks until the data is ready. A bad path or URI throws here and lands in
			// the catch below.
			player.prepare();
			player.start();
			// The player is stored only after start succeeds, so a sound that fails to play never
			// becomes the current one.
			mediaPlayer = player;

			if (bNotificationRequired)
				BGService.preparePlaySoundNotification(appContext, appContext.getString(R.string.support_playing_sound), getSoundTitle(appContext, value));
		} catch (Exception e) {
			Log.d("autotask", "Player: cannot play " + value);
			e.printStackTrace();
			// This player was never stored in mediaPlayer, so it is released here directly.
			player.release();
		}
	}

	/**
	 * Stops and releases the sound playing, if any, and removes the "playing sound" notification.
	 */
	public static synchronized void stopPlayback(Context context) {
		if (mediaPlayer != null) {
			try {
				// isPlaying can throw in some player states, hence the try; the player is released
				// whether or not stop succeeded.
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			releasePlayer(mediaPlayer);
		}

		// The notification is cancelled even when nothing was playing.
		if (context != null)
			BGService.cancelPlaySoundNotification(context);
	}

	private static synchronized void releasePlayer(MediaPlayer mp) {
		try {
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The static is cleared only when it still holds this player, so an old player completing
		// late cannot clear a newer one.
		if (mediaPlayer == mp)
			mediaPlayer = null;
	}

	/**
	 * Builds the notification text: a file's name for a path, a ringtone's title for a URI, and
	 * the raw value when neither can be found.
	 */
	private static String getSoundTitle(Context context, String value) {
		if (value.startsWith("/"))
			return new File(value).getName();

		try {
			Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(value));
			if (ringtone != null)
				return ringtone.getTitle(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
