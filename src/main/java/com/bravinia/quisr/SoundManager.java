/*
 * Plays short sounds through a SoundPool of up to four music streams, addressed by caller-chosen
 * indexes. initSounds must run first, since the other methods use the pool, map and audio manager
 * it creates.
 */
package com.bravinia.quisr;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

	private SoundPool mSoundPool; 
	private HashMap<Integer, Integer> mSoundPoolMap; 
	private AudioManager  mAudioManager;
	private Context mContext;
	
	public void initSounds(Context theContext) { 
	
	 mContext = theContext;
	 mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	 mSoundPoolMap = new HashMap<Integer, Integer>();
	 mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	} 	
	
	
	public void addSound(int index,int SoundID)
	{
		// Reusing an index overwrites its mapping to the pool's sample id.
		mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
	}

	
	public void playSound(int index) {
	
	float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	// Current music level as a fraction, e.g. 6 of 15 gives 0.4 for both channels.
	streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	}
	

	public void playLoopedSound(int index) {

		 float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		 streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		 // Loop count -1 repeats until the stream is stopped.
		 mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}
}
