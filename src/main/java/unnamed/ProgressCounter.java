package unnamed;

public class ProgressCounter {

    public ProgressView display;
    public int total;
    public int count;
    public int threshold;
    public static boolean enabled;

    public void refreshDisplay() {
		if (enabled) {
		    display.refresh();
		}
    }

    public void onTick(Object tick) {
        // Ticks beyond total are clamped, so the percentage stops at 100.
        if (++count > total) {
            count = total;
        }
        // redraw at every further 10 percent of progress
        // An empty task has no percentage to show.
        if (total != 0 && count * 100 / total >= threshold) {
            // Raised only 10 per tick, so a large jump triggers one redraw per tick.
            threshold += 10;
	    refreshDisplay();
        }
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
