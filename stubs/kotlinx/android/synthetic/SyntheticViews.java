// Stand-in for Kotlin Android Extensions' synthetic view properties (kotlinx.android.synthetic), gone from Kotlin since 1.8.
package kotlinx.android.synthetic;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Looks a view up by id, as the synthetic properties did. Being Java, it gives the properties
 * built on it a platform type: callers may use `.` or `?.`, and get null when the fragment has no
 * view (any more).
 */
public final class SyntheticViews {

    private SyntheticViews() {
    }

    public static <T extends View> T find(View root, int id) {
        return root == null ? null : root.<T>findViewById(id);
    }

    /**
     * Searches on each access, whereas the synthetic properties cached found views.
     */
    public static <T extends View> T find(Fragment fragment, int id) {
        return find(fragment.getView(), id);
    }
}
