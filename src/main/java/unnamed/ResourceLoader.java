package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

    // the PNG /name.png at the root of the class path
    public static Image loadImage(String name) throws IOException {
        return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    }

    /**
     * The players of /prefix0.mid, /prefix1.mid, ... up to the first one missing; a progress
     * counter that is not null gets a tick for each.
     */
    public static SoundPlayer[] loadSounds(String prefix, ProgressCounter progress) throws IOException {
        Vector loaded = new Vector();
        while (true) {
            InputStream in = ResourceLoader.class.getResourceAsStream(new StringBuffer().append("/").append(prefix).append(loaded.size()).append(".mid").toString());
            if (in == null) {
                break;
            }
            SoundPlayer player = new SoundPlayer(in);
            loaded.addElement(player);
            if (progress != null) {
                progress.onTick(player);
            }
        }
        SoundPlayer[] sounds = new SoundPlayer[loaded.size()];
        loaded.copyInto(sounds);
        return sounds;
    }
}
