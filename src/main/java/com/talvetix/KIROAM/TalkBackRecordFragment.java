/*
 * Records a voice message from the microphone into one fixed 3GP file, lets the user play it back
 * through a bound media service, and hands it to an email chooser addressed to the show's contact.
 * A recording starts and stops with the record button, or stops by itself when a countdown
 * flipper, advanced once per second by a handler, reaches its last child. Preview and send stay
 * disabled until a recording stops with audio captured. The media service is bound in onStart and
 * unbound in onStop, while onPause halts the countdown, playback and recording and frees the
 * recorder.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talvetix.media.MediaService;

import java.io.File;

public class TalkBackRecordFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = TalkBackRecordFragment.class.getSimpleName();
	/**
	 * The path is static and shared by every instance, so each new take overwrites the previous
	 * one, and preview and send both read this same file.
	 */
	private static final String RECORDING_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
						File.separator + "VoiceMessage.3gp";

	private RadioShow _show;
	private ViewFlipper _countdownFlipper;
	private ImageButton _recordButton;
	private ImageButton _previewButton;
	private ImageButton _sendButton;
	/**
	 * True only between startRecording and stopRecording; stopRecording checks it, so calling it
	 * while idle does nothing.
	 */
	private boolean _isRecording = false;
	private MediaRecorder _mediaRecorder;
	private boolean _isPlaying = false;
	/**
	 * Null until the connection callback delivers the service and again after a disconnect;
	 * startPlaying does nothing while it is null.
	 */
	private MediaService _mediaService;
	private AppInfoProvider _appInfoProvider;
	
	public static TalkBackRecordFragment newInstance(RadioShow show)
	{
		final TalkBackRecordFragment fragment = new TalkBackRecordFragment();
		// The show travels in the arguments bundle so onCreate can rebuild it when the fragment is
		// recreated.
		fragment.setArguments(show.toBundle());
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			_appInfoProvider = (AppInfoProvider)activity;
		}
		catch (ClassCastException e)
		{
			// A host activity that does not implement AppInfoProvider fails here, at attach time,
			// instead of later when startRecording or startPlaying calls it.
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_show = new RadioShow(getArguments());
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		final View layoutView = inflater.inflate(R.layout.talkback_record, container, false);
		
		layoutView.setOnClickListener(this);
		final View buttonView = layoutView.findViewById(R.id.backButton);
		if (buttonView != null)
		{
			buttonView.setOnClickListener(this);
		}
		final View labelView = layoutView.findViewById(R.id.showName);
		if (labelView != null)
		{
			((TextView)labelView).setText(_show.getName());
		}
		_recordButton = (ImageButton)layoutView.findViewById(R.id.recordButton);
		_recordButton.setOnClickListener(this);
		_previewButton = (ImageButton)layoutView.findViewById(R.id.previewButton);
		_previewButton.setOnClickListener(this);
		// Preview and send start disabled because no take exists yet for this view; stopRecording
		// enables them.
		_previewButton.setEnabled(false);
		_sendButton = (ImageButton)layoutView.findViewById(R.id.sendButton);
		_sendButton.setOnClickListener(this);
		_sendButton.setEnabled(false);
		_countdownFlipper = (ViewFlipper)layoutView.findViewById(R.id.countdownFlipper);
		return layoutView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		bindToMediaService();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The binding made in onStart is released even if no connection has come yet.
		getActivity().unbindService(_mediaServiceConnection);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		_handler.removeCallbacks(_countdownUpdater);
		stopPlaying();
		stopRecording();
		// The recorder is released here, not in stopRecording, so one recorder is reused across
		// takes while visible; startRecording builds a new one when this leaves it null.
		if (_mediaRecorder != null)
		{
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		case R.id.backButton:
			getFragmentManager().popBackStack();
			break;
		case R.id.recordButton:
			doToggleRecording();
			break;
		case R.id.previewButton:
			doTogglePreview();
			break;
		case R.id.sendButton:
			doSendRecording();
			break;
		}
	}

	private void doToggleRecording()
	{
		if (_isRecording)
		{
			stopRecording();
		}
		else
		{
			startRecording();
		}
	}
	
	private void startRecording()
	{
		if (_mediaService != null)
		{
			// Service playback is stopped and the host is told nothing is playing before the
			// microphone opens, and _isPlaying is reset to match.
			_mediaService.stop();
		}
		_appInfoProvider.nowPlaying(null, AppInfoProvider.NowPlayingType.OTHER);
		_isPlaying = false;
		if (_mediaRecorder == null)
		{
			_mediaRecorder = new MediaRecorder();
		}
		// MediaRecorder needs the audio source before the output format, and the format before the
		// file and encoder; another order makes these calls throw IllegalStateException.
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		_mediaRecorder.setOutputFile(RECORDING_PATH);
		_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		try
		{
			_mediaRecorder.prepare();
		}
		catch (Exception exception)
		{
			Log.e(TAG, "Exception while preparing MediaRecorder: " + exception.getMessage(), exception);
			// After a failed prepare the recorder is released and nulled so the next tap builds a
			// fresh one, and _isRecording stays false.
			_mediaRecorder.release();
			_mediaRecorder = null;
			final AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.recordError, false);
			alert.show(getFragmentManager(), "alert");
			return;
		}
		_mediaRecorder.start();
		_isRecording = true;
		// The countdown restarts at child 0 and advances one child per second, so with N children
		// recording stops after N-1 seconds.
		_countdownFlipper.setDisplayedChild(0);
		_countdownFlipper.setVisibility(View.VISIBLE);
		_handler.postDelayed(_countdownUpdater, 1000);
	}
	
	private void stopRecording()
	{
		if (_isRecording)
		{
			_isRecording = false;
			_handler.removeCallbacks(_countdownUpdater);
			boolean recorded = true;
			try
			{
				_mediaRecorder.stop();
			}
			catch (RuntimeException exception)
			{
				// stop() throws when no audio was captured, as on a stop right after the start.
				// The file then holds no recording, so preview and send stay off.
				Log.e(TAG, "Exception while stopping MediaRecorder: " + exception.getMessage(), exception);
				recorded = false;
			}
			_countdownFlipper.setVisibility(View.INVISIBLE);
			_previewButton.setEnabled(recorded);
			_sendButton.setEnabled(recorded);
		}
	}
	
	private void doTogglePreview()
	{
		if (_isPlaying)
		{
			stopPlaying();
		}
		else
		{
			startPlaying();
		}
	}
	
	private void startPlaying()
	{
		// Starting playback first ends any recording in progress, which also enables preview and
		// send when audio was captured.
		stopRecording();
		if (_mediaService != null)
		{
			_mediaService.stop();
			_appInfoProvider.nowPlaying(null, AppInfoProvider.NowPlayingType.OTHER);
			_mediaService.playStream(RECORDING_PATH, MediaService.StreamType.PODCAST, false);
			// If the service is not bound yet, nothing plays and _isPlaying stays false, so the
			// next tap tries again.
			_isPlaying = true;
		}
	}
	
	private void stopPlaying()
	{
		if (_isPlaying && _mediaService != null)
		{
			_mediaService.stop();
			_isPlaying = false;
		}
	}
	
	private void doSendRecording()
	{
		final String emailContact = _show.getEmailContact();
		final Uri attachmentUri = Uri.fromFile(new File(RECORDING_PATH));
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("audio/3gpp");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.talkbackEmailSubject));
		// Several recipients may be given separated by commas. Parts are not trimmed, so "a, b"
		// yields " b". A show without a contact leaves the recipient to the user.
		if (emailContact != null)
		{
			// EXTRA_EMAIL takes an array of addresses, which the split supplies.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, emailContact.split(","));
		}
		emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.talkbackEmail)));
	}
	
	private void bindToMediaService()
	{
		final Context context = getActivity();
		final Intent serviceIntent = new Intent(context, MediaService.class);
		context.startService(serviceIntent);
		// Starting the service before binding keeps it running after unbindService in onStop,
		// since a started service lasts until it is stopped.
		context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection _mediaServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The cast holds only when the service runs in this process and returns its
			// LocalBinder.
			_mediaService = ((MediaService.LocalBinder)service).getService();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			_mediaService = null;
		}
	};

	private Handler _handler = new Handler();
	private Runnable _countdownUpdater = new Runnable() {
		@Override
		public void run()
		{
			// Removing itself first leaves at most one pending tick, even if run had been posted
			// twice.
			_handler.removeCallbacks(this);
			_countdownFlipper.showNext();
			// Reaching the last child ends the take; with 4 children the ticks show 1, 2 and 3,
			// and at 3 stopRecording runs instead of another tick being scheduled.
			if (_countdownFlipper.getDisplayedChild() >= (_countdownFlipper.getChildCount() - 1))
			{
				stopRecording();
			}
			else
			{
				_handler.postDelayed(this, 1000); 
			}
		}
	};
}
