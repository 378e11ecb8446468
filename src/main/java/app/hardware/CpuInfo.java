/*
 * Collects device hardware facts for rating the device. The single instance parses /proc/cpuinfo
 * once, when it is constructed, into architecture, kind, family and processor-count fields that do
 * not change afterwards. getTotalMemoryKb reads /proc/meminfo again on every call.
 * getPerformanceLevel combines the SDK level, getCoreCount and getTotalMemoryKb into one of four
 * tiers, and it re-reads memory for each condition it evaluates.
 */
package app.hardware;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CpuInfo {
    /**
     * Created lazily under the class lock in getInstance, so /proc/cpuinfo is parsed at most once
     * per process.
     */
    private static CpuInfo instance;

    /**
     * -1 means no matching line was found; processorCount starts at 0 and grows by one for each
     * lowercase "processor" line.
     */
    private int cpuArchitecture = -1;
    private int processorCount = 0;
    /**
     * Set to 0 by an "armv" Processor line or 2 by a "mips" system type line; if neither matches
     * and cpu family is positive, it becomes 1 at the end of parsing.
     */
    private int cpuKind = -1;
    private int cpuFamily = -1;

    private CpuInfo() {
        readCpuInfo();
    }

    public static synchronized CpuInfo getInstance() {
        if (instance == null) {
            instance = new CpuInfo();
        }

        return instance;
    }


    /**
     * Parses only the first line of /proc/meminfo. For "MemTotal: 17167480 kB", the text after the
     * colon is " 17167480 kB"; the unit is stripped and the rest trimmed to "17167480", giving
     * 17167480. Any exception, such as a missing file, a null first line, a missing colon or a
     * value outside int range, is swallowed and the method returns 0.
     */
    public static long getTotalMemoryKb() {
        long size = 0;

        // **** MEMORY ****//
        // MemTotal: 17167480 kB
        // MemFree: 28684 kB
        FileReader fstream = null;
        try {
            fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            // The first line is taken as MemTotal, and only the part after the first colon is
            // kept.
            String memTotal = in.readLine().split(":")[1];
            if (memTotal.contains("kB")) {
                memTotal = memTotal.replace("kB", "");
            } else if (memTotal.contains("KB")) {
                memTotal = memTotal.replace("KB", "");
            } else if (memTotal.contains("kb")) {
                memTotal = memTotal.replace("kb", "");
            }
            memTotal = memTotal.trim();

            size = Integer.valueOf(memTotal).intValue();

            in.close();

        } catch (Exception e) {
        }

        return size;
    }

    private void readCpuInfo() {
        try {
            // Open the cpuinfo file
            InputStream inputStream = new FileInputStream("/proc/cpuinfo");
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(inputReader);

            String line = "";

            try {
                while ((line = bufReader.readLine()) != null) {
                    // A value that contains its own colon splits into more than two parts, and a
                    // key with an empty value splits into one part because split drops trailing
                    // empty strings, so both kinds of line are skipped.
                    String[] data = line.split(":");

                    if (data.length != 2) {
                        continue;
                    }

                    String key = data[0].trim();
                    String val = data[1].trim();

                    if (key.compareToIgnoreCase("CPU architecture") == 0) {
                        // Only the first character is used, so a value of "8" gives 8. A non-digit
                        // gives -1 here instead of ending the scan.
                        cpuArchitecture = parseIntOrDefault((val.substring(0, 1)));
                    } else if (key.compareTo("Processor") == 0) {
                        // The first four characters are compared ignoring case, so "ARMv7
                        // Processor rev 10" sets cpuKind to 0. A value shorter than four
                        // characters makes substring throw, which ends the scan; the finally block
                        // still applies the defaults.
                        if (val.substring(0, 4).compareToIgnoreCase("armv") == 0) {
                            cpuKind = 0;
                        }
                        // This can override a value read from an earlier "CPU architecture" line,
                        // and a later line can override it in turn, so the last matching line
                        // wins.
                        if (val.contains("v6l")) {
                            cpuArchitecture = 6;
                        }
                    } else if (key.compareTo("system type") == 0) {
                        if (val.substring(0, 4).compareToIgnoreCase("mips") == 0) {
                            cpuKind = 2;
                        }
                    } else if (key.compareTo("Features") == 0) {
                        // the feature flags are checked but not kept
                        val.contains("vfpv3");
                        val.contains("neon");
                    } else if (key.compareToIgnoreCase("cpu family") == 0) {
                        // Only the first digit is used, so "6" gives 6 while "15" gives 1.
                        cpuFamily = parseIntOrDefault((val.substring(0, 1)));
                    } else if (key.compareTo("processor") == 0) {
                        processorCount++;
                    }
                }
            } finally {
                bufReader.close();
                inputReader.close();
                inputStream.close();

                // Defaults run in the finally block, so they also apply when the loop stops on an
                // exception. An architecture digit that failed to parse also left -1, and it
                // becomes 5 here.
                if (cpuArchitecture == -1) {
                    cpuArchitecture = 5;
                }

                if (cpuKind == -1) {
                    // cpuKind stays -1 when no kind matched and no positive cpu family was read.
                    if (cpuFamily > 0) {
                        cpuKind = 1;
                    }
                }
            }
        } catch (Exception e) {
            // Reached when the file cannot be opened, or after the finally block when a line
            // threw; the architecture default is applied again so it is set in both cases.
            if (cpuArchitecture == -1) {
                cpuArchitecture = 5;
            }
        }
    }

    /**
     * Rates the device from its SDK level, core count and total memory.
     *
     * @return 10, 20, 30 or 40, higher meaning a stronger device
     */
    public int getPerformanceLevel() {
        // Every tier above 10 needs SDK JELLY_BEAN_MR2 or later. Memory is divided by 1024 twice
        // and truncated to whole GB: 3,900,000 kB gives 3808 MB and then 3, so with 4 cores the
        // result is 40, while 2,900,000 kB gives 2 and so 30. When the memory read fails it
        // returns 0, which yields 10.
        int ret = 10;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getCoreCount() >= 4
                && getTotalMemoryKb() / 1024 / 1024 >= 3) {
            ret = 40;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getCoreCount() >= 4
                && getTotalMemoryKb() / 1024 / 1024 >= 2) {
            ret = 30;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && getCoreCount() >= 2
                && getTotalMemoryKb() / 1024 / 1024 >= 1) {
            ret = 20;
        }

        return ret;
    }

    /**
     * Gets the core count.
     *
     * @return The number of processors listed in /proc/cpuinfo, at least 1.
     */
    public int getCoreCount() {
        int cores = processorCount;

        // When no processor lines were counted, for example because the file could not be read,
        // the count falls back to 1.
        if (cores <= 0) {
            cores = 1;
        }

        return cores;
    }


    /**
     * Returns -1 for null, empty or non-numeric input; parse failures print a stack trace instead
     * of propagating.
     */
    private static int parseIntOrDefault(String val) {
        if ((val == null) || ("".equals(val))) {
            return -1;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
