/*
 * Captures microphone audio on its own thread. When outputStream is set, the audio goes out as a
 * WAV stream; when it is null, it goes as raw chunks to multimediaTools.writeAudioBuffer. The
 * constructor creates the AudioRecord, starts the thread and blocks on lock until run reports
 * whether recording began, throwing when it did not. run writes the header, loops reading PCM
 * while the volatile recording flag holds, then stops and releases the recorder, patches the
 * header sizes and calls notifyRecordingStopped. stopRecording, pauseRecording and resumeRecording
 * only flip flags that the loop polls from another thread.
 */
package com.e1c.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioRecorderThread implements Runnable
{
	private final MultimediaToolsImpl multimediaTools;
	private final OutputStream outputStream;
	private final int sampleRate;
	private final int channelMask;
	private final int encoding;
	private final int frameCount;
	private final Object lock = new Object();
	/**
	 * Set by run and cleared by stopRecording from other threads, and read by the loop on each
	 * pass, hence volatile.
	 */
	private volatile boolean recording;
	/**
	 * Guarded by lock; run sets it once the recording state is known, which releases the
	 * constructor's wait.
	 */
	private boolean started;
	private volatile boolean paused;
	private final AudioRecord recorder;

	AudioRecorderThread(MultimediaToolsImpl multimediaTools, OutputStream outputStream,
						int sampleRate, int channelMask, int encoding, int frameCount)
	{
		this.multimediaTools = multimediaTools;
		this.outputStream = outputStream;
		this.sampleRate = sampleRate;
		this.channelMask = channelMask;
		this.encoding = encoding;
		this.frameCount = frameCount;

		// frameCount is a byte count: each read asks for frameCount bytes, and the recorder's
		// internal buffer is four times that.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate,
				channelMask,
				encoding,
				frameCount * 4);

		(new Thread(this)).start();

		synchronized (lock)
		{
			try
			{
				// The loop guards against spurious wakeups; run sets recording before started
				// inside the same lock, so the value checked below is the one run decided.
				while (!started)
					lock.wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		if (!recording)
		{
			throw new IllegalStateException("microphone is busy.");
		}
	}

	private static void writeWavHeaderFields(OutputStream outputStream, short channels,
											 int sampleRate, short bitsPerSample) throws IOException
	{
		// For 16-bit stereo at 44100 Hz this packs channels 2, rate 44100, byte rate 44100*2*2 =
		// 176400, block align 4 and 16 bits, little-endian, into the 14 bytes that follow the
		// format tag.
		int bytesPerSample = bitsPerSample / 8;
		ByteBuffer extBuf = ByteBuffer.allocate(14)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putShort(channels)
				.putInt(sampleRate)
				.putInt(sampleRate * channels * bytesPerSample)
				.putShort((short) (channels * bytesPerSample))
				.putShort(bitsPerSample);
		byte[] extra = extBuf.array();

		// This is the 44-byte header: RIFF (12) + fmt chunk header (8) + fmt body (16) + data
		// chunk header (8). The two size fields stay zero here and are patched by
		// updateWavHeader.
		byte[] header = new byte[12 + 8 + 16 + 8];
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = 0;
		header[5] = 0;
		header[6] = 0;
		header[7] = 0;
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// The fmt body length, 16, as a little-endian 32-bit value.
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// Format tag 1 marks integer PCM, 3 IEEE float (the 32-bit encoding here is float).
		header[20] = (byte) (bitsPerSample == 32 ? 3 : 1);
		header[21] = 0;
		// Offsets 22 to 35 take the 14 bytes of extBuf in order.
		header[22] = extra[0];
		header[23] = extra[1];
		header[24] = extra[2];
		header[25] = extra[3];
		header[26] = extra[4];
		header[27] = extra[5];
		header[28] = extra[6];
		header[29] = extra[7];
		header[30] = extra[8];
		header[31] = extra[9];
		header[32] = extra[10];
		header[33] = extra[11];
		header[34] = extra[12];
		header[35] = extra[13];
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = 0;
		header[41] = 0;
		header[42] = 0;
		header[43] = 0;

		outputStream.write(header);
	}

	private static void writeWavHeader(OutputStream outputStream,
									   int sampleRate,
									   int channelConfig,
									   int audioFormat)
			throws IOException
	{
		short channels;

		switch (channelConfig)
		{
			case AudioFormat.CHANNEL_IN_MONO:
				channels = 1;
				break;
			case AudioFormat.CHANNEL_IN_STEREO:
				channels = 2;
				break;
			default:
				// Only mono or stereo input masks are accepted; called from run, this exception
				// ends recording through the outer catch before any PCM is written.
				throw new IllegalArgumentException("Unacceptable channel mask");
		}

		int bitsPerSample;

		switch (audioFormat)
		{
			case AudioFormat.ENCODING_PCM_8BIT:
				bitsPerSample = 8;
				break;

			case AudioFormat.ENCODING_PCM_16BIT:
				bitsPerSample = 16;
				break;

			case AudioFormat.ENCODING_PCM_FLOAT:
				bitsPerSample = 32;
				break;

			default:
				throw new IllegalArgumentException("Unacceptable encoding");
		}

		writeWavHeaderFields(outputStream, channels, sampleRate, (short) bitsPerSample);
	}

	private static void updateWavHeader(OutputStream outputStream) throws IOException
	{
		// Patching needs seeking and the file size, which only NativeFileOutputStream offers here;
		// other streams keep the zero sizes.
		if (!(outputStream instanceof NativeFileOutputStream))
			return;

		NativeFileOutputStream fout = (NativeFileOutputStream) outputStream;
		long size = fout.getFileSize();
		Utils.logDebug("updateWavHeader() file size = " + size);

		// For a 1044-byte file this writes 1036 at offset 4 (the RIFF size excludes its 8-byte tag
		// and field) and 1000 at offset 40 (the data after the 44-byte header); the int cast keeps
		// the low 32 bits, so sizes above 2^31 still store as the right unsigned value.
		ByteBuffer chunks = ByteBuffer.allocate(8)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putInt((int) (size - 4 - 4))
				.putInt((int) (size - 12 - 8 - 16 - 8));
		byte[] chunkSizes = chunks.array();

		fout.seek(4);
		fout.write(chunkSizes, 0, 4);
		fout.seek(40);
		fout.write(chunkSizes, 4, 4);
		fout.flush();
	}

	@Override
	public void run()
	{
		try
		{
			try
			{
				recorder.startRecording();
			}
			catch (IllegalStateException e)
			{
			}
			// The state is read back because starting can throw (a recorder that failed to
			// initialize) or leave the recorder stopped, for example when the microphone is busy.
			recording = (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);

			synchronized (lock)
			{
				started = true;
				lock.notifyAll();
			}

			// Returning here skips notifyRecordingStopped; the constructor's exception reports the
			// failure instead.
			if (!recording)
			{
				return;
			}

			long recorded = 0;
			ByteBuffer pcm = ByteBuffer.allocateDirect(frameCount)
					.order(ByteOrder.LITTLE_ENDIAN);

			if (outputStream != null)
			{
				writeWavHeader(outputStream, sampleRate, channelMask, encoding);
			}

			while (recording)
			{
				// The recorder keeps running while paused; the loop only stops reading, polling
				// the flag every 100 ms.
				if (paused)
				{
					Thread.sleep(100);
					continue;
				}

				int ret = recorder.read(pcm, frameCount);

				// A negative return is an AudioRecord error code and ends recording as if stopped;
				// zero bytes just loop again.
				if (ret < 0)
					break;

				long recordedNew = recorded + ret;

				// The 32-bit WAV size fields cap data at 0xFFFFFFFF bytes; with recorded =
				// 0xFFFFFFFF - 100 and ret = 4096, only 100 bytes go out and the loop ends.
				if (recordedNew <= 0xFFFFFFFFL)
				{
					if (outputStream != null)
					{
						outputStream.write(pcm.array(), 0, ret);
					}
					else
					{
						multimediaTools.writeAudioBuffer(pcm.array(), ret);
					}

					recorded = recordedNew;
				}
				else
				{
					ret = (int) (0xFFFFFFFFL - recorded);

					if (outputStream != null)
					{
						outputStream.write(pcm.array(), 0, ret);
					}
					else
					{
						multimediaTools.writeAudioBuffer(pcm.array(), ret);
					}

					recorded += ret;

					break;
				}
			}

			Utils.logDebug("Audio recorded: size = " + recorded);

			try
			{
				// Only a recorder still recording is stopped, and a failure here is printed so
				// that release and header patching still run.
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				{
					recorder.stop();
				}
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}

			if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
			{
				recorder.release();
			}

			if (outputStream != null)
			{
				// Flushing first makes getFileSize count every written byte before the sizes are
				// patched.
				outputStream.flush();
				updateWavHeader(outputStream);
			}
		}
		catch (Exception e)
		{
		}
		// Reached after the loop ends normally or after any exception from it, but not after the
		// early return when recording never started.
		multimediaTools.notifyRecordingStopped();
	}

	void stopRecording()
	{
		recording = false;
	}

	void pauseRecording()
	{
		paused = true;
	}

	void resumeRecording()
	{
		paused = false;
	}
}
