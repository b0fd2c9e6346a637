package net.telvira.pojavlaunch.instances;

import java.io.File;

/** One game installation: the folder the game runs in. */
public class Instance {
    private final File mGameDirectory;

    public Instance(File gameDirectory) {
        mGameDirectory = gameDirectory;
    }

    public File getGameDirectory() {
        return mGameDirectory;
    }
}
