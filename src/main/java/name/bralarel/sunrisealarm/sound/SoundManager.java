package name.bralarel.sunrisealarm.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.bralarel.sunrisealarm.R;
import name.bralarel.sunrisealarm.player.PlaybackListener;
import name.bralarel.sunrisealarm.player.SoundPlayer;

/**
 * Holds the sound being chosen and plays it for preview. A sound is stored as a String: a
 * predefined name ("sound1" to "sound5", raw resources), a system ringtone's content URI, or a
 * custom file (the path of the copied "ext.snd", or a file URI).
 */
public class SoundManager {
    private static final String[] PREDEFINED_NAMES = {"sound1", "sound2", "sound3", "sound4", "sound5"};
    private static final int[] PREDEFINED_RAW_IDS = {R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4, R.raw.sound5};
    private static final SoundChoice[] PREDEFINED_CHOICES = {
            new SoundChoice(R.id.alarm1, R.string.soundName1, false),
            new SoundChoice(R.id.alarm2, R.string.soundName2, false),
            new SoundChoice(R.id.alarm3, R.string.soundName3, false),
            new SoundChoice(R.id.alarm4, R.string.soundName4, false),
            new SoundChoice(R.id.alarm5, R.string.soundName5, false)};
    private static final SoundChoice SYSTEM_CHOICE = new SoundChoice(R.id.system, R.string.soundSystem, true);
    private static final SoundChoice CUSTOM_CHOICE = new SoundChoice(R.id.custom, R.string.soundCustom, true);

    public static final int REQUEST_CUSTOM_SOUND = 4;
    public static final int REQUEST_SYSTEM_SOUND = 5;

    /**
     * Radio button id to predefined sound name.
     */
    public static final Map<Integer, String> predefinedSounds = new HashMap<Integer, String>();

    static {
        for (int i = 0; i < PREDEFINED_NAMES.length; i++)
            predefinedSounds.put(PREDEFINED_CHOICES[i].radioId, PREDEFINED_NAMES[i]);
    }

    public final Context context;
    public final SoundPlayer player;
    /**
     * The predefined sounds, then the system ringtones and the custom file where this device has a
     * picker for them.
     */
    public final SoundChoice[] availableSounds;
    public String sound;

    public SoundManager(Context context, PlaybackListener listener) {
        this.context = context;
        player = new SoundPlayer(context, listener);
        List<SoundChoice> choices = new ArrayList<SoundChoice>();
        for (SoundChoice choice : PREDEFINED_CHOICES)
            choices.add(choice);
        if (systemSoundIntent().resolveActivity(context.getPackageManager()) != null)
            choices.add(SYSTEM_CHOICE);
        if (customSoundIntent().resolveActivity(context.getPackageManager()) != null)
            choices.add(CUSTOM_CHOICE);
        availableSounds = choices.toArray(new SoundChoice[choices.size()]);
    }

    /**
     * The Uri to play the given sound from; no sound means the first predefined one.
     */
    public static Uri soundUri(Context context, String sound) {
        int index = predefinedIndex(sound);
        if (index >= 0)
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + PREDEFINED_RAW_IDS[index]);
        if (sound.startsWith("/"))
            return Uri.fromFile(new File(sound));
        return Uri.parse(sound);
    }

    public static SoundChoice findSoundChoice(String sound) {
        int index = predefinedIndex(sound);
        if (index >= 0)
            return PREDEFINED_CHOICES[index];
        if (sound.startsWith("content:"))
            return SYSTEM_CHOICE;
        return CUSTOM_CHOICE;
    }

    /**
     * The index of a predefined sound; 0 for no sound, -1 for a ringtone or a file.
     */
    private static int predefinedIndex(String sound) {
        if (sound == null)
            return 0;
        for (int i = 0; i < PREDEFINED_NAMES.length; i++)
            if (PREDEFINED_NAMES[i].equals(sound))
                return i;
        return -1;
    }

    public static void pickCustomSound(Activity activity) {
        activity.startActivityForResult(customSoundIntent(), REQUEST_CUSTOM_SOUND);
    }

    private static Intent customSoundIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    private static Intent systemSoundIntent() {
        return new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    }

    public void pickSystemSound(Activity activity) {
        Intent intent = systemSoundIntent();
        if (findSoundChoice(sound) == SYSTEM_CHOICE)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sound));
        activity.startActivityForResult(intent, REQUEST_SYSTEM_SOUND);
    }

    /**
     * Makes the given sound the current one (no sound means the first predefined one).
     */
    public SoundChoice selectSound(String sound) {
        this.sound = sound == null ? PREDEFINED_NAMES[0] : sound;
        return findSoundChoice(this.sound);
    }

    /**
     * Copies the content into the file through a temporary file, so a failed copy leaves the file
     * as it was.
     */
    public boolean copyToFile(Uri uri, File file) {
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }

    public void play(boolean loop) {
        player.play(soundUri(context, sound), AudioManager.STREAM_ALARM, loop);
    }

    public void release() {
        player.stop();
    }
}
