package net.telvira.pojavlaunch.instances;

import java.io.File;

/** The launcher keeps a single instance, in the shared game folder that PojavApplication sets up. */
public final class Instances {
    public static File SHARED_DATA_DIRECTORY;

    private Instances() {}

    public static Instance loadSelectedInstance() {
        if (SHARED_DATA_DIRECTORY == null) return null;
        return new Instance(SHARED_DATA_DIRECTORY);
    }
}
