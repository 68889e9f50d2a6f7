package name.bralarel.sunrisealarm.sound;

/**
 * One option of the sound screen: its radio button, its label, and whether the screen offers a
 * button to pick the sound again (system ringtones and custom files).
 */
public class SoundChoice {
    public final int radioId;
    public final int labelId;
    public final boolean selectable;

    public SoundChoice(int radioId, int labelId, boolean selectable) {
        this.radioId = radioId;
        this.labelId = labelId;
        this.selectable = selectable;
    }
}
