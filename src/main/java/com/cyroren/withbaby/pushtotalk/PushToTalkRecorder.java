/*
 * Records microphone audio in back-to-back MP4 chunks and passes each finished chunk to the native
 * push-to-talk layer for playing. The constructor fixes the chunk directory and clears old chunks.
 * startRecording starts the native server and a Timer whose task, every mDuration seconds, stops
 * the current chunk, starts the next one and enqueues the previous one. isRecording and
 * mRecorderTimer are shared between caller threads and the timer thread and are guarded by the
 * instance lock.
 */
package com.cyroren.withbaby.pushtotalk;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.cyroren.withbaby.utils.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PushToTalkRecorder
{
    private static final String TAG = "PushToTalkRecorder";
    /**
     * One MediaRecorder is reused for every chunk, and after stop() it has to be configured again,
     * which restartRecording does each time.
     */
    final MediaRecorder recorder = new MediaRecorder();
    private String mPath;
    private int mDuration;
    private Timer mRecorderTimer;
    private boolean mAutodeleteFiles;
    /**
     * Set by stopRecordingDelayed; the next tick then stops the recorder instead of starting a
     * chunk, and clears the flag.
     */
    private boolean mStopRequested = false;

    public PushToTalkRecorder(String fileName, int duration, boolean autodeleteFiles)
    {
	mPath = fileName;
	if (!mPath.startsWith("/"))
	{
	    mPath = "/" + fileName;
	}
	// Every dot is removed, so "audio.tmp" becomes "/audiotmp", and the result is used as a
	// directory under external storage.
	if (mPath.contains("."))
	    mPath = mPath.replace(".", "");
	mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + mPath;
	mDuration = duration;
	// Clamped because the value becomes the timer period in milliseconds, and scheduleAtFixedRate
	// throws on a zero period.
	if (mDuration <= 0)
	{
	    mDuration = 1;
	}

	// Needs mPath already resolved; it deletes chunk files left in that directory by an earlier
	// run.
	removeOldMediaFiles();

	mAutodeleteFiles = autodeleteFiles;

	Log.d(TAG, String.format(	"Recorder created with following params: path - %s, duration - %d, autodeleteFiles - %s",
		mPath, mDuration, mAutodeleteFiles ? "YES" : "NO"));
    }

    public void startRecording() throws IOException
    {
	Log.d(TAG, "Start push to talk server ... ");
	int pushResult = PushToTalkWrapper.startPushToTaklServer();
	// A result below -1 returns before any timer exists; -1 is logged and recording still starts.
	if (pushResult != 0)
	{
	    if (pushResult < -1)
	    {
		Log.e(TAG, "Failed to start push to talk server ..");
		return;
	    }
	    else if (pushResult == -1)
	    {
		Log.e(TAG, "Push to talk server already running");
	    }
	}

	Log.d(TAG, "Start recording ... ");
	mRecorderTimer = new Timer();
	TimerTask recorderTimerTask = new RecorderTimerTask(mAutodeleteFiles);

	// A delay of 0 makes the first tick start chunk 1 at once; with duration 5, later ticks come
	// every 5000 ms.
	mRecorderTimer.scheduleAtFixedRate(recorderTimerTask, 0, mDuration * 1000);
    }

    public void stopRecordingDelayed()
    {
	mStopRequested = true;
    }

    /**
     * The chunk being recorded is stopped but not enqueued, because no later tick runs to pass it
     * on.
     */
    public void stopRecording() throws IOException
    {
	if (mRecorderTimer != null)
	{
	    mRecorderTimer.cancel();
	}

	synchronized (this)
	{
	    // Cleared under the lock, so a tick already running restarts no chunk after this stop.
	    mRecorderTimer = null;
	    if (isRecording)
	    {
		try
		{
		    recorder.stop();
		}
		catch (Exception e)
		{
		    Log.e(TAG, e.getMessage(), e);
		}
		isRecording = false;
	    }
	}

	Log.d(TAG, "Stoping push to talk server ... ");
	int ptkStopResult = PushToTalkWrapper.stopPushToTaklServer();
	if (ptkStopResult != 0)
	{
	    Log.e(TAG, "Failed to stop push to talk server");
	}
	else
	{
	    Log.d(TAG, "Push to talk server stoped");
	}
    }

    private boolean isRecording = false;
    /**
     * Pre-incremented in generateNewFileName, so the first chunk is wtmpaudiofile_1.mp4.
     */
    private long mCurrentFileIndex = 0;

    /**
     * The timer task calls this while holding the instance lock, and the nested synchronized
     * blocks re-enter it. Throws IOException, after the previous chunk is stopped, when storage is
     * not mounted or the directory cannot be made.
     */
    private String restartRecording() throws IOException
    {
	synchronized (this)
	{
	    if (isRecording)
	    {
		try
		{
		    recorder.stop();
		}
		catch (Exception e)
		{
		    Log.e(TAG, e.getMessage(), e);
		}
	    }
	}

	String state = android.os.Environment.getExternalStorageState();
	if (!state.equals(android.os.Environment.MEDIA_MOUNTED))
	{
	    throw new IOException("SD Card is not mounted.  It is " + state + ".");
	}

	String lPath = generateNewFileName();

	Log.d(TAG, "startRecording: generated new file name : " + lPath);

	// make sure the directory we plan to store the recording in exists
	File directory = new File(lPath).getParentFile();
	if (!directory.exists() && !directory.mkdirs())
	{
	    throw new IOException("Path to file could not be created.");
	}

	synchronized (this)
	{
	    recorder.setAudioSamplingRate(16000);
	    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	    recorder.setOutputFile(lPath);
	    // 16 * 600 gives 9600 bits per second for the mono AAC stream.
	    recorder.setAudioEncodingBitRate(16 * 600);
	    recorder.setAudioChannels(1);
	    recorder.prepare();
	    recorder.start();
	    isRecording = true;
	}

	return lPath;
    }


    private String generateNewFileName()
    {
	return String.format("%s/wtmpaudiofile_%d.mp4", mPath, ++mCurrentFileIndex);
    }

    /**
     * listFiles returns null when mPath does not exist yet, which the null check covers.
     */
    private void removeOldMediaFiles()
    {
	File dir = new File(mPath);
	File[] toBeDeleted = dir.listFiles(new FileFilter()
	{
	    @Override
	    public boolean accept(File pathname)
	    {
		return (pathname.getName().startsWith("wtmpaudiofile_") && pathname.getName().endsWith(".mp4"));
	    }
	});
	if (toBeDeleted != null)
	{
	    for (File f : toBeDeleted)
	    {
		f.delete();
	    }
	}
    }

    private class RecorderTimerTask extends TimerTask
    {
	private boolean mCanRemoveOnPlayEnd;
	/**
	 * Path of the chunk recorded since the previous tick; it is enqueued only once a later tick
	 * has stopped it.
	 */
	private String mCompletedFileName = null;

	public RecorderTimerTask(boolean canRemoveOnPlayEnd)
	{
	    mCanRemoveOnPlayEnd = canRemoveOnPlayEnd;
	}

	@Override
	public void run()
	{
	    // Stays empty on the stop-request path, so the last chunk is enqueued and nothing after
	    // it.
	    String chunkFilePath = "";
	    try
	    {
		// check stop request.
		if (mStopRequested)
		{
		    Log.d(TAG, "STOP REQUESTED -> stopping the recorder ... ");
		    if (mRecorderTimer != null)
		    {
			mRecorderTimer.cancel();
		    }
		    synchronized (PushToTalkRecorder.this)
		    {
			if (isRecording)
			{
			    try
			    {
				recorder.stop();
			    }
			    catch (Exception e)
			    {
				Log.e(TAG, e.getMessage(), e);
			    }
			    isRecording = false;
			}
		    }
		    mStopRequested = false;
		}
		else
		{
		    synchronized (PushToTalkRecorder.this)
		    {
			// stopRecording ran since this tick began.
			if (mRecorderTimer == null)
			{
			    return;
			}
			Log.d(TAG, "restarting recorder ... ");
			chunkFilePath = restartRecording();
			Log.d(TAG, "Recorder restarted!");
			isRecording = true;
		    }
		}
	    }
	    catch (IOException e)
	    {
		// Returns before mCompletedFileName changes; the timer keeps running and the next tick
		// tries again.
		e.printStackTrace();
		return;
	    }

	    // Trace: tick 1 starts chunk 1 and enqueues nothing; tick 2 stops chunk 1, starts chunk 2
	    // and enqueues chunk 1.
	    if (!AppUtils.isNullOrEmpty(mCompletedFileName))
	    {
		PushToTalkWrapper.enqueueFileForPlaying(mCompletedFileName, mCanRemoveOnPlayEnd);
	    }
	    mCompletedFileName = chunkFilePath;
	}
    }
}
