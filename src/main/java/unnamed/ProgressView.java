package unnamed;

/**
 * What a ProgressCounter redraws at each further step of progress.
 */
public interface ProgressView {

    void refresh();
}
