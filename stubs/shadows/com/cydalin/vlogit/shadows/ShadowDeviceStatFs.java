/*
 * Stand-in for the device's storage behind android.os.StatFs: Robolectric reports no space for a
 * path unless a test registered figures for it (ShadowStatFs.registerStats). Here the device's
 * storage is this machine's disk: a path with no registered figures gets the disk's real size,
 * free and available space (in Robolectric's 4096-byte blocks); registered figures come first, so
 * a test of a full disk registers its own.
 */
package com.cydalin.vlogit.shadows;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Map;

@Implements(StatFs.class)
public class ShadowDeviceStatFs extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        Map<String, ?> registered = ReflectionHelpers.getStaticField(ShadowStatFs.class, "stats");
        for (String root : registered.keySet()) {
            if (path.startsWith(root)) {
                super.restat(path);
                return;
            }
        }
        File disk = new File(path);
        Object stats;
        try {
            stats = ReflectionHelpers.callConstructor(Class.forName(ShadowStatFs.class.getName() + "$Stats"),
                    ClassParameter.from(int.class, blocks(disk.getTotalSpace())),
                    ClassParameter.from(int.class, blocks(disk.getFreeSpace())),
                    ClassParameter.from(int.class, blocks(disk.getUsableSpace())));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setField(ShadowStatFs.class, this, "stat", stats);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
