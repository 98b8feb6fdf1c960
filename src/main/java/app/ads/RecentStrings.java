/*
 * Keeps a process-wide list of recent strings, oldest first. add moves a string already in the
 * list to the end, or appends a new one after dropping the oldest when more than 30 are held, so
 * the list holds at most 31 entries.
 */
package app.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentStrings {
    private static final List<String> recent = Collections.synchronizedList(new ArrayList<String>());
    private static final Object lock = new Object();
    public static boolean contains(String str) {
        return recent.contains(str);
    }

    public static void add(String str) {

        // The lock makes the check-then-modify sequence atomic across callers of add; contains and
        // remove rely only on the synchronized list.
        synchronized (lock) {
            if (recent.contains(str)) {
                recent.remove(str);
                recent.add(str);
            } else {
                if (recent.size() > 30) {
                    recent.remove(0);
                }
                recent.add(str);
            }
        }

    }

    public static void remove(String str) {
        recent.remove(str);
    }
}
