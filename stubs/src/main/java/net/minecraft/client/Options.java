// Stand-in for the host's net.minecraft.client.Options, not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final KeyMapping f_92085_ = key("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = key("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = key("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = key("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = key("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92090_ = key("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = key("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92092_ = key("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92093_ = key("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping f_92094_ = key("key.drop", 81, "key.categories.inventory");
    public final KeyMapping f_92095_ = mouse("key.use", 1);
    public final KeyMapping f_92096_ = mouse("key.attack", 0);
    public final KeyMapping f_92097_ = mouse("key.pickItem", 2);
    public final KeyMapping f_92098_ = key("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    public boolean f_92062_;
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public final File standinGameDirectory;

    /**
     * Nothing is read from options.txt in the game directory, so every binding and value keeps its
     * default. The host loads that file when it builds its options.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.standinGameDirectory = gameDirectory;
        for (int i = 0; i < 9; i++) f_92056_[i] = key("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
    }

    private KeyMapping key(String name, int code, String category) {
        KeyMapping k = new KeyMapping(name, InputConstants.Type.KEYSYM, code, category);
        keyMappings.add(k);
        return k;
    }

    private KeyMapping mouse(String name, int button) {
        KeyMapping k = new KeyMapping(name, InputConstants.Type.MOUSE, button, "key.categories.gameplay");
        keyMappings.add(k);
        return k;
    }

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { this.cameraType = type; }
    public OptionInstance<Double> m_231925_() { return fovEffectScale; }
}
